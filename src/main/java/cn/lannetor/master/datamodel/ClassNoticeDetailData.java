/*
 * Notice detail model keyed by notice id.
 */
package cn.lannetor.master.datamodel;

import com.drarador.base.OTJson;
import com.drarador.data.OTDataRequest;
import com.drarador.data.OTDataTask;
import com.drarador.data.OTRequestManager;

public class ClassNoticeDetailData extends KBaseData {

	public static OTJson getNoticeDetail(int dataId) {
		return getInstance(ClassNoticeDetailData.class).getOTJsonObjectForDataId(dataId);
	}
	
	public static void reloadNoticeDetail(int dataId) {
		// The id serves both as the task's data id and, as text, as the notice_id argument, so
		// notice 42 is cached under 42 and requested with notice_id "42"; getNoticeDetail then
		// reads that same id.
		final OTDataTask task=OTDataTask.createTask(ClassNoticeDetailData.class.getSimpleName(), 0, dataId);
		task.args.put("notice_id", String.valueOf(dataId));
		OTRequestManager.getInstance().addTask(task);
	}

	@Override
	public OTDataRequest getDataRequestForTask(OTDataTask task) {
		OTDataRequest request = super.getDataRequestForTask(task);
		request.url = "/classroom/notice/detail/";
		request.requestParams.putAll(task.args);
		return request;
	}

}
