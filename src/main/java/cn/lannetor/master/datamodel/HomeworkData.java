/*
 * Fetches a page of the homework list from the classroom endpoint, passing the task's args as
 * parameters and letting ListData merge the pages.
 */
package cn.lannetor.master.datamodel;

import com.drarador.data.OTDataRequest;
import com.drarador.data.OTDataTask;

public class HomeworkData extends ListData {

	@Override
	public OTDataRequest getDataRequestForTask(OTDataTask task) {
		OTDataRequest request = super.getDataRequestForTask(task);
		request.url = "/classroom/homework/list/";
		request.requestParams.putAll(task.args);
		return request;
	}
}
