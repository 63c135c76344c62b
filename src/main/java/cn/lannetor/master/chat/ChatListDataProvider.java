/*
 * Loads a chat conversation as a paged list keyed by message id. Each request first takes the lock
 * through entryLock, then builds an OTDataTask and queues it on the shared OTRequestManager.
 * requestLatestData asks for messages after mLatestMsgId, and requestMore asks for history before
 * mOldestItemId. When a task for this provider's data id succeeds, the list wrapper is rebuilt
 * from the data model and the two id cursors move to the last and first entries of "list". The
 * change is then submitted and passed to the handler. A failure only releases the lock, so both
 * cursors keep their previous values.
 */
package cn.lannetor.master.chat;

import cn.lannetor.master.common.AppConstants;

import com.drarador.base.OTJson;
import com.drarador.data.OTDataTask;
import com.drarador.data.OTRequestManager;
import com.drarador.data.OTRequestObserver;
import com.drarador.objectlist.ListDataProvider;

import java.util.ArrayList;

/**
 * Chat list provider that pages by message id: newer messages are fetched after mLatestMsgId,
 * older ones before mOldestItemId.
 */
public class ChatListDataProvider extends ListDataProvider implements OTRequestObserver {
    /**
     * Message id of index 0 in the loaded list, sent as oldest_msg_id by history requests; it
     * stays 0 until a success sets it.
     */
    private long mOldestItemId;
    /**
     * Message id of the last loaded entry; 0 means nothing is known yet, so the next latest
     * request goes out as a refresh instead of a recent-messages request.
     */
    private long mLatestMsgId = 0;

    public ChatListDataProvider(String dataCategory, long dataId, int numPerPage) {
        super(dataCategory, dataId, numPerPage);
    }

    public ChatListDataProvider(String dataCategory, long dataId) {
        // Defaults to 20 items per page.
        this(dataCategory, dataId, 20);
    }

    @Override
    public void requestLatestData(boolean withPageArguments) {
        // When entryLock returns false no task is queued; the lock is released later in
        // requestSuccessForTask (matching data id) or requestFailedForTask.
        if (entryLock()) {
            OTDataTask task = genRecentDataTask(
                    RequestType.request_latest, withPageArguments);
            OTRequestManager.getInstance().addTask(task);
        }
    }

    @Override
    public void initByDataList(ArrayList<?> dataList, Boolean hasMore) {
        super.initByDataList(dataList, hasMore);

        // Resetting the cursor makes the next requestLatestData send a refresh rather than ask
        // only for messages after an id from the previous list.
        mLatestMsgId = 0;
    }

    @Override
    public void requestMore() {

        if (entryLock()) {
            OTDataTask task = genHistoryDataTask(RequestType.request_get_more, true);
            OTRequestManager.getInstance().addTask(task);
        }
    }

    @Override
    protected void loadCacheData() {
        OTJson data = getRawDataFromDataModel();

        mListDataWrapper.updateFrom(data);
        // mLastLen records the cached list size so that a later history success can tell whether
        // the page grew.
        mLastLen = mListDataWrapper.count();
    }

    private OTDataTask genRecentDataTask(final ListDataProvider.RequestType requestType, Boolean withPageArguments) {
        // Example: before any success mLatestMsgId is 0, so the type is CHAT_DATA_REQUEST_REFRESH;
        // after a success ending on message 57 it becomes CHAT_DATA_REQUEST_RECENT with
        // lasted_msg_id=57.
        int dataRequestType = mLatestMsgId == 0 ? AppConstants.CHAT_DATA_REQUEST_REFRESH : AppConstants.CHAT_DATA_REQUEST_RECENT;

        OTDataTask task = OTDataTask.createTask(mDataCategory, dataRequestType, mDataId);
        task.args.put("num", String.valueOf(mNumPerPage));
        task.args.put("lasted_msg_id", String.valueOf(mLatestMsgId));

        // The handler may add or change arguments before the task is queued.
        if (mRequestDataHandler != null) {
            mRequestDataHandler.prepareDataTask(requestType, task);
        }

        return task;
    }

    private OTDataTask genHistoryDataTask(final ListDataProvider.RequestType requestType, Boolean withPageArguments) {
        int dataRequestType = AppConstants.CHAT_DATA_REQUEST_HISTORY;

        OTDataTask task = OTDataTask.createTask(mDataCategory, dataRequestType, mDataId);
        task.args.put("num", String.valueOf(mNumPerPage));
        // The server is asked for the page before the first message currently loaded.
        task.args.put("oldest_msg_id", String.valueOf(mOldestItemId));

        if (mRequestDataHandler != null) {
            mRequestDataHandler.prepareDataTask(requestType, task);
        }

        return task;
    }

    @Override
    public void taskAddedToRequestManager(OTDataTask task) {

    }

    @Override
    public void requestSuccessForTask(OTDataTask task) {
        // Tasks for other data ids are ignored, and the lock stays held for them.
        if (task.dataId == mDataId) {
            releaseLock();
            boolean succeed = true;

            // The result is read back from the data model rather than from the task itself.
            OTJson data = getRawDataFromDataModel();

            mListDataWrapper.updateFrom(data);
            int total = mListDataWrapper.count();

            ListDataType dataType = null;
            // Refresh and recent responses are both reported as latest data; history leaves
            // dataType null.
            if (task.dataRequestType != AppConstants.CHAT_DATA_REQUEST_HISTORY) {
                dataType = ListDataType.latest;

                // Last Message Id
                if (total != 0) {
                    // The code reads the last entry as the newest message and index 0 as the
                    // oldest.
                    mLatestMsgId = data.getJsonForKey("list").getJsonForIndex(total - 1).getLongForKey("msg_id");

                    mOldestItemId = data.getJsonForKey("list").getJsonForIndex(0).getLongForKey("msg_id");
                }
                else {
                    mLatestMsgId = data.getJsonForKey("list").getJsonForIndex(0).getLongForKey("msg_id");
                }
            }
            else {
                // The paging offset only advances when history added items. Example: with
                // mNumPerPage 20, growing from 20 to 35 moves mLastStart by 20 and sets mLastLen
                // to 35; an empty page leaves both unchanged.
                if (total > mLastLen) {
                    mLastStart += mNumPerPage;
                    mLastLen = total;
                }
                mOldestItemId = data.getJsonForKey("list").getJsonForIndex(0).getLongForKey("msg_id");
            }

            // Listeners are notified of the list change before the handler's success callback
            // runs.
            submitDataListChange();

            if (mRequestDataHandler != null) {
                mRequestDataHandler.onRequestSucceed(dataType, mListDataWrapper, succeed);
            }

        }
    }

    @Override
    public void requestDataModifyForTask(OTDataTask task) {

    }

    @Override
    public void requestFailedForTask(OTDataTask task, Throwable error) {
        // The lock is released for any failed task, whatever its data id.
        releaseLock();
    }
}
