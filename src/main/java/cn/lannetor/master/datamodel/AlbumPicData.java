/*
 * Photo list model for one album. It builds the GET for the photo list, merges each page into the
 * cached list, and offers static helpers that post photo delete and move calls. Merging reads the
 * task's userInfo, which must name the album type for type-0 loads.
 */
package cn.lannetor.master.datamodel;

import cn.lannetor.master.fragment.GalleryPhotoFragment;

import com.drarador.base.OTJson;
import com.drarador.data.HttpMethod;
import com.drarador.data.OTDataRequest;
import com.drarador.data.OTDataTask;
import com.drarador.request.AfterRequestHandler;
import com.drarador.request.PrepareRequestHandler;
import com.drarador.request.SimpleRequestHelper;

import java.util.ArrayList;
import java.util.HashMap;

public class AlbumPicData extends ListData{

	/**
	 * Field and parameter keys shared with callers; nothing in this class reads them.
	 */
	public static final String PIC_URL="key";
	public static final String PIC_JSON_FIELD="pics";
	public static final String PIC_ID="photo_id";
	public static final String PIC_IDS="photo_ids";
	public static final String PIC_COMMENT_NUM="comment_num";
	public static final String MOVE_FROM_ALBUM_ID="from_album_id";
	public static final String MOVE_TO_ALBUM_ID="to_album_id";
	@Override
	public OTDataRequest getDataRequestForTask(OTDataTask task) {
		OTDataRequest request = super.getDataRequestForTask(task);
		request.url = "/classroom/album/photos";
		request.httpMethod = HttpMethod.Get;
		request.requestParams.putAll(task.args);
		return request;
	}
	
	

		// 合并图册数据，班级相册首次加载时在列表头部插入上传项
		@Override
		protected void mergeData(OTJson prevJson, OTJson newJson, OTDataTask task) {
			ArrayList list=(ArrayList) prevJson.getJsonForKey("list").json;
			final OTJson listOTJson=getListFromJsonData(newJson);
			// Type 0 replaces the list. The upload placeholder, keyed cover_url like
			// AlbumData.COVER_URL, goes to index 0 only for class albums, yet the old entries are
			// cleared for either album type. A type-0 task must carry "albumType" in userInfo,
			// because a null from get would throw on equals.
			if (task.dataRequestType  == 0) {
				if (task.userInfo.get("albumType").equals(GalleryPhotoFragment.AlbumType.classAlbum)) {
					final HashMap<String, String> hashMap=new HashMap<String, String>();
					hashMap.put("cover_url", "upload");
					final OTJson upJson=OTJson.createJson(hashMap);
					listOTJson.putForIndex(0, upJson);
				}
				list.clear();
			}
			// Other types append, so a second page of 20 lands after the first page's entries.
			list.addAll((ArrayList) listOTJson.json);
		}
		
		
		//	删除照片
		public static void deletePics(final HashMap arg,AfterRequestHandler afterRequestHandler) {
			// Posts the caller's map, taken as a raw HashMap, to the photo remove URL with request
			// type 3.
			SimpleRequestHelper simpleRequestHelper=new SimpleRequestHelper(new PrepareRequestHandler() {
				@Override
				public void prepareRequest(OTDataRequest request) {
					request.url="/classroom/album/photo/remove/";
					request.requestParams.putAll(arg);
					request.httpMethod=HttpMethod.Post;
					request.task.dataRequestType=3;
				}
			}, afterRequestHandler);
			simpleRequestHelper.query();
		}
		
//		移动图片
		public static void movePic(final HashMap<String, String>arg,AfterRequestHandler afterRequestHandler) {
			// Same shape as deletePics, but posts to the move URL.
			SimpleRequestHelper simpleRequestHelper=new SimpleRequestHelper(new PrepareRequestHandler() {
				@Override
				public void prepareRequest(OTDataRequest request) {
					request.url="/classroom/album/photo/move/";
					request.requestParams.putAll(arg);
					request.httpMethod=HttpMethod.Post;
					request.task.dataRequestType=3;
				}
			}, afterRequestHandler);
			simpleRequestHelper.query();
		}
		
}
