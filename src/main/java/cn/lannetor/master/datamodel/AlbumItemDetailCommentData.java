/*
 * Photo comment list model with a static helper that posts a new comment or reply.
 */
package cn.lannetor.master.datamodel;

import com.drarador.data.HttpMethod;
import com.drarador.data.OTDataRequest;
import com.drarador.data.OTDataTask;
import com.drarador.request.AfterRequestHandler;
import com.drarador.request.PrepareRequestHandler;
import com.drarador.request.SimpleRequestHelper;

import java.util.HashMap;

public class AlbumItemDetailCommentData extends ListData{
	

	@Override
	public OTDataRequest getDataRequestForTask(OTDataTask task) {
		// Starts from a fresh OTDataRequest instead of the base class's request, so only the URL,
		// method and task args set here are on it.
		OTDataRequest request = new OTDataRequest();
		request.url = "/classroom/album/photo/comment/list/";
		request.httpMethod = HttpMethod.Get;
		request.requestParams.putAll(task.args);
		return request;
	}
	
//	图片评论回复
	public static void createReply(final HashMap<String, String>data,AfterRequestHandler afterRequestHandler) {
		// Posts data to the comment add URL with request type 3; the helper and
		// afterRequestHandler take over from there.
		SimpleRequestHelper simpleRequestHelper=new SimpleRequestHelper(new PrepareRequestHandler() {
			@Override
			public void prepareRequest(OTDataRequest request) {
				request.url="/classroom/album/photo/comment/add/";
				request.requestParams.putAll(data);
				request.httpMethod=HttpMethod.Post;
				request.task.dataRequestType=3;
			}
		}, afterRequestHandler);
		simpleRequestHelper.query();
	}
	
}
