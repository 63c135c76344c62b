/*
 * Stand-in for the school server (http://api.m.school-portal.example/api and the web pages on its
 * hosts): a small working replacement on the JDK's HTTP server, reached as the JVM's HTTP proxy.
 */
package schoolserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The school server: API calls under /api/ (GET query, POST form or multipart), uploaded and
 * seeded files under /files/, and a small HTML page for any path on the other hosts. Requests are
 * served one at a time.
 */
@SuppressWarnings("unchecked")
public class SchoolServer implements HttpHandler {
	static final String HOST = "api.m.school-portal.example";

	private final HttpServer server;
	private final Store store = new Store();
	private final Map<String, Area> routes = new HashMap<String, Area>();
	private final NoticeArea notices;

	private SchoolServer() throws IOException {
		notices = new NoticeArea(store);
		Area[] areas = { new SessionArea(store), notices, new GalleryArea(store),
				new KidsArea(store), new ChatArea(store), new HomeworkArea(store) };
		for (Area a : areas) {
			for (String p : a.paths) {
				routes.put(p, a);
			}
		}
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this);
		server.start();
	}

	/** Starts on a free port and makes it the JVM's HTTP proxy. */
	public static SchoolServer start() {
		try {
			SchoolServer s = new SchoolServer();
			System.setProperty("http.proxyHost", "127.0.0.1");
			System.setProperty("http.proxyPort", String.valueOf(s.getPort()));
			System.clearProperty("http.nonProxyHosts");
			return s;
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	/** Stops serving and drops the proxy settings that point here. */
	public void stop() {
		server.stop(0);
		if (String.valueOf(getPort()).equals(System.getProperty("http.proxyPort"))) {
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
		}
	}

	/** Makes every issued access token expired: later calls with them answer 100007. */
	public void expireTokens() {
		synchronized (store) {
			for (String t : store.expiry.keySet()) {
				store.expiry.put(t, 0L);
			}
		}
	}

	/** How many taps the app reported (app_stat_url) for the app-wall item appId. */
	public int statCount(String appId) {
		synchronized (store) {
			Integer n = store.stats.get(appId);
			return n == null ? 0 : n;
		}
	}

	/** The account stored for username (its fields and the device its last activation sent), for tests to read. */
	public JSONObject account(String username) {
		synchronized (store) {
			return Store.find(store.users, "username", username);
		}
	}

	/** Today's attendance mark of the kid (an AttendanceStatus ordinal, 0 when unmarked), for tests to read. */
	public long attendance(String kidId) {
		synchronized (store) {
			Long mark = store.attendanceToday().get(kidId);
			return mark == null ? 0 : mark;
		}
	}

	/** The feedback the app sent, oldest first, for tests to read. */
	public List<JSONObject> feedback() {
		synchronized (store) {
			return new ArrayList<JSONObject>(store.feedback);
		}
	}

	/** The default-password messages sent so far ({ kid_id, telnum, ctime }), for tests to read. */
	public List<JSONObject> outbox() {
		synchronized (store) {
			return new ArrayList<JSONObject>(store.outbox);
		}
	}

	/** Adds a notice with no pictures for the class (null: a school notice), as the seed has them. */
	public void addNotice(String classId, String title) {
		synchronized (store) {
			JSONObject n = new JSONObject();
			n.put("notice_id", store.newId());
			n.put(classId == null ? "is_school" : "class_id", classId == null ? "1" : classId);
			n.put("title", title);
			n.put("content", title);
			n.put("ctime", Store.now());
			n.put("user", Store.who(store.school));
			n.put("pics", new JSONArray());
			store.notices.add(n);
		}
	}

	public static void main(String[] args) {
		System.out.println(start().getPort());
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		try {
			URI uri = ex.getRequestURI();
			String path = uri.getPath();
			String host = uri.getHost();
			if (host == null) {
				host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceAll(":\\d+$", "");
			}
			if (path.startsWith("/api/")) {
				api(ex, path.substring(4));
			} else if (path.startsWith("/files/")) {
				byte[] data;
				synchronized (store) {
					data = store.files.get(path.substring(7));
				}
				send(ex, data == null ? 404 : 200, type(path), data == null ? new byte[0] : data);
			} else if (!host.equals(HOST) && !host.equals("127.0.0.1") && !host.equals("localhost")) {
				String title = path.replaceAll("/+$", "").replaceAll(".*/", "");
				send(ex, 200, "text/html; charset=utf-8", ("<html><head><title>" + title + "</title></head><body><h1>"
						+ title + "</h1><p>" + host + path + "</p></body></html>").getBytes("UTF-8"));
			} else {
				send(ex, 404, "text/plain", new byte[0]);
			}
		} finally {
			ex.close();
		}
	}

	private void api(HttpExchange ex, String path) throws IOException {
		Area area = routes.get(path);
		if (area == null) {
			send(ex, 404, "text/plain", new byte[0]);
			return;
		}
		Req r = new Req();
		form(ex.getRequestURI().getRawQuery(), r);
		byte[] body = read(ex.getRequestBody());
		String ct = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
		if (ct.startsWith("multipart/form-data")) {
			multipart(body, ct.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1"), r);
		} else if (body.length > 0) {
			form(new String(body, "ISO-8859-1"), r);
		}
		Object data;
		synchronized (store) {
			try {
				if (!path.equals("/login/access_token") && !path.equals("/config/teacher/")) {
					r.user = store.auth(r);
				}
				data = area.call(path, r);
				if (r.user != null && data instanceof JSONObject) {
					// every answer to a signed-in call carries the home badges (NotifyData)
					JSONObject o = new JSONObject();
					o.putAll((JSONObject) data);
					o.put("notify_detail", notices.notifyDetail(r));
					data = o;
				}
			} catch (ApiError e) {
				JSONObject err = new JSONObject();
				err.put("errno", e.errno);
				err.put("msg", e.getMessage());
				data = err;
			}
		}
		JSONObject out = new JSONObject();
		out.put("data", data);
		send(ex, 200, "application/json; charset=utf-8", JSONValue.toJSONString(out).getBytes("UTF-8"));
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}

	private static String type(String path) {
		if (path.endsWith(".png")) {
			return "image/png";
		}
		if (path.endsWith(".jpg")) {
			return "image/jpeg";
		}
		return path.endsWith(".apk") ? "application/vnd.android.package-archive" : "application/octet-stream";
	}

	private static byte[] read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] b = new byte[8192];
		for (int n; (n = in.read(b)) > 0;) {
			out.write(b, 0, n);
		}
		return out.toByteArray();
	}

	/** Reads a=1&b=2 (query or x-www-form-urlencoded body) into r. */
	private static void form(String text, Req r) throws UnsupportedEncodingException {
		if (text == null) {
			return;
		}
		for (String pair : text.split("&")) {
			int eq = pair.indexOf('=');
			if (pair.length() > 0) {
				r.params.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
						eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
	}

	private static final Pattern NAME = Pattern.compile("[; ]name=\"([^\"]*)\"");
	private static final Pattern FILENAME = Pattern.compile("[; ]filename=\"([^\"]*)\"");

	/**
	 * Reads a multipart/form-data body: parts with a filename, or with a content type other than
	 * text, are files; the rest are string fields.
	 */
	private static void multipart(byte[] body, String boundary, Req r) throws UnsupportedEncodingException {
		byte[] delim = ("--" + boundary).getBytes("ISO-8859-1");
		byte[] blank = { '\r', '\n', '\r', '\n' };
		int pos = indexOf(body, delim, 0);
		while (pos >= 0) {
			int start = pos + delim.length + 2;
			int next = indexOf(body, delim, start);
			int headEnd = indexOf(body, blank, start);
			if (next < 0 || headEnd < 0 || headEnd > next) {
				break;
			}
			String head = new String(body, start, headEnd - start, "UTF-8");
			byte[] data = Arrays.copyOfRange(body, headEnd + 4, Math.max(headEnd + 4, next - 2));
			Matcher name = NAME.matcher(head);
			if (name.find()) {
				String lower = head.toLowerCase();
				if (FILENAME.matcher(head).find() || lower.contains("content-type:") && !lower.contains("text/plain")) {
					r.files.put(name.group(1), data);
				} else {
					r.params.put(name.group(1), new String(data, "UTF-8"));
				}
			}
			pos = next;
		}
	}

	private static int indexOf(byte[] in, byte[] what, int from) {
		outer: for (int i = from; i <= in.length - what.length; i++) {
			for (int j = 0; j < what.length; j++) {
				if (in[i + j] != what[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}

	/** One API call: its string params, its uploaded files in sent order, and the caller. */
	static class Req {
		final Map<String, String> params = new HashMap<String, String>();
		final Map<String, byte[]> files = new LinkedHashMap<String, byte[]>();
		JSONObject user;

		String p(String key) {
			String v = params.get(key);
			return v == null ? "" : v.trim();
		}

		int i(String key, int def) {
			try {
				return Integer.parseInt(p(key));
			} catch (NumberFormatException e) {
				return def;
			}
		}

		/** A required param: missing or empty answers errno 100001. */
		String need(String key) throws ApiError {
			if (p(key).length() == 0) {
				throw new ApiError(100001, key + " is required");
			}
			return p(key);
		}
	}

	/** Answers the next call to path (e.g. /classroom/album/upload/) with errno, as a failed call. */
	public void failNext(final String path, final int errno) {
		final Area area = routes.get(path);
		routes.put(path, new Area(store, path) {
			Object call(String p, Req r) throws ApiError {
				routes.put(path, area);
				throw new ApiError(errno, "failed");
			}
		});
	}
}
