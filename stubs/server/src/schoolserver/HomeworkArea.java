/*
 * Stand-in for the school server: homework with its comments, and the app wall with tap counts.
 */
package schoolserver;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Homework of the user's classes (pictures with width/height as numeric strings, "finished" kid
 * ids), and the app wall.
 */
@SuppressWarnings("unchecked")
class HomeworkArea extends Area {

	HomeworkArea(Store s) {
		super(s, "/classroom/homework/list/", "/classroom/homework/detail/", "/classroom/homework/add/",
				"/classroom/homework/comment/list/", "/classroom/homework/comment/add/",
				"/classroom/homework/remove/", "/classroom/appwall/list/", "/appwall/stat/");
	}

	@Override
	Object call(String path, SchoolServer.Req r) throws ApiError {
		if (path.equals("/classroom/homework/list/")) {
			List<JSONObject> items = new ArrayList<JSONObject>();
			for (JSONObject h : Store.newestFirst(Store.where(s.homework, "class_id", classId(r)))) {
				JSONObject o = item(h, r.user);
				o.remove("content");
				o.remove("pics");
				items.add(o);
			}
			return page(items, r);
		}
		if (path.equals("/classroom/homework/detail/")) {
			JSONObject h = homework(r);
			JSONArray finished = new JSONArray();
			for (Object kidId : (List<?>) h.get("finished")) {
				JSONObject k = Store.find(s.kids, "kid_id", (String) kidId);
				if (k != null) {
					JSONObject f = new JSONObject();
					f.put("kid_id", kidId);
					f.put("name", k.get("name"));
					f.put("logo_url", k.get("logo_url"));
					finished.add(f);
				}
			}
			JSONObject o = of("detail", item(h, r.user));
			o.put("finished", finished);
			s.see(r.user, "homework:" + h.get("homework_id"), s.commentCount("homework:" + h.get("homework_id")));
			return o;
		}
		if (path.equals("/classroom/homework/add/")) {
			JSONObject h = new JSONObject();
			String id = s.newId();
			h.put("homework_id", id);
			h.put("class_id", classId(r));
			h.put("title", r.need("title"));
			h.put("content", r.p("content"));
			h.put("solo", (long) r.i("solo", 0));
			h.put("end_date", r.p("end_date"));
			h.put("ctime", Store.now());
			h.put("user", Store.who(r.user));
			JSONArray pics = new JSONArray();
			for (byte[] file : r.files.values()) {
				JSONObject pic = s.pic(file);
				pic.put("width", String.valueOf(pic.get("width")));
				pic.put("height", String.valueOf(pic.get("height")));
				pics.add(pic);
			}
			h.put("pics", pics);
			h.put("finished", new JSONArray());
			s.homework.add(h);
			s.see(r.user, "homework:" + id, 0);
			return of("homework_id", id);
		}
		if (path.equals("/classroom/homework/comment/list/")) {
			return page(Store.newestFirst(s.comments("homework:" + homework(r).get("homework_id"))), r);
		}
		if (path.equals("/classroom/homework/comment/add/")) {
			JSONObject c = s.comment("homework:" + homework(r).get("homework_id"), r.user, r.p("reply_to"),
					r.need("word"));
			return of("comment_id", c.get("comment_id"));
		}
		if (path.equals("/classroom/homework/remove/")) {
			JSONObject h = homework(r);
			s.homework.remove(h);
			s.comments.remove("homework:" + h.get("homework_id"));
			return ok();
		}
		if (path.equals("/classroom/appwall/list/")) {
			return page(s.apps, r);
		}
		if (Store.find(s.apps, "id", r.p("appid")) == null) {
			throw new ApiError(200026, "app not exist");
		}
		Integer n = s.stats.get(r.p("appid"));
		s.stats.put(r.p("appid"), n == null ? 1 : n + 1);
		return ok();
	}

	/** The homework named by homework_id in one of the user's classes. */
	private JSONObject homework(SchoolServer.Req r) throws ApiError {
		JSONObject h = Store.find(s.homework, "homework_id", r.p("homework_id"));
		if (h == null || !Store.userClasses(r.user).contains(h.get("class_id"))) {
			throw new ApiError(200044, "homework not exist");
		}
		return h;
	}

	private JSONObject item(JSONObject h, JSONObject user) {
		String key = "homework:" + h.get("homework_id");
		int replies = s.commentCount(key);
		Long seen = s.seen(user, key);
		JSONObject o = new JSONObject();
		o.putAll(h);
		o.remove("finished");
		o.put("finish_num", ((List<?>) h.get("finished")).size());
		o.put("reply_num", replies);
		o.put("unread_num", seen == null ? replies : Math.max(0, replies - seen));
		o.put("is_new", seen == null ? 1 : 0);
		return o;
	}
}
