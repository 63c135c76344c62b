/*
 * Loads and caches one photo's details from the album endpoint, keyed by the photo id; reload
 * sends the given parameters and getDetail reads the stored copy.
 */
package cn.lannetor.master.datamodel;

import com.drarador.base.OTJson;
import com.drarador.data.OTBaseData;
import com.drarador.data.OTDataRequest;
import com.drarador.data.OTDataTask;
import com.drarador.data.OTRequestManager;

import java.util.HashMap;

public class PhotoDetailData extends KBaseData {

	public static OTJson getDetail(int photoId) {
		return OTBaseData.getInstance(PhotoDetailData.class).getOTJsonObjectForDataId(photoId);
	}

	public static void reload(int id, OTJson urlParamJson) {
		OTDataTask task = OTDataTask.createTask("PhotoDetailData", 0, id);
		// Every entry of the given map becomes a parameter; the id itself is sent only if the map
		// holds it.
		if (urlParamJson != null) {
			task.args.putAll((HashMap) urlParamJson.json);
		}
		OTRequestManager.getInstance().addTask(task);
	}

	@Override
	public OTDataRequest getDataRequestForTask(OTDataTask task) {
		OTDataRequest request = super.getDataRequestForTask(task);
		request.url = "/album/photo/";
		request.requestParams.putAll(task.args);
		return request;
	}
}
