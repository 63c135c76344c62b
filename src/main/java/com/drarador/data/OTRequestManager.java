/*
 * Queues data tasks, sends each one's HTTP request on a single background daemon thread, and hands
 * the reply back to the main thread. addTask asks the category's OTBaseData for a request, wraps
 * it in a Call that snapshots the URL, params, files and timeout, and hands it to the executor.
 * Call.run performs the GET or POST and posts finish to the main looper. finish treats a non-200
 * status, a body that is not a JSON object or array, or a positive data.errno as a failure.
 * Otherwise hooks, processJson, onSucceed, saveCacheForTask and the observers run in that order.
 */
package com.drarador.data;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.drarador.base.OTError;
import com.drarador.base.OTJson;
import com.drarador.utils.OTLog;

import org.json.simple.JSONValue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Sends the requests of queued tasks in order on a background thread (HttpURLConnection) and
 * reports every result on the main thread: to the global hooks, the task's data class and the
 * observers of its category.
 */
public class OTRequestManager {
	/**
	 * Created lazily by the synchronized getInstance, so concurrent first calls still produce one
	 * instance.
	 */
	private static OTRequestManager mInstance;

	/**
	 * Read when a Call is built, so a new token applies only to tasks queued afterwards.
	 */
	public String accessToken;
	/**
	 * Prepended to every request url that does not start with "http"; with the empty default,
	 * relative urls are sent as given.
	 */
	private String mApiPrefix = "";
	private int mTimeOut = 10000;
	/**
	 * Bound to the main looper, so finish and every callback it makes run on the main thread.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final HashMap<String, ArrayList<OTRequestObserver>> mObservers = new HashMap<String, ArrayList<OTRequestObserver>>();
	private final ArrayList<OTGlobalJsonHook> mHooks = new ArrayList<OTGlobalJsonHook>();
	/**
	 * Runs Calls one at a time, in the order addTask queued them; a daemon thread does not keep
	 * the process alive.
	 */
	private final ExecutorService mExecutor = Executors.newSingleThreadExecutor(new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread thread = new Thread(r, "OTRequestManager");
			thread.setDaemon(true);
			return thread;
		}
	});

	public static synchronized OTRequestManager getInstance() {
		if (mInstance == null) {
			mInstance = new OTRequestManager();
		}
		return mInstance;
	}

	public void initialize(String apiUrlPrefix, Context context) {
		// Read in the Call constructor, so it affects only tasks queued after this call.
		mApiPrefix = apiUrlPrefix;
	}

	/**
	 * Connect and read timeout of the requests queued from now on.
	 */
	public void setRequestTimeOut(int milliseconds) {
		// Also copied in the Call constructor; already queued calls keep their old timeout.
		mTimeOut = milliseconds;
	}

	/**
	 * Adds access_token to params when a token is set.
	 */
	public void appendPublicArgs(HashMap<String, String> params) {
		if (accessToken != null && accessToken.length() > 0) {
			params.put("access_token", accessToken);
		}
	}

	public void registerRequestObserver(OTRequestObserver observer, String dataCategory) {
		ArrayList<OTRequestObserver> list = mObservers.get(dataCategory);
		// A category's list is created on its first registration and is never removed, even when
		// it becomes empty.
		if (list == null) {
			list = new ArrayList<OTRequestObserver>();
			mObservers.put(dataCategory, list);
		}
		// A repeated registration for the same category is ignored, but one observer may sit in
		// several categories.
		if (!list.contains(observer)) {
			list.add(observer);
		}
	}

	public void unregisterRequestObserver(OTRequestObserver observer) {
		// Removes the observer from every category it was registered for.
		for (ArrayList<OTRequestObserver> list : mObservers.values()) {
			list.remove(observer);
		}
	}

	public void registerGlobalJsonHook(OTGlobalJsonHook hook) {
		mHooks.add(hook);
	}

	private List<OTRequestObserver> observersOf(String dataCategory) {
		ArrayList<OTRequestObserver> list = mObservers.get(dataCategory);
		// A copy, so an observer that registers or unregisters during its own callback does not
		// disturb the loop iterating the list.
		return list == null ? new ArrayList<OTRequestObserver>() : new ArrayList<OTRequestObserver>(list);
	}

	/**
	 * Asks the task's data class for its request and queues it; a null request is dropped.
	 */
	public void addTask(OTDataTask task) {
		OTBaseData data = OTDataManager.getInstance().getDataForCategory(task.dataCategory);
		// The data class builds the request; when it returns null, nothing is sent and no observer
		// hears of the task.
		OTDataRequest request = data.getDataRequestForTask(task);
		if (request == null) {
			return;
		}
		// The request keeps a task the data class set on it; only an unset one is filled in.
		if (request.task == null) {
			request.task = task;
		}
		mExecutor.execute(new Call(task, data, request));
		// When addTask runs on the main thread, this notice always precedes the result, because
		// finish is posted to that same thread.
		for (OTRequestObserver observer : observersOf(task.dataCategory)) {
			observer.taskAddedToRequestManager(task);
		}
	}

	private void finish(OTDataTask task, OTBaseData data, int status, String body, Exception failure) {
		// json-simple returns null for text it cannot parse; a bare string or number parses but is
		// not a Map or List, so json stays null and the reply counts as failed.
		Object parsed = body == null ? null : JSONValue.parse(body);
		OTJson json = parsed instanceof Map || parsed instanceof List ? OTJson.createJson(parsed) : null;
		// Example: status 200 with body {"data":{"errno":3,"msg":"x"}} gives errno 3, so the task
		// fails with code 3 and message "x".
		int errno = json == null ? 0 : json.getJsonForKey("data").getIntForKey("errno");
		if (status != 200 || json == null || errno > 0) {
			String message = json != null ? json.getJsonForKey("data").getStringForKey("msg")
					: failure != null ? failure.toString() : "HTTP " + status;
			// Code choice: a positive errno wins, then a non-200 status, else -1. A 404 with an
			// unparseable body gives 404 with "HTTP 404"; a connect exception leaves status -1 and
			// gives -1 with the exception text.
			OTError error = new OTError(errno > 0 ? errno : status > 0 && status != 200 ? status : -1, message);
			OTLog.i(this, "request failed " + task.dataCategory + ": " + error.getCode() + " " + message);
			data.onError(task, error, body, json);
			for (OTRequestObserver observer : observersOf(task.dataCategory)) {
				observer.requestFailedForTask(task, error);
			}
			return;
		}
		// Hooks see the reply on a copy of the list, before the data class processes it.
		for (OTGlobalJsonHook hook : new ArrayList<OTGlobalJsonHook>(mHooks)) {
			hook.globalJsonHook(json, task);
		}
		// When processJson returns false, there is no onSucceed, no cache write and no observer
		// callback, neither success nor failure.
		if (data.processJson(json, task)) {
			data.onSucceed(json, task);
			data.saveCacheForTask(task);
			for (OTRequestObserver observer : observersOf(task.dataCategory)) {
				observer.requestSuccessForTask(task);
			}
		}
	}

	/**
	 * Skips null values and form-encodes key and value as UTF-8, so {"a":"x y"} gives "a=x+y";
	 * pair order follows HashMap iteration.
	 */
	private static String encode(Map<String, String> params) throws IOException {
		StringBuilder builder = new StringBuilder();
		for (Map.Entry<String, String> entry : params.entrySet()) {
			if (entry.getValue() == null) {
				continue;
			}
			if (builder.length() > 0) {
				builder.append('&');
			}
			builder.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
					.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
		}
		return builder.toString();
	}

	/**
	 * Copies until end of stream in 8 KB chunks; neither stream is closed here.
	 */
	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) != -1) {
			out.write(buffer, 0, n);
		}
	}

	/**
	 * One queued request: sent on the background thread, then finished on the main thread.
	 */
	private class Call implements Runnable {
		private final OTDataTask mTask;
		private final OTBaseData mData;
		private final String mUrl;
		private final boolean mPost;
		private final HashMap<String, String> mParams;
		private final HashMap<String, Object> mFiles;
		private final int mTimeOutMs;

		/**
		 * The params and files are copied and the prefix, token and timeout are read now, so later
		 * changes to the request or the manager do not reach a queued call.
		 */
		Call(OTDataTask task, OTBaseData data, OTDataRequest request) {
			mTask = task;
			mData = data;
			mUrl = request.url != null && request.url.startsWith("http") ? request.url : mApiPrefix + request.url;
			mPost = request.httpMethod == HttpMethod.Post;
			// The HashMap copy constructor throws on null, so requestParams and imageParams must
			// be non-null.
			mParams = new HashMap<String, String>(request.requestParams);
			appendPublicArgs(mParams);
			mFiles = new HashMap<String, Object>(request.imageParams);
			mTimeOutMs = mTimeOut;
		}

		@Override
		public void run() {
			// Stays -1 when the call fails before a response code arrives; finish then reports
			// code -1.
			int status = -1;
			String body = null;
			Exception failure = null;
			HttpURLConnection connection = null;
			try {
				String query = encode(mParams);
				String url = mUrl;
				// For GET, the query joins any query already in the url: "a?x=1" with b=2 becomes
				// "a?x=1&b=2".
				if (!mPost && query.length() > 0) {
					url += (url.indexOf('?') < 0 ? "?" : "&") + query;
				}
				connection = (HttpURLConnection) new URL(url).openConnection();
				connection.setConnectTimeout(mTimeOutMs);
				connection.setReadTimeout(mTimeOutMs);
				if (mPost) {
					connection.setRequestMethod("POST");
					connection.setDoOutput(true);
					// Without files, the params go as a form-encoded body; with files, as
					// multipart. A GET sends no files.
					if (mFiles.isEmpty()) {
						connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
						OutputStream out = connection.getOutputStream();
						out.write(query.getBytes("UTF-8"));
						out.close();
					} else {
						writeMultipart(connection);
					}
				}
				status = connection.getResponseCode();
				// For status 400 and above, the error stream is read so a server error body can
				// still supply data.msg; a null stream leaves body null.
				InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
				if (in != null) {
					ByteArrayOutputStream bytes = new ByteArrayOutputStream();
					copy(in, bytes);
					in.close();
					body = bytes.toString("UTF-8");
				}
			} catch (Exception e) {
				// Any exception, timeouts included, is kept for finish; status may already be set
				// if reading the body failed.
				failure = e;
			} finally {
				if (connection != null) {
					connection.disconnect();
				}
			}
			final int fStatus = status;
			final String fBody = body;
			final Exception fFailure = failure;
			// The result crosses to the main thread here, so finish never runs on the executor
			// thread.
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					finish(mTask, mData, fStatus, fBody, fFailure);
				}
			});
		}

		/**
		 * String params as fields, each file value (File or InputStream) as a part named by its key.
		 */
		private void writeMultipart(HttpURLConnection connection) throws IOException {
			// A time-based suffix keeps the boundary unlikely to appear in the part contents.
			String boundary = "----OTRequestBoundary" + System.nanoTime();
			connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
			OutputStream out = connection.getOutputStream();
			for (Map.Entry<String, String> entry : mParams.entrySet()) {
				// String fields are written raw into their part; only null values are skipped.
				if (entry.getValue() != null) {
					out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + entry.getKey()
							+ "\"\r\n\r\n" + entry.getValue() + "\r\n").getBytes("UTF-8"));
				}
			}
			for (Map.Entry<String, Object> entry : mFiles.entrySet()) {
				Object value = entry.getValue();
				// A File keeps its own name; any other value is named by its key, so key "avatar"
				// gives "avatar.jpg". That value must be an InputStream, or the cast throws and
				// run reports the failure.
				String fileName = value instanceof File ? ((File) value).getName() : entry.getKey() + ".jpg";
				out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + entry.getKey()
						+ "\"; filename=\"" + fileName + "\"\r\nContent-Type: application/octet-stream\r\n\r\n")
						.getBytes("UTF-8"));
				InputStream in = value instanceof File ? new FileInputStream((File) value) : (InputStream) value;
				copy(in, out);
				// The stream is closed after copying, including an InputStream the caller
				// supplied.
				in.close();
				out.write("\r\n".getBytes("UTF-8"));
			}
			// The closing boundary with a trailing "--" ends the multipart body.
			out.write(("--" + boundary + "--\r\n").getBytes("UTF-8"));
			out.close();
		}
	}
}
