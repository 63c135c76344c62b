package com.drarador.request;

import com.drarador.base.OTJson;
import com.drarador.data.OTDataRequest;
import com.drarador.data.OTDataTask;
import com.drarador.data.OTRequestManager;

/**
 * One-shot request without a data class of its own: query() queues a "CommonRequestData" task
 * with this helper among its senders; the prepare handler fills the request and the after
 * handler gets the outcome.
 */
public class SimpleRequestHelper {
	private PrepareRequestHandler mPrepareHandler;
	private AfterRequestHandler mAfterHandler;

	public SimpleRequestHelper(PrepareRequestHandler prepareHandler) {
		// No after handler, so the outcome is dropped.
		this(prepareHandler, null);
	}

	public SimpleRequestHelper(PrepareRequestHandler prepareHandler, AfterRequestHandler afterHandler) {
		mPrepareHandler = prepareHandler;
		mAfterHandler = afterHandler;
	}

	public void query() {
		OTDataTask task = OTDataTask.createTask("CommonRequestData", 0, 0L);
		// The task calls back getDataRequestForTask and afterProcessJson on its senders, so both
		// stay public.
		task.senders.add(this);
		OTRequestManager.getInstance().addTask(task);
	}

	public void getDataRequestForTask(OTDataRequest request) {
		// With no prepare handler the request is left as the task built it.
		if (mPrepareHandler != null) {
			mPrepareHandler.prepareRequest(request);
		}
	}

	/**
	 * rawData is the whole reply, or null when a failed reply could not be parsed.
	 */
	public void afterProcessJson(boolean success, OTJson rawData) {
		// Without an after handler the outcome is dropped.
		if (mAfterHandler != null) {
			mAfterHandler.afterRequest(success, rawData);
		}
	}
}
