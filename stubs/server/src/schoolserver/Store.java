/*
 * Stand-in for the school server's storage: the whole state of the school server, held in
 * memory and seeded from seed.json.
 */
package schoolserver;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.imageio.ImageIO;

/**
 * In-memory state: seeded lists of JSON objects (already in the shape the app reads, plus a few
 * owner keys such as class_id), comments, read marks, sessions, attendance and files.
 */
@SuppressWarnings("unchecked")
class Store {
	static final String FILES = "http://" + SchoolServer.HOST + "/files/";
	static final String PAGES = "http://m.school-portal.example/page/";

	JSONObject school, config;
	List<JSONObject> users, classes, roles, kids, notices, albums, photos, homework, chats, msgs, apps;
	final List<JSONObject> feedback = new ArrayList<JSONObject>();
	final List<JSONObject> outbox = new ArrayList<JSONObject>();
	/** Comments per item, keyed like "notice:201"; newest last. */
	final Map<String, List<JSONObject>> comments = new HashMap<String, List<JSONObject>>();
	/** What a user has seen of an item (a count or a last id), keyed "user_id/item". */
	final Map<String, Long> seen = new HashMap<String, Long>();
	/** Attendance per day ("yyyy-MM-dd") and kid_id: AttendanceStatus ordinals. */
	final Map<String, Map<String, Long>> attendance = new HashMap<String, Map<String, Long>>();
	final Map<String, byte[]> files = new HashMap<String, byte[]>();
	final Map<String, Integer> stats = new HashMap<String, Integer>();
	final Map<String, JSONObject> tokens = new HashMap<String, JSONObject>();
	final Map<String, Long> expiry = new HashMap<String, Long>();
	private long nextId = 1000;

	Store() {
		try {
			InputStream in = Store.class.getResourceAsStream("/schoolserver/seed.json");
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			byte[] b = new byte[4096];
			for (int n; (n = in.read(b)) > 0;) {
				buf.write(b, 0, n);
			}
			in.close();
			String text = new String(buf.toByteArray(), "UTF-8").replace("{F}", FILES);
			JSONObject seed = (JSONObject) new JSONParser().parse(text);
			relativeTimes(seed, now());
			school = (JSONObject) seed.get("school");
			config = (JSONObject) seed.get("config");
			users = list(seed, "users");
			classes = list(seed, "classes");
			roles = list(seed, "family_role");
			kids = list(seed, "kids");
			notices = list(seed, "notices");
			albums = list(seed, "albums");
			photos = list(seed, "photos");
			homework = list(seed, "homework");
			chats = list(seed, "chats");
			msgs = list(seed, "msgs");
			apps = list(seed, "apps");
			Map<String, Object> c = (Map<String, Object>) seed.get("comments");
			for (String key : c.keySet()) {
				comments.put(key, (List<JSONObject>) c.get(key));
			}
			attendance.put(today(), (Map<String, Long>) seed.get("attendance"));
			Map<String, List<Object>> images = (Map<String, List<Object>>) seed.get("images");
			for (String name : images.keySet()) {
				List<Object> spec = images.get(name);
				files.put(name, image(((Long) spec.get(0)).intValue(), ((Long) spec.get(1)).intValue(),
						Integer.parseInt((String) spec.get(2), 16), name.endsWith(".png") ? "png" : "jpg"));
			}
			Map<String, String> texts = (Map<String, String>) seed.get("texts");
			for (String name : texts.keySet()) {
				files.put(name, texts.get(name).getBytes("UTF-8"));
			}
		} catch (Exception e) {
			throw new RuntimeException("bad seed", e);
		}
	}

	private static List<JSONObject> list(JSONObject seed, String key) {
		return (List<JSONObject>) seed.get(key);
	}

	/** Seed times are seconds relative to now (e.g. -3600 is an hour ago). */
	private static void relativeTimes(Object o, long now) {
		if (o instanceof Map) {
			Map<String, Object> m = (Map<String, Object>) o;
			for (Map.Entry<String, Object> e : m.entrySet()) {
				if (e.getKey().equals("ctime") && e.getValue() instanceof Long) {
					e.setValue(now + (Long) e.getValue());
				} else {
					relativeTimes(e.getValue(), now);
				}
			}
		} else if (o instanceof List) {
			for (Object v : (List<Object>) o) {
				relativeTimes(v, now);
			}
		}
	}

