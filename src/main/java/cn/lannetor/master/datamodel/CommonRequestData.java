/*
 * Runs one-off GET requests whose details and result handling belong to a SimpleRequestHelper
 * found in the task's senders. That helper finishes building the request, and onSucceed and
 * onError hand the response back to it with a success flag, so nothing is kept in this store.
 */
package cn.lannetor.master.datamodel;

import com.drarador.base.OTError;
import com.drarador.base.OTJson;
import com.drarador.data.HttpMethod;
import com.drarador.data.OTDataRequest;
import com.drarador.data.OTDataTask;
import com.drarador.request.SimpleRequestHelper;

import java.util.HashMap;

public class CommonRequestData extends KBaseData {
	@Override
	public boolean isAutoCache() {
		// Responses only pass through to the helper, so there is nothing to cache.
		return false;
	}

	@Override
	public Class<?> getDataObjectClassForDataId(long dataId) {
		return HashMap.class;
	}

	@Override
	public boolean processJson(OTJson json, OTDataTask task) {
		// Stores nothing; the JSON reaches the helper in onSucceed instead.
		return true;
	}

	@Override
	public void onSucceed(OTJson json, OTDataTask task) {
		SimpleRequestHelper provider = getRequestHandlerFromTask(task);
		if (provider != null) {
			provider.afterProcessJson(true, json);
		}
	}

	@Override
	public OTDataRequest getDataRequestForTask(OTDataTask task) {
		OTDataRequest request = super.getDataRequestForTask(task);
		request.httpMethod = HttpMethod.Get;
		request.requestParams.putAll(task.args);
		request.task = task;

		SimpleRequestHelper provider = getRequestHandlerFromTask(task);
		if (provider != null) {
			provider.getDataRequestForTask(request);
		} else {
			// With no helper among the senders, null is returned in place of the request.
			request = null;
		}
		return request;
	}

	/**
	 * Returns the first sender that is a SimpleRequestHelper, or null when senders is null or
	 * holds none.
	 */
	private SimpleRequestHelper getRequestHandlerFromTask(OTDataTask task) {
		if (task.senders != null) {
			for (Object item : task.senders) {
				if (item instanceof SimpleRequestHelper) {
					return (SimpleRequestHelper) item;
				}
			}
		}
		return null;
	}

	@Override
	public void onError(OTDataTask task, OTError error, String content, OTJson rawData) {
		SimpleRequestHelper provider = getRequestHandlerFromTask(task);
		if (provider != null) {
			// Failures reuse afterProcessJson with false and the raw response body.
			provider.afterProcessJson(false, rawData);
		}
	}

}
