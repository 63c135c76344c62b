/*
 * Loads the app-wide configuration object from the config endpoint and exposes its fields through
 * static getters. loadConfig queues a task for the ConfigData category under a fixed data id.
 * Every getter reads the copy stored under that id, so the values appear only after that task has
 * been answered.
 */
package cn.lannetor.master.datamodel;

import android.content.Context;

import cn.lannetor.master.common.KHelper;
import cn.tormero.android.portable.biz.DataIDType;

import com.drarador.base.OTJson;
import com.drarador.data.HttpMethod;
import com.drarador.data.OTDataManager;
import com.drarador.data.OTDataRequest;
import com.drarador.data.OTDataTask;
import com.drarador.data.OTRequestManager;
import com.drarador.utils.Utils;

public class ConfigData extends KBaseData {
	@Override
	public OTDataRequest getDataRequestForTask(OTDataTask task) {
		OTDataRequest request = super.getDataRequestForTask(task);
		request.url = "/config/teacher/";
		request.httpMethod = HttpMethod.Get;
		// Task args, including the class args added in loadConfig, become query parameters.
		request.requestParams.putAll(task.args);
		return request;
	}

	public static OTJson getRoleJson() {
		return getConfigData().getJsonForKey("family_role");
	}

	@Override
	public String getUserId() {
		// Replaces the current user's id from KBaseData with a constant, so every user shares the
		// same value here.
		return "0000";
	}

	public static void loadConfig() {
		OTDataTask task = OTDataTask.createTask("ConfigData", 0, DataIDType.ConfigData.getValue());
		KHelper.appendClassArgs(task.args);
		OTRequestManager.getInstance().addTask(task);
	}

	public static OTJson getConfigData() {
		return getInstance().getOTJsonObjectForDataId(DataIDType.ConfigData.getValue());
	}

	public static OTJson getVersionData() {
		return getConfigData().getJsonForKey("version");
	}

	public static String getForgotUrl() {
		return getConfigData().getStringForKey("forget_url");
	}

	public static String getQRCodeUrl() {
		return getConfigData().getStringForKey("download_qrcode");
	}

	public static String getDownloadUrl() {
		return getConfigData().getStringForKey("download_url");
	}

	public static String getHelpUrl() {
		getConfigData();
		// Returns a fixed address rather than a value read from the configuration.
		return "http://school-portal.example/ipad/help";
	}

	public static String getAboutUrl() {
		getConfigData();
		return "http://school-portal.example/page/about";
	}

	public static String getAppStatUrl() {
		return getConfigData().getStringForKey("app_stat_url");
	}

	public static String getPXT() {
		String url = getConfigData().getStringForKey("pxt");
		// The pxt address gets the shared helper's extra arguments appended before it is returned.
		url = KHelper.appendArgsToUrl(url);
		return url;
	}

	public static ConfigData getInstance() {
		return (ConfigData) OTDataManager.getInstance().getDataForCategory("ConfigData");
	}

	public static boolean isNewVersion(Context context) {
		String now_version = KHelper.getVersion(context);
		String new_version = getVersionData().getStringForKey("last_ver");

		boolean isNewVersion = false;
		// A missing or empty last_ver means no update is reported.
		if (Utils.isNullOrEmpty(new_version)) {
			isNewVersion = false;
		} else {
			// Versions are compared as plain strings with compareTo; for example, installed 1.2
			// against last_ver 1.3 gives a negative result, so true.
			if (now_version.compareTo(new_version) < 0) {
				isNewVersion = true;
			}
		}
		return isNewVersion;
	}
}
