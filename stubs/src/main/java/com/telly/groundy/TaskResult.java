// Stand-in for the Groundy task library (1.x API): what a task ends with.
package com.telly.groundy;

import java.lang.annotation.Annotation;
import java.util.HashMap;
import java.util.Map;

/**
 * Outcome of a task (success, failure or cancel) with the values that the callback's @Param parameters get.
 */
public class TaskResult {
	/** The callback annotation this outcome goes to. */
	final Class<? extends Annotation> kind;
	final Map<String, String> values = new HashMap<String, String>();

	TaskResult(Class<? extends Annotation> kind) {
		this.kind = kind;
	}

	public TaskResult add(String key, String value) {
		values.put(key, value);
		return this;
	}
}
