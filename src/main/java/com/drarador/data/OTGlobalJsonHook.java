package com.drarador.data;

import com.drarador.base.OTJson;

/**
 * Sees the whole parsed reply of every successful request before its data class does.
 */
public interface OTGlobalJsonHook {
	/**
	 * Runs on the main thread, after the error check and before processJson.
	 */
	public void globalJsonHook(OTJson json, OTDataTask task);
}
