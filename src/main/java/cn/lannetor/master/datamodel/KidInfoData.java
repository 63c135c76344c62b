/*
 * Loads and caches one kid's details, keyed by the kid id, which is also sent as the kid_id
 * parameter to the classroom kids detail endpoint.
 */
package cn.lannetor.master.datamodel;

import com.drarador.base.OTJson;
import com.drarador.data.OTBaseData;
import com.drarador.data.OTDataRequest;
import com.drarador.data.OTDataTask;
import com.drarador.data.OTRequestManager;

public class KidInfoData extends KBaseData {
	public static void reloadInfoData(long kidsID) {
		OTDataTask task = OTDataTask.createTask("KidInfoData", 0, kidsID);
		task.args.put("kid_id", String.valueOf(kidsID));
		OTRequestManager.getInstance().addTask(task);
	}

	public static OTJson getInfoData(long kidsID) {
		// Reads only the stored copy; call reloadInfoData to refresh it.
		return OTBaseData.getInstance(KidInfoData.class).getOTJsonObjectForDataId(kidsID);
	}

	@Override
	public OTDataRequest getDataRequestForTask(OTDataTask task) {
		OTDataRequest request = super.getDataRequestForTask(task);
		request.url = "/classroom/kids/detail/";
		request.requestParams.putAll(task.args);
		return request;
	}

}
