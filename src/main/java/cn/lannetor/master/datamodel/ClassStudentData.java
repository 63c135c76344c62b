/*
 * Student list model that sends the task args to the class students URL, leaving the HTTP method
 * to the base request.
 */
package cn.lannetor.master.datamodel;

import com.drarador.data.OTDataRequest;
import com.drarador.data.OTDataTask;

public class ClassStudentData extends ListData {
	
	@Override
	public OTDataRequest getDataRequestForTask(OTDataTask task) {
		OTDataRequest request = super.getDataRequestForTask(task);
		request.url = "/class/schedule/students/";
		request.requestParams.putAll(task.args);
		return request;
	}

}
