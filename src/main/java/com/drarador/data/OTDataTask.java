package com.drarador.data;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

/**
 * One unit of work for the request manager: the data category that builds and stores it, a
 * request type the category interprets, and the data id of the stored slot.
 */
public class OTDataTask {
	public String dataCategory;
	public int dataRequestType;
	/**
	 * Observers compare this id to tell apart lists of the same category.
	 */
	public long dataId;
	public HashMap<String, String> args;
	public HashMap<String, Object> userInfo;
	public Collection<Object> senders;

	/**
	 * Every collection starts empty, never null, so callers can add args, userInfo or senders
	 * straight away.
	 */
	public static OTDataTask createTask(String dataCategory, int dataRequestType, long dataId) {
		OTDataTask task = new OTDataTask();
		task.dataCategory = dataCategory;
		task.dataRequestType = dataRequestType;
		task.dataId = dataId;
		task.args = new HashMap<String, String>();
		task.userInfo = new HashMap<String, Object>();
		task.senders = new ArrayList<Object>();
		return task;
	}
}
