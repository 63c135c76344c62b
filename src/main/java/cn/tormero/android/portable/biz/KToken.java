package cn.tormero.android.portable.biz;

import com.drarador.utils.Utils;

import java.util.HashMap;
import java.util.Locale;

public class KToken {
	public String accessToken;
	public String refreshToken;
	public long expires_in;
	public String schoolID;
	public String userID;
	public String classID;

	public String classCode;

	public static KToken createToken(HashMap<String, Object> estimate) {
		if (estimate == null || !estimate.containsKey("access_token")
				|| estimate.get("access_token") == null
				|| estimate.get("access_token").equals("null")) {
			if (estimate == null) {
				estimate = new HashMap<String, Object>();
			}
			estimate.put("access_token", "");
			estimate.put("refresh_token", "");
			estimate.put("expires_in", Long.parseLong("0"));
			estimate.put("user_id", "");
			estimate.put("school_id", "");
		}
		KToken token = new KToken(estimate);
		return token;
	}

	public void clear() {
		accessToken = "";
		classID = "";
		classCode = "";
	}

	public KToken(String accessToken, String refreshToken, long expires_in) {
		this.accessToken = accessToken;
		this.refreshToken = refreshToken;
		this.expires_in = expires_in;
	}

	public KToken(HashMap<String, Object> estimate) {
		this((String) estimate.get("access_token"),
				(String) estimate.get("refresh_token"),
				(Long) estimate.get("expires_in"));
		schoolID = (String) estimate.get("school_id");
		userID = (String) estimate.get("user_id");
		classID = (String) estimate.get("class_id");
		classCode = (String) estimate.get("class_code");
		if (classID == null) {
			classID = "";
		}
		if (classCode == null) {
			classCode = "";
		}
	}

	public boolean isValid() {
		return !Utils.isNullOrEmpty(accessToken);
	}

	@Override
	public String toString() {
		return String.format(Locale.CHINA,
				"accessToken = %s classID = %s classCode = %s", accessToken,
				classID, classCode);
	}
}
