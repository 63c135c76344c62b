/*
 * Stand-in for the school server: the class roster (kids, contacts, avatars, photos) and attendance.
 */
package schoolserver;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Kids of the user's classes: list, detail, add/edit, default password, tagged photos, and today's
 * attendance marks (AttendanceStatus ordinals: 0 Default, 1 Present, 2 Leave, 3 Absent, 4 Sick) of
 * classes that have a schedule.
 */
@SuppressWarnings("unchecked")
class KidsArea extends Area {
	private static final String[] STATUS = { "Not marked", "Present", "Left", "Absent", "Sick leave" };
	private static final String[] MARKS = { "/classroom/kids/status/reset/", "/classroom/kids/status/checkin/",
			"/classroom/kids/status/leave/", "/classroom/kids/status/absent/do/", "/classroom/kids/status/sick/do/",
			"/classroom/kids/status/absent/cancel/", "/classroom/kids/status/sick/cancel/" };
	private final GalleryArea gallery;

	KidsArea(Store s) {
		super(s, "/classroom/kids/list/", "/classroom/kids/detail/", "/classroom/kids/add/", "/classroom/kids/edit/",
				"/passport/send/defaultpassword/", "/classroom/kids/photos/", "/classroom/kids/status/list/", MARKS[0],
				MARKS[1], MARKS[2], MARKS[3], MARKS[4], MARKS[5], MARKS[6]);
		gallery = new GalleryArea(s);
	}

	@Override
	Object call(String path, SchoolServer.Req r) throws ApiError {
		if (path.equals("/classroom/kids/list/")) {
			List<JSONObject> items = new ArrayList<JSONObject>();
			for (JSONObject k : Store.where(s.kids, "class_id", classId(r))) {
				items.add(brief(k));
			}
			return page(items, r);
		}
		if (path.equals("/classroom/kids/detail/")) {
			return detail(s.kid(r.user, r.p("kid_id")));
		}
		if (path.equals("/classroom/kids/add/") || path.equals("/classroom/kids/edit/")) {
			JSONObject k;
			if (path.endsWith("add/")) {
				k = new JSONObject();
				k.put("kid_id", s.newId());
				k.put("class_id", classId(r));
				if (r.files.get("file") == null) {
					throw new ApiError(100001, "file is required");
				}
			} else {
				k = s.kid(r.user, r.p("kid_id"));
			}
			k.put("name", r.need("name"));
			k.put("gender", (long) r.i("gender", 1));
			k.put("intro", r.p("intro"));
			k.put("birthday", new SimpleDateFormat("yyyy-MM-dd").format(new Date(r.i("birthday", 0) * 1000L)));
			JSONObject contact = new JSONObject();
			try {
				for (Map<String, Object> t : (List<Map<String, Object>>) new JSONParser().parse(r.p("teldata"))) {
					contact.put(String.valueOf(t.get("role_id")), String.valueOf(t.get("tel")));
				}
			} catch (Exception e) {
				// no or unreadable teldata: no numbers
			}
			k.put("contact", contact);
			if (r.files.get("file") != null) {
				k.put("logo_url", s.saveFile(r.files.get("file")));
			}
			if (path.endsWith("add/")) {
				s.kids.add(k);
			}
			return of("kid_id", k.get("kid_id"));
		}
		if (path.equals("/passport/send/defaultpassword/")) {
			JSONObject k = s.kid(r.user, r.p("kid_id"));
			Object tel = ((Map<String, Object>) k.get("contact")).get(r.p("role_id"));
			if (tel == null) {
				throw new ApiError(200026, "contact not exist");
			}
			JSONObject sms = new JSONObject();
			sms.put("kid_id", k.get("kid_id"));
			sms.put("telnum", tel);
			sms.put("ctime", Store.now());
			s.outbox.add(sms);
			return of("telnum", tel);
		}
		if (path.equals("/classroom/kids/photos/")) {
			return page(photos(s.kid(r.user, r.p("kid_id"))), r);
		}
		Map<String, Long> today = s.attendanceToday();
		if (path.equals("/classroom/kids/status/list/")) {
			scheduled(classId(r));
			JSONArray items = new JSONArray();
			for (JSONObject k : Store.where(s.kids, "class_id", classId(r))) {
				JSONObject o = brief(k);
				o.put("attendance", status(k));
				if (r.i("action", 0) == 0 || o.get("attendance").equals(1L) || o.get("attendance").equals(2L)) {
					items.add(o);
				}
			}
			return of("data", items);
		}
		int mark = 0;
		for (int i = 0; i < MARKS.length; i++) {
			if (MARKS[i].equals(path)) {
				mark = i < 5 ? i : 0;
			}
		}
		JSONObject kid = s.kid(r.user, r.p("kid_id"));
		scheduled((String) kid.get("class_id"));
		today.put((String) kid.get("kid_id"), (long) mark);
		return of("attendance", mark);
	}

	private void scheduled(String classId) throws ApiError {
		if (Store.find(s.classes, "class_id", classId).get("schedule") == null) {
			throw new ApiError(200026, "class schedule not exist");
		}
	}

	private long status(JSONObject kid) {
		Long st = s.attendanceToday().get(kid.get("kid_id"));
		return st == null ? 0 : st;
	}

	private static JSONObject brief(JSONObject k) {
		JSONObject o = new JSONObject();
		o.put("kid_id", k.get("kid_id"));
		o.put("name", k.get("name"));
		o.put("logo_url", k.get("logo_url"));
		return o;
	}

	/** The kid's photos: those tagged with the kid, newest first. */
	private List<JSONObject> photos(JSONObject kid) {
		List<JSONObject> out = new ArrayList<JSONObject>();
		for (JSONObject p : Store.newestFirst(s.photos)) {
			if (((List<?>) p.get("at_kids")).contains(kid.get("kid_id"))) {
				out.add(gallery.photo(p));
			}
		}
		return out;
	}

	private JSONObject detail(JSONObject k) {
		List<JSONObject> photos = photos(k);
		JSONObject detail = brief(k);
		detail.put("gender", k.get("gender"));
		detail.put("intro", k.get("intro"));
		detail.put("birthday", k.get("birthday"));
		detail.put("photo_num", photos.size());
		int age = 0;
		try {
			Calendar born = Calendar.getInstance();
			born.setTime(new SimpleDateFormat("yyyy-MM-dd").parse((String) k.get("birthday")));
			Calendar now = Calendar.getInstance();
			age = now.get(Calendar.YEAR) - born.get(Calendar.YEAR)
					- (now.get(Calendar.DAY_OF_YEAR) < born.get(Calendar.DAY_OF_YEAR) ? 1 : 0);
		} catch (Exception e) {
			// no birthday: age 0
		}
		detail.put("age", String.valueOf(age));
		JSONArray contact = new JSONArray();
		for (JSONObject role : s.roles) {
			JSONObject c = new JSONObject();
			c.putAll(role);
			Object tel = ((Map<String, Object>) k.get("contact")).get(role.get("role"));
			c.put("telnum", tel == null ? "" : tel);
			contact.add(c);
		}
		JSONObject o = new JSONObject();
		o.put("detail", detail);
		o.put("photos", of("data", photos.subList(0, Math.min(4, photos.size()))));
		o.put("attendance_desc", "Today: " + STATUS[(int) status(k)]);
		o.put("contact", contact);
		return o;
	}
}
