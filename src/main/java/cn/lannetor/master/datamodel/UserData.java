/*
 * Handles the user account data: activation, logout and reads of the cached activation response.
 * activate sets push tags built from the current token, then queues a UserActivate task. The
 * task's args carry user type, location, push IDs, device ID and class args. getDataRequestForTask
 * turns any task of this object into a POST to the activate path, with those args as parameters.
 * The static getters read sub-objects of whatever activation response is cached, and clear empties
 * that cache.
 */
package cn.lannetor.master.datamodel;

import android.content.Context;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;

import cn.lannetor.master.base.MasterApplication;
import cn.lannetor.master.common.AppConstants;
import cn.lannetor.master.common.GlobalVars;
import cn.lannetor.master.common.KHelper;
import cn.tormero.android.portable.biz.DataIDType;
import cn.tormero.android.portable.biz.KToken;
import cn.tormero.android.portable.util.KPreference;

import com.baidu.android.pushservice.PushManager;
import com.drarador.base.OTJson;
import com.drarador.data.HttpMethod;
import com.drarador.data.OTDataManager;
import com.drarador.data.OTDataRequest;
import com.drarador.data.OTDataTask;
import com.drarador.data.OTRequestManager;
import com.drarador.request.PrepareRequestHandler;
import com.drarador.request.SimpleRequestHelper;

import java.util.ArrayList;

public class UserData extends KBaseData {

	/**
	 * The instance cache is cleared first, while getInstance can still look it up under the
	 * "UserData" category.
	 */
	public static void clear() {
		getInstance().clearAllCache();
		OTDataManager.getInstance().removeDataForCategory("UserData");
	}

	public static OTJson getActivateData() {
		return getInstance().getOTJsonObjectForDataId(
				DataIDType.UserActivate.getValue());
	}

	/**
	 * The category string must match the one used for tasks in activate and in clear.
	 */
	public static UserData getInstance() {
		return (UserData) OTDataManager.getInstance().getDataForCategory(
				"UserData");
	}
    /**
     * 激活用户
     */
    public static void activate() {

        //设置推送的tag
        KToken token = GlobalVars.getInstance().getToken();
        // Push tags are set only when a token exists; the activation task below is queued either
        // way.
        if (token != null) {
            ArrayList<String> tags = new ArrayList<String>();

            //推送分组
            int role_group = 1 ;//学校

            // With class 12 and school 5, the tags are role_group_1, role_group_1_c_12, c_12,
            // role_group_1_s_5 and s_5, plus a version tag role_group_1_v_ followed by the version
            // name.
            tags.add("role_group_" + role_group);

                // An empty class ID adds no class tags, and an empty school ID likewise adds no
                // school tags.
                if (token.classID.length() > 0) {
                    tags.add("role_group_" + role_group + "_c_" + token.classID);
                    tags.add("c_" + token.classID);
                }

            //添加学校推送类型
            if (token.schoolID.length() > 0) {
                tags.add("role_group_" + role_group + "_s_" + token.schoolID);
                tags.add("s_" + token.schoolID);
            }

			//添加客户端版本推送
            String versionName = KHelper.getVersion(MasterApplication.INSTANCE);
            tags.add("role_group_" + role_group + "_v_" + versionName);

            PushManager.setTags(MasterApplication.INSTANCE, tags);
        }

		OTDataTask task = OTDataTask.createTask("UserData",
				0, DataIDType.UserActivate
						.getValue());
		// User type is sent as the ordinal of Teacher, so reordering the UserType enum changes the
		// value sent.
		task.args.put("type", String.valueOf(AppConstants.UserType.Teacher.ordinal()));
		// Location falls back to empty strings when no coordinates are stored in preferences; the
		// push IDs below do the same.
		task.args.put("lat",
				KPreference.getPreferences(MasterApplication.INSTANCE)
						.getString("location_lat", ""));
		task.args.put("lon",
				KPreference.getPreferences(MasterApplication.INSTANCE)
						.getString("location_lon", ""));

		SharedPreferences preferences = KPreference
				.getPreferences(MasterApplication.INSTANCE);
		task.args.put("push_app_id", preferences.getString("push_app_id", ""));
		task.args.put("push_channel_id", preferences.getString("push_channel_id", ""));
		task.args.put("push_user_id", preferences.getString("push_user_id", ""));

        TelephonyManager telephonyManager = (TelephonyManager) MasterApplication.INSTANCE.getSystemService(Context.TELEPHONY_SERVICE);
        // The device ID from TelephonyManager is sent under the key "token".
        task.args.put("token", telephonyManager.getDeviceId());

        KHelper.appendClassArgs(task.args);

		OTRequestManager.getInstance().addTask(task);
	}

	@Override
	public OTDataRequest getDataRequestForTask(OTDataTask dataTask) {
		OTDataRequest result = super.getDataRequestForTask(dataTask);
		// Every task for this data object becomes a POST to the activate path whatever its data
		// ID, and all task args go out as request parameters.
		result.httpMethod = HttpMethod.Post;
		result.url = "/user/activate/";

		result.requestParams.putAll(dataTask.args);

		return result;
	}

	public static void logout() {

		// Logout only sends the request; local caches are left to clear().
		SimpleRequestHelper helper = new SimpleRequestHelper(
				new PrepareRequestHandler() {
					@Override
					public void prepareRequest(OTDataRequest otDataRequest) {
						otDataRequest.url = "/login/logout";
						otDataRequest.httpMethod = HttpMethod.Post;
					}
				});
		helper.query();
	}

	/**
	 * Each of these getters reads one key of the cached activation response.
	 */
	public static OTJson getUserDetail() {
		return getActivateData().getJsonForKey("user_detail");
	}

	public static OTJson getClassList() {
		return getActivateData().getJsonForKey("class_list");
	}

    public static OTJson getSchoolDetail() {
        return getActivateData().getJsonForKey("school_detail");
    }

	public static OTJson getWeather() {
		return getActivateData().getJsonForKey("weather");
	}

	@Override
	public String getUserId() {
		return "0000";
	}
}
