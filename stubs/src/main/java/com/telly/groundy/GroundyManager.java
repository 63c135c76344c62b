// Stand-in for the Groundy task library (1.x API): cancelling running tasks.
package com.telly.groundy;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the running tasks and cancels them by group.
 */
public class GroundyManager {
	private static final List<GroundyTask> RUNNING = new ArrayList<GroundyTask>();

	/** Told how many tasks a cancelTasksByGroup call cancelled. */
	public interface CancelListener {
		void onCancelResult(int groupId, int cancelledCount);
	}

	/**
	 * Calls cancelled() on every running task of the group; each one's callback gets @OnCancel when it ends.
	 */
	public static void cancelTasksByGroup(Context context, int groupId, CancelListener listener) {
		int count = 0;
		synchronized (RUNNING) {
			for (GroundyTask task : RUNNING) {
				if (task.group == groupId && task.cancelResult == null) {
					task.cancelResult = task.cancelled();
					count++;
				}
			}
		}
		if (listener != null) {
			listener.onCancelResult(groupId, count);
		}
	}

	static void add(GroundyTask task) {
		synchronized (RUNNING) {
			RUNNING.add(task);
		}
	}

	static void remove(GroundyTask task) {
		synchronized (RUNNING) {
			RUNNING.remove(task);
		}
	}
}
