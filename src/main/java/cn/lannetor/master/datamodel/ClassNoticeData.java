/*
 * Notice list model: reloadData queues a list task for a data id, and the task becomes a request
 * to the notice list URL with its args.
 */
package cn.lannetor.master.datamodel;

import com.drarador.data.OTDataRequest;
import com.drarador.data.OTDataTask;
import com.drarador.data.OTRequestManager;

public class ClassNoticeData extends ListData {

	@Override
	public OTDataRequest getDataRequestForTask(OTDataTask task) {
		OTDataRequest request = super.getDataRequestForTask(task);
		request.url = "/classroom/notice/list/";
		request.requestParams.putAll(task.args);
		return request;
	}

	public static void reloadData(long dataID) {
		// The category is a string literal, not the class's simple name, so renaming the class
		// would break the link to this model.
		final OTDataTask task = OTDataTask.createTask("ClassNoticeData", 0, dataID);
		OTRequestManager.getInstance().addTask(task);
	}
	
	

}
