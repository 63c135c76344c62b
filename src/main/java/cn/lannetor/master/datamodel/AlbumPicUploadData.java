/*
 * Upload model that turns a task into a POST to the album upload URL, carrying the task args plus
 * one picture file.
 */
package cn.lannetor.master.datamodel;

import com.drarador.data.HttpMethod;
import com.drarador.data.OTDataRequest;
import com.drarador.data.OTDataTask;

import java.io.File;

public class AlbumPicUploadData extends KBaseData{

	@Override
	public OTDataRequest getDataRequestForTask(OTDataTask task) {
		OTDataRequest request=super.getDataRequestForTask(task);
		request.url="/classroom/album/upload/";
		request.requestParams.putAll(request.task.args);
		// userInfo must hold the file path as a String under "pic"; a missing entry makes new File
		// throw.
		String path=(String) task.userInfo.get("pic");
		File pic=new File(path);
		request.imageParams.put("pic", pic);
		request.httpMethod=HttpMethod.Post;
		return request;
	}
	
	/**
	 * Every task of this category is reported as an upload-queue task.
	 */
	@Override
	public boolean isUploadQueueTask(OTDataTask task) {
		return true;
	}
	
}
