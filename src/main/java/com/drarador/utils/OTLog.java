package com.drarador.utils;

import android.util.Log;

/**
 * Debug log, written only while DEBUG is set. The tag is a String or the logging object.
 */
public class OTLog {
	public static boolean DEBUG = false;

	public static void i(Object tag, String message) {
		if (DEBUG) {
			// A null tag throws while DEBUG is on; a null message logs "null".
			Log.i(tag instanceof String ? (String) tag : tag.getClass().getName(), String.valueOf(message));
		}
	}
}
