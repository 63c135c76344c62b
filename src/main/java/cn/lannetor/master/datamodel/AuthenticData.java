/*
 * Access-token model: it posts the task args to the token URL, exposes the cached token entry, and
 * can drop both its cache and its registration with the manager.
 */
package cn.lannetor.master.datamodel;

import cn.tormero.android.portable.biz.DataIDType;

import com.drarador.base.OTJson;
import com.drarador.data.HttpMethod;
import com.drarador.data.OTDataManager;
import com.drarador.data.OTDataRequest;
import com.drarador.data.OTDataTask;

public class AuthenticData extends KBaseData{

	@Override
	public OTDataRequest getDataRequestForTask(OTDataTask task) {
		OTDataRequest request=super.getDataRequestForTask(task);
		request.url="/login/access_token";
		request.httpMethod=HttpMethod.Post;
		request.requestParams.putAll(task.args);
		return request;
	}

	public static void clear() {
		// getInstance looks the instance up in the manager, so the cache must be cleared before
		// the category is removed.
		getInstance().clearAllCache();
		OTDataManager.getInstance().removeDataForCategory(AuthenticData.class.getSimpleName());
	}
	
	public static AuthenticData getInstance() {
		return (AuthenticData) OTDataManager.getInstance().getDataForCategory(AuthenticData.class.getSimpleName());
	}
	

	public static OTJson getAuthData() {
		// Reads the entry cached under the AuthenticAccessToken id.
		return getInstance().getOTJsonObjectForDataId(DataIDType.AuthenticAccessToken.getValue());
	}
	
	/**
	 * Returns the fixed id "0000" on every call in place of the base user id.
	 */
	@Override
	public String getUserId() {
		return "0000";
	}
}
