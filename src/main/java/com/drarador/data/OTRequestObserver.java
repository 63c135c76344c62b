package com.drarador.data;

/**
 * Receives, on the main thread, the results of every task of the categories it registered for.
 */
public interface OTRequestObserver {
	public void requestSuccessForTask(OTDataTask task);

	/**
	 * error is always an OTError.
	 */
	public void requestFailedForTask(OTDataTask task, Throwable error);

	public void requestDataModifyForTask(OTDataTask task);

	/**
	 * Called after the task is queued; its request may already be running.
	 */
	public void taskAddedToRequestManager(OTDataTask task);
}
