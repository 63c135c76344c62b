/*
 * Comment list model on the same URL as AlbumItemDetailCommentData, but built on the base request.
 */
package cn.lannetor.master.datamodel;

import com.drarador.data.OTDataRequest;
import com.drarador.data.OTDataTask;

public class AlbumReplyData extends ListData{

	
	@Override
	public OTDataRequest getDataRequestForTask(OTDataTask task) {
		OTDataRequest request = super.getDataRequestForTask(task);
		request.url = "/classroom/album/photo/comment/list/";
		// Reads args through request.task, so it relies on the base request having the task
		// attached.
		request.requestParams.putAll(request.task.args);
		return request;
	}
}
