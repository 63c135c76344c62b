// Stand-in for the Baidu push SDK: no push service here; the tags are only kept for tests to read.
package com.baidu.android.pushservice;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Push registration: keeps the tags last set.
 */
public class PushManager {
	/** Copy of the tags given to the last setTags call, or null. */
	public static List<String> lastTags;

	public static void setTags(Context context, List<String> tags) {
		// Only copies the tags; Baidu's SDK sends them to its push service.
		lastTags = new ArrayList<String>(tags);
	}
}
