/*
 * Stand-in for the school server: class and school notices, their replies, and the push message box.
 */
package schoolserver;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Notices (class ones carry class_id, school ones is_school 1), replies, read marks, and the
 * push message list.
 */
@SuppressWarnings("unchecked")
class NoticeArea extends Area {

	NoticeArea(Store s) {
		super(s, "/classroom/notice/list/", "/school/notice/list/", "/classroom/notice/detail/",
				"/classroom/notice/reply/list/", "/classroom/notice/reply/add/", "/classroom/notice/remove/",
				"/classroom/notice/add/", "/sys/msg/list/");
	}

	@Override
	Object call(String path, SchoolServer.Req r) throws ApiError {
		if (path.equals("/classroom/notice/list/") || path.equals("/school/notice/list/")) {
			List<JSONObject> items = new ArrayList<JSONObject>();
			List<JSONObject> all = path.startsWith("/school") ? Store.where(s.notices, "is_school", "1")
					: Store.where(s.notices, "class_id", classId(r));
			for (JSONObject n : Store.newestFirst(all)) {
				items.add(item(n, r.user));
			}
			return page(items, r);
		}
		if (path.equals("/classroom/notice/detail/")) {
			JSONObject n = item(notice(r), r.user);
			s.see(r.user, "notice:" + n.get("notice_id"), s.commentCount("notice:" + n.get("notice_id")));
			JSONObject o = of("detail", n);
			o.put("students", readList(n, r));
			o.put("data", of("source_detail", of("students_num", ((List<?>) o.get("students")).size())));
			return o;
		}
		if (path.equals("/classroom/notice/reply/list/")) {
			return page(Store.newestFirst(s.comments("notice:" + notice(r).get("notice_id"))), r);
		}
		if (path.equals("/classroom/notice/reply/add/")) {
			JSONObject c = s.comment("notice:" + notice(r).get("notice_id"), r.user, r.p("reply_to"), r.need("word"));
			return of("comment_id", c.get("comment_id"));
		}
		if (path.equals("/classroom/notice/remove/")) {
			JSONObject n = notice(r);
			if (n.get("class_id") == null) {
				throw new ApiError(200026, "notice not exist");
			}
			s.notices.remove(n);
			s.comments.remove("notice:" + n.get("notice_id"));
			return ok();
		}
		if (path.equals("/classroom/notice/add/")) {
			return of("notice_id", add(r));
		}
		List<JSONObject> box = new ArrayList<JSONObject>();
		for (JSONObject m : Store.newestFirst(s.msgs)) {
			if (m.get("class_id") == null || m.get("class_id").equals(classId(r))) {
				box.add(m);
			}
		}
		return page(box, r);
	}

	/**
	 * The home badges sent with every answer: "notice", how many of the class's and school's
	 * notices are new or have unread replies for the caller.
	 */
	JSONObject notifyDetail(SchoolServer.Req r) {
		int n = 0;
		for (JSONObject o : s.notices) {
			JSONObject i = item(o, r.user);
			if (("1".equals(String.valueOf(o.get("is_school"))) || classId(r).equals(o.get("class_id")))
					&& (((Number) i.get("is_new")).intValue() > 0 || ((Number) i.get("unread_num")).intValue() > 0)) {
				n++;
			}
		}
		return of("notice", n);
	}

	/** The notice named by notice_id, if the user may see it. */
	private JSONObject notice(SchoolServer.Req r) throws ApiError {
		JSONObject n = Store.find(s.notices, "notice_id", r.p("notice_id"));
		if (n == null || n.get("class_id") != null && !Store.userClasses(r.user).contains(n.get("class_id"))) {
			throw new ApiError(200026, "notice not exist");
		}
		return n;
	}

	/**
	 * The kids of the notice's class (a school notice: the asked class), those whose family has
	 * read it (read_kids) first, each with confirmed.
	 */
	private List<JSONObject> readList(JSONObject n, SchoolServer.Req r) {
		List<?> read = n.get("read_kids") == null ? new ArrayList<Object>() : (List<?>) n.get("read_kids");
		String c = n.get("class_id") == null ? classId(r) : (String) n.get("class_id");
		List<JSONObject> out = new ArrayList<JSONObject>();
		int confirmed = 0;
		for (JSONObject k : Store.where(s.kids, "class_id", c)) {
			JSONObject o = Store.who(k);
			o.put("confirmed", read.contains(k.get("kid_id")));
			out.add(read.contains(k.get("kid_id")) ? confirmed++ : out.size(), o);
		}
		return out;
	}

	/** The notice with the user's unread reply count and new flag. */
	private JSONObject item(JSONObject n, JSONObject user) {
		String key = "notice:" + n.get("notice_id");
		int replies = s.commentCount(key);
		Long seen = s.seen(user, key);
		JSONObject o = new JSONObject();
		o.putAll(n);
		o.put("reply_num", replies);
		o.put("unread_num", seen == null ? replies : Math.max(0, replies - seen));
		o.put("is_new", seen == null ? 1 : 0);
		return o;
	}

	/**
	 * A new class notice; when forwarding (notice_id), the source's pictures stay except the
	 * slots in remove_pics. Uploads ufile_0.. are added after them.
	 */
	private String add(SchoolServer.Req r) throws ApiError {
		JSONObject n = new JSONObject();
		String id = s.newId();
		n.put("notice_id", id);
		n.put("class_id", classId(r));
		n.put("title", r.need("title"));
		n.put("content", r.p("content"));
		n.put("ctime", Store.now());
		n.put("user", Store.who(r.user));
		n.put("icon", r.user.get("logo_url"));
		JSONArray pics = new JSONArray();
		if (r.p("notice_id").length() > 0) {
			List<Object> old = (List<Object>) notice(r).get("pics");
			List<String> removed = Arrays.asList(r.p("remove_pics").split(","));
			for (int i = 0; old != null && i < old.size(); i++) {
				if (!removed.contains(String.valueOf(i))) {
					pics.add(old.get(i));
				}
			}
		}
		for (byte[] file : r.files.values()) {
			pics.add(s.pic(file));
		}
		n.put("pics", pics);
		s.notices.add(n);
		s.see(r.user, "notice:" + id, 0);
		return id;
	}
}
