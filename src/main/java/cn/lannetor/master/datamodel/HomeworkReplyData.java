/*
 * Fetches a page of a homework's comment list, with the task's args as parameters; ListData
 * appends or replaces the pages.
 */
package cn.lannetor.master.datamodel;

import com.drarador.data.OTDataRequest;
import com.drarador.data.OTDataTask;

public class HomeworkReplyData extends ListData {
	@Override
	public OTDataRequest getDataRequestForTask(OTDataTask task) {
		OTDataRequest request = super.getDataRequestForTask(task);
		request.url = "/classroom/homework/comment/list/";
		request.requestParams.putAll(task.args);
		return request;
	}

}
