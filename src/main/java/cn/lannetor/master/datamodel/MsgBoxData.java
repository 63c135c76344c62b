/*
 * Fetches a page of the system message list, with the task's args as parameters, merged by
 * ListData.
 */
package cn.lannetor.master.datamodel;

import com.drarador.data.OTDataRequest;
import com.drarador.data.OTDataTask;

public class MsgBoxData extends ListData {

	@Override
	public OTDataRequest getDataRequestForTask(OTDataTask task) {
		OTDataRequest request = super.getDataRequestForTask(task);
		request.url = "/sys/msg/list/";
		request.requestParams.putAll(task.args);
		return request;
	}

}
