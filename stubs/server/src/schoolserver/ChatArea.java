/*
 * Stand-in for the school server: chats between the teacher and each kid's family.
 */
package schoolserver;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * One conversation per kid; messages carry msg_id (rising), kid_id and "from" (the sender's
 * user_id, or "parent"). Pages are always oldest first.
 */
@SuppressWarnings("unchecked")
class ChatArea extends Area {

	ChatArea(Store s) {
		super(s, "/classroom/chat/index/", "/classroom/chat/recent", "/classroom/chat/history/",
				"/classroom/chat/send/", "/classroom/chat/batch/");
	}

	@Override
	Object call(String path, SchoolServer.Req r) throws ApiError {
		if (path.equals("/classroom/chat/index/")) {
			// newest conversation first: the latest message decides (ids rise with time)
			List<JSONObject> items = new ArrayList<JSONObject>();
			Set<Object> listed = new HashSet<Object>();
			for (JSONObject m : Store.newestFirst(s.chats)) {
				JSONObject k = Store.find(s.kids, "kid_id", (String) m.get("kid_id"));
				if (k.get("class_id").equals(classId(r)) && listed.add(k.get("kid_id"))) {
					items.add(index(k, Store.where(s.chats, "kid_id", (String) k.get("kid_id")), r.user));
				}
			}
			return page(items, r);
		}
		if (path.equals("/classroom/chat/send/") || path.equals("/classroom/chat/batch/")) {
			String[] to = path.endsWith("send/") ? new String[] { r.p("to_uid") } : r.need("to_uids").split(",");
			byte[] file = r.files.get("file");
			if (file == null && r.p("word").length() == 0) {
				throw new ApiError(100001, "word or file is required");
			}
			JSONArray pics = new JSONArray();
			if (file != null) {
				pics.add(s.pic(file));
			}
			JSONArray ids = new JSONArray();
			for (String kidId : to) {
				JSONObject m = new JSONObject();
				m.put("msg_id", s.newNum());
				m.put("kid_id", s.kid(r.user, kidId.trim()).get("kid_id"));
				m.put("from", r.user.get("user_id"));
				m.put("user", Store.who(r.user));
				m.put("word", r.p("word"));
				m.put("ctime", Store.now());
				m.put("pics", pics);
				s.chats.add(m);
				ids.add(m.get("msg_id"));
			}
			return of("msg_ids", ids);
		}
		String kidId = (String) s.kid(r.user, r.p("to_uid")).get("kid_id");
		List<JSONObject> conv = Store.where(s.chats, "kid_id", kidId);
		int num = Math.max(1, r.i("num", 20));
		long recent = parse(r.p("lasted_msg_id"));
		long oldest = parse(r.p("oldest_msg_id"));
		List<JSONObject> pick = new ArrayList<JSONObject>();
		for (JSONObject m : conv) {
			long id = (Long) m.get("msg_id");
			if (path.endsWith("history/") ? id < oldest : id > recent) {
				pick.add(m);
			}
		}
		// history and the first load take the newest num of them, later polls the oldest num
		if (path.endsWith("history/") || recent <= 0) {
			pick = pick.subList(Math.max(0, pick.size() - num), pick.size());
		} else if (pick.size() > num) {
			pick = pick.subList(0, num);
		}
		JSONArray items = new JSONArray();
		for (JSONObject m : pick) {
			items.add(message(m, r.user));
		}
		if (!conv.isEmpty()) {
			s.see(r.user, "chat:" + kidId, (Long) conv.get(conv.size() - 1).get("msg_id"));
		}
		// no has_more: the app compares total with the messages it holds
		JSONObject o = of("data", items);
		o.put("total", conv.size());
		return o;
	}

	private static long parse(String id) {
		try {
			return Long.parseLong(id);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/** The message as the user sees it: target 0 when the user sent it. */
	private static JSONObject message(JSONObject m, JSONObject user) {
		JSONObject o = new JSONObject();
		o.putAll(m);
		o.put("target", user.get("user_id").equals(m.get("from")) ? 0 : 1);
		o.put("raw_word", m.get("word"));
		if (o.get("pics") == null) {
			o.put("pics", new JSONArray());
		}
		return o;
	}

	private JSONObject index(JSONObject k, List<JSONObject> conv, JSONObject user) {
		Long seen = s.seen(user, "chat:" + k.get("kid_id"));
		int unread = 0;
		for (JSONObject m : conv) {
			if ((Long) m.get("msg_id") > (seen == null ? 0 : seen) && !user.get("user_id").equals(m.get("from"))) {
				unread++;
			}
		}
		JSONObject last = conv.get(conv.size() - 1);
		JSONObject msg = new JSONObject();
		msg.put("lastmsg", ((String) last.get("word")).length() > 0 ? last.get("word") : "[Picture]");
		msg.put("mtime", last.get("ctime"));
		JSONObject o = new JSONObject();
		o.put("kid_id", k.get("kid_id"));
		o.put("name", k.get("name"));
		o.put("logo_url", k.get("logo_url"));
		o.put("unread_num", unread);
		o.put("chat_msg", msg);
		return o;
	}
}
