/*
 * Album list model. It builds the GET request for the album list, merges each returned page into
 * the cached list, and offers static helpers that read the cached albums and send one-off add and
 * delete calls. reload queues a task under the class's simple name, and getInstance finds the
 * model in OTDataManager under that same name, so the two stay linked only while the names match.
 * The name and id helpers keep only entries whose is_school value equals CLASS_TYPE, while
 * getAlbum indexes the cached data without any filter.
 */
package cn.lannetor.master.datamodel;

import cn.tormero.android.portable.biz.DataIDType;

import com.drarador.base.OTJson;
import com.drarador.data.HttpMethod;
import com.drarador.data.OTDataManager;
import com.drarador.data.OTDataRequest;
import com.drarador.data.OTDataTask;
import com.drarador.data.OTRequestManager;
import com.drarador.request.AfterRequestHandler;
import com.drarador.request.PrepareRequestHandler;
import com.drarador.request.SimpleRequestHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AlbumData extends ListData{
	
	/**
	 * Keys of the album entry fields; COVER_URL also marks the upload placeholder that mergeData
	 * puts into a first page.
	 */
	public static final String ALBUM_ID="album_id";
	public static final String NAME="name";
	public static final String COVER_URL="cover_url";
	public static final String PHOTO_NUM="photo_num";
	public static final String IS_SCHOOL="is_school";
	
	
	/**
	 * Values of the IS_SCHOOL field that the name and id helpers compare against.
	 */
	public static final int CLASS_TYPE=0;
	public static final int SCHOOL_TYPE=1;
	
	@Override
	public OTDataRequest getDataRequestForTask(OTDataTask task) {
		OTDataRequest request = super.getDataRequestForTask(task);
		request.url = "/classroom/album/list";
		request.httpMethod = HttpMethod.Get;
		request.requestParams.putAll(task.args);
		return request;
	}
	
	//	相册列表
	public static void reload() {
		// Queues a list-load task and returns at once; the result is read later through
		// getAlbumData, after the reply has been merged.
		final OTDataTask task = OTDataTask.createTask(AlbumData.class.getSimpleName(), 0, 0L);
		OTRequestManager.getInstance().addTask(task);
	}
	
	// 合并图册数据，首次加载时在列表头部插入上传项
	@Override
	protected void mergeData(OTJson prevJson, OTJson newJson, OTDataTask task) {
		ArrayList list=(ArrayList) prevJson.getJsonForKey("list").json;
		OTJson listOTJson=getListFromJsonData(newJson);
		// Type 0 replaces the list: the new page gets a placeholder at index 0 whose only field is
		// cover_url "upload", and the old entries are dropped. With 10 cached albums, type 0
		// leaves only the new page, while any other type appends the page after the 10.
		if (task.dataRequestType  == 0) {
			HashMap<String, String> hashMap=new HashMap<String, String>();
			hashMap.put(COVER_URL, "upload");
			OTJson upJson=OTJson.createJson(hashMap);
			listOTJson.putForIndex(0, upJson);
			list.clear();
		}
		// The page's entries are copied into the cached list object itself, so anything holding
		// that list sees the change.
		list.addAll((ArrayList) listOTJson.json);
	}
	
	
	//图册名称数组
	public static List<String> getAlbumNames() {
		OTJson json = getAlbumData();
		List<String> strList = new ArrayList<String>();
		// Walks every cached album in order and keeps the name of each class album; an empty cache
		// gives an empty list.
		for (int i = 0; i < json.count(); i++) {
			if (json.getJsonForIndex(i).getIntForKey(IS_SCHOOL)==CLASS_TYPE) {
				strList.add(json.getJsonForIndex(i).getStringForKey(NAME));
			}
		}
		return strList;
	}
	
//	图册id数组
	public static List<String> getAlbumIDs(){
		OTJson json = getAlbumData();
		List<String> strList = new ArrayList<String>();
		for (int i = 0; i < json.count(); i++) {
			// Uses the same filter as getAlbumNames, so for the same cached data the i-th id here
			// belongs to the i-th name there.
			if (json.getJsonForIndex(i).getIntForKey(IS_SCHOOL)==CLASS_TYPE) {
				strList.add(json.getJsonForIndex(i).getStringForKey(ALBUM_ID));
			}
		}
		return strList;
	}
	
	
	/**
	 * Returns the cached entry at position with no IS_SCHOOL filter, so a position taken from
	 * getAlbumNames or getAlbumIDs lines up only when no entry before it was skipped.
	 */
	public static OTJson getAlbum(int position){
		OTJson json=getAlbumData();
		return json.getJsonForIndex(position);
	}
	

	/**
	 * Reads the "data" part of the entry cached under the AlbumData id.
	 */
	public static OTJson getAlbumData() {
		return getInstance().getOTJsonObjectForDataId(DataIDType.AlbumData.getValue()).getJsonForKey("data");
	}
	
	/**
	 * Finds the shared instance by class simple name and casts it; the cast holds only if the
	 * manager registered an AlbumData under that name.
	 */
	public static AlbumData getInstance() {
		return (AlbumData) OTDataManager.getInstance().getDataForCategory(AlbumData.class.getSimpleName());
	}
	
//	删除相册
	public static void deleteAlbum(final HashMap<String, String>args,AfterRequestHandler afterRequestHandler) {
		// The prepare callback fills the request with the remove URL, the caller's args, POST and
		// request type 3, the value every one-off POST in these models sets; afterRequestHandler
		// is handed to the helper unchanged.
		SimpleRequestHelper simpleRequestHelper=new SimpleRequestHelper(new PrepareRequestHandler() {
			@Override
			public void prepareRequest(OTDataRequest request) {
				request.url="/classroom/album/remove/";
				request.requestParams.putAll(args);
				request.httpMethod=HttpMethod.Post;
				request.task.dataRequestType=3;
			}
		}, afterRequestHandler);
		// args is captured by reference, so the request gets the map as it stands when
		// prepareRequest runs.
		simpleRequestHelper.query();
	}
	
	
//	添加相册
	public static void addAlbum(final HashMap<String, String>args,AfterRequestHandler afterRequestHandler) {
		// Same shape as deleteAlbum, but posts to the add URL.
		SimpleRequestHelper simpleRequestHelper=new SimpleRequestHelper(new PrepareRequestHandler() {
			@Override
			public void prepareRequest(OTDataRequest request) {
				request.url="/classroom/album/add/";
				request.requestParams.putAll(args);
				request.httpMethod=HttpMethod.Post;
				request.task.dataRequestType=3;
				
			}
		}, afterRequestHandler);
		simpleRequestHelper.query();
	}
}
