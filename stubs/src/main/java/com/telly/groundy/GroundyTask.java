// Stand-in for the Groundy task library (1.x API): the task base class.
package com.telly.groundy;

import android.content.Context;

import com.telly.groundy.annotations.OnCancel;
import com.telly.groundy.annotations.OnFailure;
import com.telly.groundy.annotations.OnProgress;
import com.telly.groundy.annotations.OnSuccess;

import java.util.HashMap;
import java.util.Map;

/**
 * Work run off the main thread by Groundy. Cancelling calls cancelled() on the task (while it runs);
 * its callback then gets @OnCancel whatever doInBackground() returns.
 */
public abstract class GroundyTask {
	final Map<String, String> args = new HashMap<String, String>();
	Context context;
	Object callback;
	int group;
	/** Set (from cancelled()) once the task's group is cancelled. */
	volatile TaskResult cancelResult;

	/** Runs on a background thread. */
	protected abstract TaskResult doInBackground();

	public String getStringArg(String key) {
		return args.get(key);
	}

	public Context getContext() {
		return context;
	}

	protected TaskResult succeeded() {
		return new TaskResult(OnSuccess.class);
	}

	protected TaskResult failed() {
		return new TaskResult(OnFailure.class);
	}

	protected TaskResult cancelled() {
		return new TaskResult(OnCancel.class);
	}

	/** Sends a percent to the callback's @OnProgress methods. */
	protected void updateProgress(int progress) {
		Groundy.deliver(this, new TaskResult(OnProgress.class).add(Groundy.KEY_PROGRESS, String.valueOf(progress)));
	}
}
