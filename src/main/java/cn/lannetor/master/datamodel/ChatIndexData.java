/*
 * Chat index model that sends the task args to the chat index URL on the base request.
 */
package cn.lannetor.master.datamodel;

import com.drarador.data.OTDataRequest;
import com.drarador.data.OTDataTask;

public class ChatIndexData extends ListData {

	@Override
	public OTDataRequest getDataRequestForTask(OTDataTask task) {
		OTDataRequest request = super.getDataRequestForTask(task);
		request.url = "/classroom/chat/index/";
		request.requestParams.putAll(task.args);
		return request;
	}

}