	private static byte[] image(int w, int h, int rgb, String format) throws Exception {
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				img.setRGB(x, y, (x / 16 + y / 16) % 2 == 0 ? rgb : rgb ^ 0x202020);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, format, out);
		return out.toByteArray();
	}

	static long now() {
		return System.currentTimeMillis() / 1000;
	}

	static String today() {
		return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
	}

	String newId() {
		return String.valueOf(nextId++);
	}

	long newNum() {
		return nextId++;
	}

	// ---- lookups

	static JSONObject find(List<JSONObject> list, String key, String value) {
		for (JSONObject o : list) {
			if (String.valueOf(o.get(key)).equals(value)) {
				return o;
			}
		}
		return null;
	}

	static List<JSONObject> where(List<JSONObject> list, String key, String value) {
		List<JSONObject> out = new ArrayList<JSONObject>();
		for (JSONObject o : list) {
			if (String.valueOf(o.get(key)).equals(value)) {
				out.add(o);
			}
		}
		return out;
	}

	static List<JSONObject> newestFirst(List<JSONObject> list) {
		List<JSONObject> out = new ArrayList<JSONObject>(list);
		Collections.reverse(out);
		return out;
	}

	static List<String> userClasses(JSONObject user) {
		return (List<String>) user.get("classes");
	}

	/** The kid, if it is in one of the user's classes. */
	JSONObject kid(JSONObject user, String kidId) throws ApiError {
		JSONObject k = find(kids, "kid_id", kidId);
		if (k == null || !userClasses(user).contains(k.get("class_id"))) {
			throw new ApiError(200026, "kid not exist");
		}
		return k;
	}

	/** The name and avatar the app shows for an author. */
	static JSONObject who(JSONObject user) {
		JSONObject o = new JSONObject();
		o.put("name", user.get("name"));
		o.put("logo_url", user.get("logo_url"));
		return o;
	}

	// ---- sessions

	JSONObject login(String username, String password, String type) throws ApiError {
		JSONObject u = find(users, "username", username);
		if (u == null || !u.get("password").equals(password) || !String.valueOf(u.get("type")).equals(type)) {
			throw new ApiError(100008, "wrong username or password");
		}
		String token = UUID.randomUUID().toString().replace("-", "");
		tokens.put(token, u);
		expiry.put(token, now() + 86400);
		JSONObject c = find(classes, "class_id", userClasses(u).get(0));
		JSONObject o = new JSONObject();
		o.put("access_token", token);
		o.put("refresh_token", UUID.randomUUID().toString().replace("-", ""));
		o.put("expires_in", Long.valueOf(86400));
		o.put("user_id", u.get("user_id"));
		o.put("school_id", school.get("school_id"));
		o.put("class_id", c.get("class_id"));
		o.put("class_code", c.get("class_code"));
		return o;
	}

	/** The caller's user: the token must be known and fresh, a given class_id one of theirs. */
	JSONObject auth(SchoolServer.Req r) throws ApiError {
		String token = r.p("access_token");
		Long until = expiry.get(token);
		if (until == null || until < now()) {
			throw new ApiError(100007, "access token expired");
		}
		JSONObject u = tokens.get(token);
		String c = r.p("class_id");
		if (c.length() > 0 && !userClasses(u).contains(c)) {
			throw new ApiError(200011, "class_id mismatch");
		}
		return u;
	}

	// ---- files

	/** Stores an upload and returns its URL on this server. */
	String saveFile(byte[] data) {
		String ext = data.length > 1 && (data[0] & 0xff) == 0x89 ? ".png" : data.length > 1
				&& (data[0] & 0xff) == 0xff ? ".jpg" : ".bin";
		String name = "u" + newId() + ext;
		files.put(name, data);
		return FILES + name;
	}

	/** Stores an uploaded picture: { key, width, height } with int sizes (0 when unreadable). */
	JSONObject pic(byte[] data) {
		int w = 0, h = 0;
		try {
			BufferedImage img = ImageIO.read(new ByteArrayInputStream(data));
			if (img != null) {
				w = img.getWidth();
				h = img.getHeight();
			}
		} catch (Exception e) {
			// not an image: sizes stay 0
		}
		JSONObject o = new JSONObject();
		o.put("key", saveFile(data));
		o.put("width", w);
		o.put("height", h);
		return o;
	}

	// ---- comments and read marks

	List<JSONObject> comments(String item) {
		List<JSONObject> list = comments.get(item);
		if (list == null) {
			list = new ArrayList<JSONObject>();
			comments.put(item, list);
		}
		return list;
	}

	/**
	 * Adds a top-level comment (replyTo empty or 0) or a reply to comment replyTo; returns the
	 * top-level comment.
	 */
	JSONObject comment(String item, JSONObject user, String replyTo, String word) throws ApiError {
		JSONObject o = new JSONObject();
		o.put("user", who(user));
		o.put("word", word);
		o.put("ctime", now());
		if (replyTo.length() == 0 || replyTo.equals("0")) {
			o.put("comment_id", newNum());
			o.put("replys", new JSONArray());
			comments(item).add(o);
			return o;
		}
		JSONObject parent = find(comments(item), "comment_id", replyTo);
		if (parent == null) {
			throw new ApiError(200026, "comment not exist");
		}
		((List<Object>) parent.get("replys")).add(o);
		return parent;
	}

	/** Comments plus their replies. */
	int commentCount(String item) {
		int n = 0;
		for (JSONObject c : comments(item)) {
			n += 1 + ((List<?>) c.get("replys")).size();
		}
		return n;
	}

	Long seen(JSONObject user, String item) {
		return seen.get(user.get("user_id") + "/" + item);
	}

	void see(JSONObject user, String item, long value) {
		seen.put(user.get("user_id") + "/" + item, value);
	}

	Map<String, Long> attendanceToday() {
		Map<String, Long> day = attendance.get(today());
		if (day == null) {
			day = new HashMap<String, Long>();
			attendance.put(today(), day);
		}
		return day;
	}
}
