/*
 * Stand-in for the school server: login, activation, config and the teacher's own account.
 */
package schoolserver;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Session and portal endpoints. Login and config need no access token.
 */
@SuppressWarnings("unchecked")
class SessionArea extends Area {

	SessionArea(Store s) {
		super(s, "/login/access_token", "/login/logout", "/user/activate/", "/config/teacher/",
				"/user/update/", "/passport/password/change/", "/feedback/add/", "/polling/teacher/");
	}

	@Override
	Object call(String path, SchoolServer.Req r) throws ApiError {
		if (path.equals("/login/access_token")) {
			return s.login(r.p("username"), r.p("password"), r.p("type"));
		}
		if (path.equals("/login/logout")) {
			s.tokens.remove(r.p("access_token"));
			s.expiry.remove(r.p("access_token"));
			return ok();
		}
		if (path.equals("/config/teacher/")) {
			JSONObject o = new JSONObject();
			o.putAll(s.config);
			o.put("family_role", s.roles);
			return o;
		}
		if (path.equals("/user/activate/")) {
			JSONObject device = new JSONObject();
			for (String key : new String[] { "lat", "lon", "push_app_id", "push_channel_id", "push_user_id", "token" }) {
				device.put(key, r.p(key));
			}
			r.user.put("device", device);
			return activation(r.user);
		}
		if (path.equals("/user/update/")) {
			byte[] file = r.files.get("file");
			if (file == null) {
				throw new ApiError(100001, "file is required");
			}
			r.user.put("logo_url", s.saveFile(file));
			return of("logo_url", r.user.get("logo_url"));
		}
		if (path.equals("/passport/password/change/")) {
			if (!r.user.get("password").equals(r.p("old_password"))) {
				throw new ApiError(100012, "old password is wrong");
			}
			if (r.p("new_password").length() < 6) {
				throw new ApiError(100013, "new password is too short");
			}
			r.user.put("password", r.p("new_password"));
			return ok();
		}
		if (path.equals("/feedback/add/")) {
			JSONObject f = new JSONObject();
			f.put("user_id", r.user.get("user_id"));
			f.put("content", r.need("content"));
			f.put("ctime", Store.now());
			s.feedback.add(f);
			return ok();
		}
		return of("notify_detail", new JSONObject());
	}

	private JSONObject activation(JSONObject u) {
		JSONObject detail = new JSONObject();
		for (String key : new String[] { "name", "logo_url", "account", "telnum", "gender", "birthday" }) {
			detail.put(key, u.get(key));
		}
		JSONArray classList = new JSONArray();
		for (String id : Store.userClasses(u)) {
			classList.add(Store.find(s.classes, "class_id", id));
		}
		JSONObject o = new JSONObject();
		o.put("user_detail", detail);
		o.put("class_list", classList);
		o.put("school_detail", s.school);
		o.put("weather", new JSONObject());
		return o;
	}
}
