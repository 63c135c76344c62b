/*
 * Notice reply list model that sends the task args to the reply list URL.
 */
package cn.lannetor.master.datamodel;

import com.drarador.data.OTDataRequest;
import com.drarador.data.OTDataTask;

public class ClassNoticeReplyData extends ListData {

	@Override
	public OTDataRequest getDataRequestForTask(OTDataTask task) {
		OTDataRequest request = super.getDataRequestForTask(task);
		request.url = "/classroom/notice/reply/list/";
		// Args come through request.task, which the base request must have set.
		request.requestParams.putAll(request.task.args);
		return request;
	}
	
	
}
