package com.drarador.objectlist;

import com.drarador.base.OTJson;
import com.drarador.data.OTDataManager;
import com.drarador.data.OTDataTask;
import com.drarador.data.OTRequestManager;
import com.drarador.data.OTRequestObserver;

import java.util.ArrayList;

/**
 * Paged loader for one (category, dataId) list kept by an OTBaseData in its list store ("list",
 * "has_more"). Pages are asked for with the args "start" and "num"; request type 0 refreshes, 1
 * appends. One request runs at a time: entryLock before queueing, releaseLock in every success
 * and failure callback. Callbacks arrive on the main thread.
 */
public class ListDataProvider implements OTRequestObserver {
	public enum RequestType {
		request_latest, request_get_more
	}

	/**
	 * Kind of result passed to RequestDataHandler.onRequestSucceed; null after a page was added or
	 * a failure.
	 */
	public enum ListDataType {
		latest
	}

	/**
	 * Provider to view manager callbacks.
	 */
	public interface RequestDataHandler {
		/**
		 * Called before a list task is queued.
		 */
		public void prepareDataTask(RequestType requestType, OTDataTask task);

		/**
		 * Called when a load ends; succeed is false after a failure, with listData unchanged.
		 */
		public void onRequestSucceed(ListDataType dataType, ListDataWrapper listData, boolean succeed);
	}

	protected String mDataCategory;
	protected long mDataId;
	protected int mNumPerPage;
	protected int mLastStart;
	protected int mLastLen;
	protected ListDataWrapper mListDataWrapper = new ListDataWrapper();
	protected RequestDataHandler mRequestDataHandler;
	/**
	 * A plain flag without synchronization; entryLock and releaseLock must run on one thread.
	 */
	private boolean mBusy;

	public ListDataProvider(String dataCategory, long dataId, int numPerPage) {
		mDataCategory = dataCategory;
		mDataId = dataId;
		mNumPerPage = numPerPage;
		// Stays in the manager's observer list until unregistered, e.g. by
		// AdaptableViewManager.clearObserver.
		OTRequestManager.getInstance().registerRequestObserver(this, dataCategory);
		// Starts with whatever the data model already holds.
		loadCacheData();
	}

	public void setNumPerPage(int numPerPage) {
		mNumPerPage = numPerPage;
	}

	/**
	 * True if no request is running, and marks one as running.
	 */
	protected boolean entryLock() {
		if (mBusy) {
			return false;
		}
		mBusy = true;
		return true;
	}

	protected void releaseLock() {
		mBusy = false;
	}

	public OTJson getRawDataFromDataModel() {
		return OTDataManager.getInstance().getDataForCategory(mDataCategory).getListData(mDataId);
	}

	/**
	 * Reads the rows the data model already holds.
	 */
	protected void loadCacheData() {
		mListDataWrapper.updateFrom(getRawDataFromDataModel());
		mLastStart = 0;
		// Cached rows count as one page loaded at offset 0.
		mLastLen = mListDataWrapper.count();
	}

	/**
	 * Writes the current rows back into the data model's list store.
	 */
	public void submitDataListChange() {
		OTJson store = getRawDataFromDataModel();
		// Writes straight into the store object returned by getListData.
		store.putForKey("list", mListDataWrapper.dataList);
		store.putForKey("has_more", mListDataWrapper.hasMore);
	}

	/**
	 * Shows rows that did not come from the server (nothing is requested or stored).
	 */
	public void initByDataList(ArrayList<?> dataList, Boolean hasMore) {
		// The list is kept, not copied.
		mListDataWrapper.dataList = dataList;
		mListDataWrapper.hasMore = hasMore;
		mLastStart = 0;
		mLastLen = dataList.size();
	}

	public void requestLatestData(boolean withPageArguments) {
		// A call made while a request is running is dropped, not queued.
		if (entryLock()) {
			// A refresh asks for start 0. Without page arguments it sends no start or num.
			addTask(RequestType.request_latest, 0, withPageArguments ? "0" : null);
		}
	}

	public void requestMore() {
		if (entryLock()) {
			// Asks one page past the last start, e.g. after a refresh with 20 per page it asks
			// start 20.
			addTask(RequestType.request_get_more, 1, String.valueOf(mLastStart + mNumPerPage));
		}
	}

	/**
	 * A null start sends no page arguments.
	 */
	private void addTask(RequestType requestType, int dataRequestType, String start) {
		OTDataTask task = OTDataTask.createTask(mDataCategory, dataRequestType, mDataId);
		if (start != null) {
			task.args.put("start", start);
			task.args.put("num", String.valueOf(mNumPerPage));
		}
		if (mRequestDataHandler != null) {
			mRequestDataHandler.prepareDataTask(requestType, task);
		}
		OTRequestManager.getInstance().addTask(task);
	}

	@Override
	public void taskAddedToRequestManager(OTDataTask task) {
	}

	@Override
	public void requestSuccessForTask(OTDataTask task) {
		// Results for other lists of the same category are ignored and leave the lock held.
		if (task.dataId != mDataId) {
			return;
		}
		// Released before the handler runs, so the handler may request again.
		releaseLock();
		// Rows are read again from the store the data class filled, not from the reply.
		mListDataWrapper.updateFrom(getRawDataFromDataModel());
		int total = mListDataWrapper.count();
		ListDataType dataType = null;
		// Type 0 is a refresh: the offset restarts and dataType is latest. A get-more leaves
		// dataType null.
		if (task.dataRequestType == 0) {
			dataType = ListDataType.latest;
			mLastStart = 0;
			mLastLen = total;
		} else if (total > mLastLen) {
			// an empty page leaves the offset where it was
			mLastStart += mNumPerPage;
			// E.g. 20 rows plus a full page makes 40, and the next request asks start 40.
			mLastLen = total;
		}
		if (mRequestDataHandler != null) {
			mRequestDataHandler.onRequestSucceed(dataType, mListDataWrapper, true);
		}
	}

	@Override
	public void requestFailedForTask(OTDataTask task, Throwable error) {
		if (task.dataId != mDataId) {
			return;
		}
		// A failure releases the lock and reports succeed false with the old rows.
		releaseLock();
		if (mRequestDataHandler != null) {
			mRequestDataHandler.onRequestSucceed(null, mListDataWrapper, false);
		}
	}

	@Override
	public void requestDataModifyForTask(OTDataTask task) {
	}
}
