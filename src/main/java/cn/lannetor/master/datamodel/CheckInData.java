/*
 * Check-in model on the attendance students URL: reload queues a task for a data id with optional
 * parameters, and getData reads the cached result under the same id.
 */
package cn.lannetor.master.datamodel;

import com.drarador.base.OTJson;
import com.drarador.data.OTDataRequest;
import com.drarador.data.OTDataTask;
import com.drarador.data.OTRequestManager;

import java.util.HashMap;

public class CheckInData extends KBaseData {

	@Override
	public OTDataRequest getDataRequestForTask(OTDataTask task) {
		OTDataRequest request = super.getDataRequestForTask(task);
		// Uses the plural students URL, unlike AttendanceData's single-student one; the HTTP
		// method is left to the base request.
		request.url = "/class/schedule/attendance/students/";
		request.requestParams.putAll(task.args);
		return request;
	}
	
	public static void reload(int dataId, OTJson requestParams) {
		final OTDataTask task = OTDataTask.createTask(CheckInData.class.getSimpleName(), 0, dataId);
		if (null != requestParams) {
			// The parameters' json must be a HashMap to be copied into the args; a null argument
			// adds nothing.
			task.args.putAll((HashMap<? extends String, ? extends String>) requestParams.json);
		}
		OTRequestManager.getInstance().addTask(task);
 	}
	
	public static OTJson getData(int dataId) {
		return getInstance(CheckInData.class).getOTJsonObjectForDataId(dataId);
	}
	
}
