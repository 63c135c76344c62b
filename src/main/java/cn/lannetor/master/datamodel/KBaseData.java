/*
 * Base for the app's data stores: it sets the cache directory, stores each data id's value as a
 * HashMap and merges a response's data object into it. Every request built here gets the shared
 * class arguments, plus test arguments in debug mode. Subclasses call this first and then add
 * their URL and task args, so a task arg overwrites a class arg of the same name. Load errors go
 * to one static handler shared by all stores.
 */
package cn.lannetor.master.datamodel;

import cn.lannetor.master.common.GlobalVars;
import cn.lannetor.master.common.KHelper;
import cn.tormero.android.portable.biz.KEnvironment;
import cn.tormero.android.portable.util.KCacheUtils;

import com.drarador.base.OTError;
import com.drarador.base.OTJson;
import com.drarador.data.OTBaseData;
import com.drarador.data.OTDataRequest;
import com.drarador.data.OTDataTask;
import com.drarador.utils.OTLog;

import java.util.HashMap;

public class KBaseData extends OTBaseData {
	@Override
	public String getBaseDir() {
		return KCacheUtils.getCacheDirectory() + "/master";
	}

	@Override
	public boolean isAutoCache() {
		return true;
	}

	@Override
	public boolean processJson(OTJson json, OTDataTask task) {
		OTJson jsonOld = getOTJsonObjectForDataId(task.dataId);
		// Request type 0 replaces the stored map with the response's; any other type merges into it.
		if (task.dataRequestType == 0 && (json == null || json.getJsonForKey("data").json instanceof HashMap)) {
			((HashMap) jsonOld.json).clear();
		}
		if (json != null) {
			try {
				((HashMap) jsonOld.json).putAll((HashMap) json.getJsonForKey("data").json);
			} catch (Exception e) {
				e.printStackTrace();
				OTLog.i(this, "conversion failed in base data");
			}
		}
		return true;
	}

	/**
	 * Static, so one handler serves every store; setting another replaces it, and null turns
	 * reporting off.
	 */
	private static OnDataLoadFailureHandler mHandler;

	@Override
	public void onError(OTDataTask task, OTError error, String content, OTJson rawData) {
		if (mHandler != null) {
			mHandler.onDataLoadFailure(task, error, content, rawData);
		}
	}

	@Override
	public String getUserId() {
		return GlobalVars.getInstance().getUserId();
	}

	@Override
	public Class<?> getDataObjectClassForDataId(long dataId) {
		return HashMap.class;
	}

	@Override
	public OTDataRequest getDataRequestForTask(OTDataTask task) {
		OTDataRequest request = super.getDataRequestForTask(task);
		KHelper.appendClassArgs(request.requestParams);

		if (KEnvironment.getDebugMode()) {
			KHelper.appendTestArgs(request.requestParams);
		}
		return request;
	}

	public static interface OnDataLoadFailureHandler {
		public void onDataLoadFailure(OTDataTask task, OTError error, String content, OTJson rawData);
	}

	public static void setOnDataLoadFailureHandler(OnDataLoadFailureHandler handler) {
		mHandler = handler;
	}
}
