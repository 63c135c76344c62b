/*
 * Loads and caches one homework's details, keyed by the homework id as data id. The reload methods
 * queue tasks whose args become query parameters, and the getters read back what was stored under
 * that id.
 */
package cn.lannetor.master.datamodel;

import com.drarador.base.OTJson;
import com.drarador.data.OTBaseData;
import com.drarador.data.OTDataRequest;
import com.drarador.data.OTDataTask;
import com.drarador.data.OTRequestManager;

import java.util.HashMap;

public class HomeworkDetailData extends KBaseData {

	@Override
	public OTDataRequest getDataRequestForTask(OTDataTask task) {
		OTDataRequest request = super.getDataRequestForTask(task);
		request.url = "/classroom/homework/detail/";
		request.requestParams.putAll(task.args);
		return request;
	}

	public static void reloadHomeWorkDetail(long homeworkId) {
		OTDataTask task = OTDataTask.createTask("HomeworkDetailData", 0, homeworkId);
		// The id doubles as the cache key and the homework_id parameter.
		task.args.put("homework_id", String.valueOf(homeworkId));
		OTRequestManager.getInstance().addTask(task);
	}

	public static OTJson getHomeworkDetail(long homeworkId) {
		return OTBaseData.getInstance(HomeworkDetailData.class).getOTJsonObjectForDataId(homeworkId);
	}

	public static OTJson getHandIn(int homeworkId) {
		// Reads the handin entry from the stored detail for this id.
		return OTBaseData.getInstance(HomeworkDetailData.class).getOTJsonObjectForDataId(homeworkId).getJsonForKey("handin");
	}

	public static void reload(int id) {
		OTDataTask task = OTDataTask.createTask("HomeworkDetailData", 0, id);
		task.args.put("homework_id", String.valueOf(id));
		OTRequestManager.getInstance().addTask(task);
	}

	public static void reload(int id, OTJson urlParamJson) {
		OTDataTask task = OTDataTask.createTask("HomeworkDetailData", 0, id);
		if (urlParamJson != null) {
			// Every entry of the given map becomes a parameter; unlike the other reload methods,
			// homework_id is sent only if the map holds it.
			task.args.putAll((HashMap) urlParamJson.json);
		}
		OTRequestManager.getInstance().addTask(task);
	}
}
