/*
 * Keeps the latest notification details and pushes them to registered listeners. After start, a
 * Handler reruns a polling request every 30 seconds. The global JSON hook registered with the
 * request manager picks the notify_detail object out of the responses it receives, and each
 * non-empty one replaces the held data and is sent to every handler. pause and restart only stop
 * and resume the requests, while the timer keeps running.
 */
package cn.lannetor.master.datamodel;

import android.os.Handler;

import com.drarador.base.OTJson;
import com.drarador.data.HttpMethod;
import com.drarador.data.OTDataRequest;
import com.drarador.data.OTDataTask;
import com.drarador.data.OTGlobalJsonHook;
import com.drarador.data.OTRequestManager;
import com.drarador.request.PrepareRequestHandler;
import com.drarador.request.SimpleRequestHelper;
import com.drarador.utils.OTLog;

import java.util.ArrayList;

public class NotifyData implements OTGlobalJsonHook {
	private static NotifyData mInstance;
	private boolean mHasStart;
	private boolean mWorking;

	public static interface NotifyDataChangeHandler {
		public void onNotifyDataChange(OTJson data);
	}

	private Runnable mPollingRunnable = new Polling();
	/**
	 * Created with the constructing thread's Looper, so polling runs on that thread.
	 */
	private Handler mPollingHandler = new Handler();
	private ArrayList<NotifyDataChangeHandler> mHandlerList = new ArrayList<NotifyData.NotifyDataChangeHandler>();
	private OTJson mNotifyData;

	private NotifyData() {
		mNotifyData = OTJson.createJson(null);
		mWorking = true;
	}

	public static NotifyData getInstance() {
		if (mInstance == null) {
			mInstance = new NotifyData();
		}
		return mInstance;
	}

	public void start() {
		// Later calls do nothing, so the hook is registered once.
		if (!mHasStart) {
			mHasStart = true;
			OTRequestManager.getInstance().registerGlobalJsonHook(this);
			startForPolling();
		}
	}

	private void startForPolling() {
		// Removing first keeps at most one pending poll.
		mPollingHandler.removeCallbacks(mPollingRunnable);
		mPollingHandler.postDelayed(mPollingRunnable, 30 * 1000L);
	}

	public void registerHandler(NotifyDataChangeHandler handler) {
		// Duplicate registrations are ignored; a new handler gets the data already held.
		if (mHandlerList.indexOf(handler) == -1) {
			mHandlerList.add(handler);
			if (mNotifyData.count() != 0) {
				handler.onNotifyDataChange(mNotifyData);
			}
		}
	}

	public void pause() {
		// Only sets a flag; the timer keeps firing and each run just reschedules itself.
		mWorking = false;
	}

	public void restart() {
		mWorking = true;
	}

	public void unregisterHandler(NotifyDataChangeHandler handler) {
		if (mHandlerList.indexOf(handler) != -1) {
			mHandlerList.remove(handler);
		}
	}

	private void setNotifyData(OTJson data) {
		mNotifyData = data;
		notifyObservers();
	}

	private void notifyObservers() {
		for (NotifyDataChangeHandler handler : mHandlerList) {
			handler.onNotifyDataChange(mNotifyData);
		}
	}

	@Override
	public void globalJsonHook(OTJson json, OTDataTask task) {
		OTJson notifyData = json.getJsonForKey("data").getJsonForKey("notify_detail");

		OTLog.i(this, "notify data:" + notifyData.toString() + json.toString());

		// An empty notify_detail leaves the held data and the handlers untouched.
		if (notifyData.count() != 0) {
			setNotifyData(notifyData);
		}
	}

	/**
	 * Polls the teacher endpoint; the reply arrives through the global hook.
	 */
	private class Polling implements Runnable {

		@Override
		public void run() {
			if (!mWorking) {
				// While paused, the next check is still scheduled, so restart takes effect within
				// 30 seconds.
				startForPolling();
				return;
			}

			SimpleRequestHelper helper = new SimpleRequestHelper(new PrepareRequestHandler() {
				@Override
				public void prepareRequest(OTDataRequest request) {
					request.url = "/polling/teacher/";
					request.httpMethod = HttpMethod.Get;
				}
			});
			helper.query();
			// Rescheduled at once rather than on reply, so polls stay 30 seconds apart even if a
			// request is slow or fails.
			startForPolling();
		}
	}
}
