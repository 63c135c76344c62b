/*
 * Holds login token fields read from a response map. createToken fills empty defaults when the
 * access token is absent, null or the text "null", so the constructor still finds a Long
 * expires_in, and isValid then returns false.
 */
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

	public static KToken createToken(HashMap<String, Object> values) {
		// The defaults are written into the caller's map itself. Example: {"access_token":"null"}
		// gets access_token "" and expires_in 0L, so the token reports invalid.
		if (values == null || !values.containsKey("access_token")
				|| values.get("access_token") == null
				|| values.get("access_token").equals("null")) {
			if (values == null) {
				values = new HashMap<String, Object>();
			}
			values.put("access_token", "");
			values.put("refresh_token", "");
			values.put("expires_in", Long.parseLong("0"));
			values.put("user_id", "");
			values.put("school_id", "");
		}
		return new KToken(values);
	}

	/**
	 * Empties only the access token and class fields; refreshToken, userID and schoolID keep their
	 * values.
	 */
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

	public KToken(HashMap<String, Object> values) {
		// Values must be a String and a Long; another type throws ClassCastException, and a map
		// with a real token but no expires_in fails when null is unboxed.
		this((String) values.get("access_token"),
				(String) values.get("refresh_token"),
				(Long) values.get("expires_in"));
		schoolID = (String) values.get("school_id");
		userID = (String) values.get("user_id");
		classID = (String) values.get("class_id");
		classCode = (String) values.get("class_code");
		// The class fields fall back to empty strings, while schoolID and userID may stay null.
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
