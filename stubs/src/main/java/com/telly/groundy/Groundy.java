// Stand-in for the Groundy task library (1.x API): building and queueing a task.
package com.telly.groundy;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.telly.groundy.annotations.OnCancel;
import com.telly.groundy.annotations.OnFailure;
import com.telly.groundy.annotations.OnProgress;
import com.telly.groundy.annotations.OnSuccess;
import com.telly.groundy.annotations.Param;

import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * Builds a task: create(TaskClass).callback(obj).arg(k, v).group(g).queueUsing(context) runs the task's
 * doInBackground() on a new thread and calls the callback's annotated methods with its result on the main thread.
 */
public class Groundy {
	public static final String KEY_PROGRESS = "com.telly.groundy.key.PROGRESS";

	private final Class<? extends GroundyTask> taskClass;
	private final Map<String, String> args = new HashMap<String, String>();
	private Object callback;
	private int group;

	private Groundy(Class<? extends GroundyTask> taskClass) {
		this.taskClass = taskClass;
	}

	public static Groundy create(Class<? extends GroundyTask> taskClass) {
		return new Groundy(taskClass);
	}

	public Groundy callback(Object callback) {
		this.callback = callback;
		return this;
	}

	public Groundy arg(String key, String value) {
		args.put(key, value);
		return this;
	}

	public Groundy group(int group) {
		this.group = group;
		return this;
	}

	public void queueUsing(Context context) {
		final GroundyTask task;
		try {
			task = taskClass.getDeclaredConstructor().newInstance();
		} catch (Exception e) {
			throw new IllegalArgumentException("cannot create " + taskClass, e);
		}
		task.args.putAll(args);
		task.context = context;
		task.callback = callback;
		task.group = group;
		GroundyManager.add(task);
		// The task runs on a plain daemon thread in this process, and the context is only handed
		// to the task, unlike the Groundy library, which runs queued tasks in an Android service
		// started through that context.
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				TaskResult result;
				try {
					result = task.doInBackground();
				} catch (RuntimeException e) {
					e.printStackTrace();
					result = task.failed();
				}
				GroundyManager.remove(task);
				if (task.cancelResult != null) {
					result = task.cancelResult;
				}
				deliver(task, result);
			}
		}, "groundy-" + taskClass.getSimpleName());
		thread.setDaemon(true);
		thread.start();
	}

	/** Calls the task's callback methods marked for this result on the main thread. */
	static void deliver(final GroundyTask task, final TaskResult result) {
		if (task.callback == null) {
			return;
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				for (Method m : task.callback.getClass().getMethods()) {
					Annotation a = m.getAnnotation(result.kind);
					if (a != null && taskOf(a) == task.getClass()) {
						invoke(task.callback, m, result.values);
					}
				}
			}
		});
	}

	private static Class<?> taskOf(Annotation a) {
		if (a instanceof OnSuccess) {
			return ((OnSuccess) a).value();
		} else if (a instanceof OnFailure) {
			return ((OnFailure) a).value();
		} else if (a instanceof OnCancel) {
			return ((OnCancel) a).value();
		}
		return ((OnProgress) a).value();
	}

	private static void invoke(Object callback, Method m, Map<String, String> values) {
		Class<?>[] types = m.getParameterTypes();
		Annotation[][] marks = m.getParameterAnnotations();
		Object[] params = new Object[types.length];
		for (int i = 0; i < types.length; i++) {
			String value = null;
			for (Annotation mark : marks[i]) {
				if (mark instanceof Param) {
					value = values.get(((Param) mark).value());
				}
			}
			params[i] = types[i] == int.class ? Integer.valueOf(value == null ? 0 : Integer.parseInt(value)) : value;
		}
		try {
			m.setAccessible(true);
			m.invoke(callback, params);
		} catch (InvocationTargetException e) {
			throw new RuntimeException(e.getCause());
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}
}
