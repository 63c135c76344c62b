/*
 * Photo detail model: reload queues a detail task, and getDataRequestForTask turns it into a GET
 * on the detail URL carrying the task's args.
 */
package cn.lannetor.master.datamodel;

import com.drarador.base.OTJson;
import com.drarador.data.HttpMethod;
import com.drarador.data.OTDataRequest;
import com.drarador.data.OTDataTask;
import com.drarador.data.OTRequestManager;

import java.util.HashMap;

public class AlbumItemDetailData extends KBaseData{

	@Override
	public OTDataRequest getDataRequestForTask(OTDataTask task) {
		// Builds a fresh request rather than calling the base class, so nothing the base would add
		// is present.
		OTDataRequest request = new OTDataRequest();
		request.url = "/classroom/album/photo/detail/";
		request.httpMethod = HttpMethod.Get;
		request.requestParams.putAll(task.args);
		return request;
	}
	
	
	
	//	图片详情
	public static void reload(int albumDataId,OTJson data) {
		final OTDataTask task = OTDataTask.createTask(AlbumItemDetailData.class.getSimpleName(), 0, albumDataId);
		if (data!=null) {
			// Copies data's json map into the task args; the cast needs that json to be a HashMap,
			// and a null data sends no extra args.
			task.args.putAll((HashMap<? extends String, ? extends String>) data.json);
		}
		OTRequestManager.getInstance().addTask(task);
	}

}
