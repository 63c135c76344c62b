/*
 * Loads and caches one notice's details, keyed by the notice id; reload sends the given parameters
 * and getNoticeDetail reads the stored copy.
 */
package cn.lannetor.master.datamodel;

import com.drarador.base.OTJson;
import com.drarador.data.OTBaseData;
import com.drarador.data.OTDataRequest;
import com.drarador.data.OTDataTask;
import com.drarador.data.OTRequestManager;

import java.util.HashMap;

public class NoticeDetailData extends KBaseData {

	public static OTJson getNoticeDetail(int noticeId) {
		return OTBaseData.getInstance(NoticeDetailData.class).getOTJsonObjectForDataId(noticeId);
	}

	public static void reload(int id, OTJson urlParamJson) {
		OTDataTask task = OTDataTask.createTask("NoticeDetailData", 0, id);
		// With null parameters the request carries only the shared base arguments, not the id.
		if (urlParamJson != null) {
			task.args.putAll((HashMap) urlParamJson.json);
		}
		OTRequestManager.getInstance().addTask(task);
	}

	@Override
	public OTDataRequest getDataRequestForTask(OTDataTask task) {
		OTDataRequest request = super.getDataRequestForTask(task);
		request.url = "/notice/detail/";
		request.requestParams.putAll(task.args);
		return request;
	}
}
