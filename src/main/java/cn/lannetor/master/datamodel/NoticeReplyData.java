/*
 * Fetches a page of a notice's comments, with the task's args as parameters, merged by ListData.
 */
package cn.lannetor.master.datamodel;

import com.drarador.data.OTDataRequest;
import com.drarador.data.OTDataTask;

public class NoticeReplyData extends ListData {
	@Override
	public OTDataRequest getDataRequestForTask(OTDataTask task) {
		OTDataRequest request = super.getDataRequestForTask(task);
		request.url = "/notice/comments/";
		request.requestParams.putAll(task.args);
		return request;
	}

}
