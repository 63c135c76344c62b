package com.drarador.data;

import java.util.HashMap;

/**
 * One HTTP call: url (relative to the API prefix unless it starts with "http"), verb, string
 * params and file parts (File or InputStream values).
 */
public class OTDataRequest {
	public String url;
	/**
	 * OTBaseData's default request sets Get again explicitly.
	 */
	public HttpMethod httpMethod = HttpMethod.Get;
	/**
	 * Filled from a copy of task.args; changing it leaves the task's args alone.
	 */
	public HashMap<String, String> requestParams = new HashMap<String, String>();
	public HashMap<String, Object> imageParams = new HashMap<String, Object>();
	public OTDataTask task;
}
