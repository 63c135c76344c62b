/*
 * Attendance model for one student record: reload queues a task for a data id with optional
 * parameters, and getData reads the cached result under that same id.
 */
package cn.lannetor.master.datamodel;

import com.drarador.base.OTJson;
import com.drarador.data.OTDataRequest;
import com.drarador.data.OTDataTask;
import com.drarador.data.OTRequestManager;

import java.util.HashMap;

public class AttendanceData extends KBaseData {

	@Override
	public OTDataRequest getDataRequestForTask(OTDataTask task) {
		// No HTTP method is set here, so the base request's default applies.
		OTDataRequest request = super.getDataRequestForTask(task);
		request.url = "/class/schedule/attendance/student/";
		request.requestParams.putAll(task.args);
		return request;
	}

	public static void reload(int dataId, OTJson requestParams) {
		OTDataTask task = OTDataTask.createTask(AttendanceData.class.getSimpleName(), 0, dataId);
		if (null != requestParams) {
			// The parameters' json must be a HashMap; it is copied into the task args, and a null
			// argument sends none.
			task.args.putAll((HashMap) requestParams.json);
		}
		OTRequestManager.getInstance().addTask(task);
	}
	
	public static OTJson getData(int dataId) {
		return getInstance(AttendanceData.class).getOTJsonObjectForDataId(dataId);
	}

}
