/*
 * Kid list model: reloadKidList and getKidList use the same KidList data id, so a read sees the
 * latest completed load. findKidName searches that cached list, and atKids posts a tagging request
 * of its own.
 */
package cn.lannetor.master.datamodel;

import cn.tormero.android.portable.biz.DataIDType;

import com.drarador.base.OTJson;
import com.drarador.data.HttpMethod;
import com.drarador.data.OTDataRequest;
import com.drarador.data.OTDataTask;
import com.drarador.data.OTRequestManager;
import com.drarador.request.AfterRequestHandler;
import com.drarador.request.PrepareRequestHandler;
import com.drarador.request.SimpleRequestHelper;

import java.util.HashMap;

public class ClassData extends ListData {

	// 小孩列表
	public static void reloadKidList() {
		// Queues a load under the KidList id; the request URL below is the same for every task of
		// this category.
		final OTDataTask task = OTDataTask.createTask(ClassData.class.getSimpleName(), 0, DataIDType.KidList.getValue());
		OTRequestManager.getInstance().addTask(task);
	}

	public static OTJson getKidList() {
		// Returns the "data" part of the cached kid list entry.
		return getInstance(ClassData.class).getOTJsonObjectForDataId(DataIDType.KidList.getValue()).getJsonForKey("data");
	}

	@Override
	public OTDataRequest getDataRequestForTask(OTDataTask task) {
		OTDataRequest request = super.getDataRequestForTask(task);
		request.url = "/classroom/kids/list/";
		request.requestParams.putAll(task.args);
		return request;
	}
	
	public static String findKidName(String kidID){
		OTJson kidList=getKidList();
		// Linear scan in list order, where the first exact, case-sensitive match wins. For ids "7"
		// and "9", findKidName("9") returns the second entry's name; an unknown id or an empty
		// list returns null.
		for (int i = 0; i < kidList.count(); i++) {
			if (kidList.getJsonForIndex(i).getStringForKey("kid_id").equals(kidID)) {
				return kidList.getJsonForIndex(i).getStringForKey("name");
			}
		}
		return null;
	}
	
	
//	@小孩
	public static void atKids(final HashMap<String, String>args,AfterRequestHandler afterRequestHandler) {
		// Posts the caller's args to the photo atkids URL with request type 3.
		SimpleRequestHelper simpleRequestHelper=new SimpleRequestHelper(new PrepareRequestHandler() {
			@Override
			public void prepareRequest(OTDataRequest request) {
				request.url="/classroom/album/photo/atkids/";
				request.requestParams.putAll(args);
				request.httpMethod=HttpMethod.Post;
				request.task.dataRequestType=3;
			}
		}, afterRequestHandler);
		simpleRequestHelper.query();
	}
	
	
	
	
}
