/*
 * Stand-in for the school server: base of the per-area endpoint handlers.
 */
package schoolserver;

import org.json.simple.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A group of endpoints over the shared store. The server routes each path given to the
 * constructor to call().
 */
@SuppressWarnings("unchecked")
abstract class Area {
	final Store s;
	final String[] paths;

	Area(Store s, String... paths) {
		this.s = s;
		this.paths = paths;
	}

	/** Answers the request for path; the result becomes the response's "data". */
	abstract Object call(String path, SchoolServer.Req r) throws ApiError;

	/** The class a request is about: its class_id, else the user's first class. */
	static String classId(SchoolServer.Req r) {
		String c = r.p("class_id");
		return c.length() > 0 ? c : Store.userClasses(r.user).get(0);
	}

	/** One page by "start" and "num": { data: [...], total, has_more }. */
	static JSONObject page(List<?> all, SchoolServer.Req r) {
		int start = Math.max(0, r.i("start", 0));
		int num = r.i("num", 20);
		if (num <= 0) {
			num = 20;
		}
		int end = (int) Math.min((long) start + num, all.size());
		JSONObject o = new JSONObject();
		o.put("data", start < end ? all.subList(start, end) : new ArrayList<Object>());
		o.put("total", all.size());
		o.put("has_more", end < all.size());
		return o;
	}

	static JSONObject ok() {
		return new JSONObject();
	}

	static JSONObject of(String key, Object value) {
		JSONObject o = new JSONObject();
		o.put(key, value);
		return o;
	}
}
