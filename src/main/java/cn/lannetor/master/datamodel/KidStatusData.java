/*
 * Loads kid status lists, cached under a caller-chosen data id; only the action value is sent as a
 * parameter.
 */
package cn.lannetor.master.datamodel;

import com.drarador.base.OTJson;
import com.drarador.data.OTBaseData;
import com.drarador.data.OTDataRequest;
import com.drarador.data.OTDataTask;
import com.drarador.data.OTRequestManager;

public class KidStatusData extends KBaseData {
	public static void reloadData(int action, long dataID) {
		OTDataTask task = OTDataTask.createTask("KidStatusData", 0, dataID);
		task.args.put("action", String.valueOf(action));
		OTRequestManager.getInstance().addTask(task);
	}

	public static OTJson getData(long dataID) {
		// KBaseData merges the response's data object into the stored map, so this key exists only
		// when that object itself held a data entry.
		return OTBaseData.getInstance(KidStatusData.class).getOTJsonObjectForDataId(dataID).getJsonForKey("data");
	}

	@Override
	public OTDataRequest getDataRequestForTask(OTDataTask task) {
		OTDataRequest request = super.getDataRequestForTask(task);
		request.url = "/classroom/kids/status/list/";
		request.requestParams.putAll(task.args);
		return request;
	}

}
