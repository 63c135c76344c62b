package cn.lannetor.master.datamodel;

import com.drarador.data.HttpMethod;
import com.drarador.data.OTDataRequest;
import com.drarador.data.OTDataTask;

/**
 * RENAME_PIC_NAME is the "name" field. It uses the same detail URL as AlbumItemDetailData, but
 * through the base request.
 */
public class AlbumPicDetailData extends ListData{

	public static final String RENAME_PIC_ID="photo_id";
	public static final String RENAME_PIC_NAME="name";
	public static final String RENAME_ALBUM_ID="album_id";
	
	@Override
	public OTDataRequest getDataRequestForTask(OTDataTask task) {
		OTDataRequest request = super.getDataRequestForTask(task);
		request.url = "/classroom/album/photo/detail/";
		request.httpMethod = HttpMethod.Get;
		request.requestParams.putAll(task.args);
		return request;
	}
	
	
}
