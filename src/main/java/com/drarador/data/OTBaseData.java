package com.drarador.data;

import com.drarador.base.OTError;
import com.drarador.base.OTJson;
import com.drarador.utils.OTLog;

import org.json.simple.JSONValue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;

/**
 * One data category: builds the requests of its tasks and keeps their results per data id, in
 * memory and, when auto-cached, as JSON files under getBaseDir()/userId/category/dataId.
 */
public abstract class OTBaseData {
	private final HashMap<Long, OTJson> mStore = new HashMap<Long, OTJson>();

	/**
	 * Looked up by simple name, so the class must sit directly in the data model package.
	 */
	public static OTBaseData getInstance(Class<?> dataClass) {
		return OTDataManager.getInstance().getDataForCategory(dataClass.getSimpleName());
	}

	public abstract Class<?> getDataObjectClassForDataId(long dataId);

	public String getBaseDir() {
		return null;
	}

	/**
	 * Partition of the disk cache; null or empty means no disk cache.
	 */
	public String getUserId() {
		return null;
	}

	public boolean isAutoCache() {
		return false;
	}

	public boolean isAutoCacheForTask(OTDataTask task) {
		return true;
	}

	public boolean isUploadQueueTask(OTDataTask task) {
		return false;
	}

	/**
	 * A GET request carrying the task and a copy of its args.
	 */
	public OTDataRequest getDataRequestForTask(OTDataTask task) {
		OTDataRequest request = new OTDataRequest();
		request.task = task;
		request.httpMethod = HttpMethod.Get;
		// task.args must hold String keys and values, since requestParams only takes strings.
		request.requestParams.putAll(task.args);
		return request;
	}

	/**
	 * Takes in a successful reply; true means it was accepted.
	 */
	public boolean processJson(OTJson json, OTDataTask task) {
		return true;
	}

	public void onSucceed(OTJson json, OTDataTask task) {
	}

	/**
	 * content is the body text, rawData the parsed body or null.
	 */
	public void onError(OTDataTask task, OTError error, String content, OTJson rawData) {
	}

	public OTJson getListData(long dataId) {
		return getOTJsonObjectForDataId(dataId);
	}

	/**
	 * The live stored object of dataId, loaded from the disk cache or created empty on first use.
	 */
	public OTJson getOTJsonObjectForDataId(long dataId) {
		// The same instance is returned on every call, so callers change the stored data in place.
		OTJson json = mStore.get(dataId);
		if (json == null) {
			json = OTJson.createJson(loadCache(dataId));
			if (json.json == null) {
				try {
					// Used when there is no disk copy; a class without a public no-arg constructor
					// makes this throw.
					json.json = getDataObjectClassForDataId(dataId).newInstance();
				} catch (Exception e) {
					throw new IllegalStateException(e);
				}
			}
			mStore.put(dataId, json);
		}
		return json;
	}

	public void clearCacheForDataId(long dataId) {
		mStore.remove(dataId);
		File dir = getCacheDir();
		if (dir != null) {
			// Only the file is deleted; the in-memory copy is gone already, so the next read
			// builds a new object.
			new File(dir, String.valueOf(dataId)).delete();
		}
	}

	public void clearAllCache() {
		mStore.clear();
		File dir = getCacheDir();
		// listFiles is null when the directory does not exist.
		File[] files = dir == null ? null : dir.listFiles();
		if (files != null) {
			for (File file : files) {
				file.delete();
			}
		}
	}

	/**
	 * Writes the stored object of the task's data id to disk when the category caches it.
	 */
	void saveCacheForTask(OTDataTask task) {
		OTJson json = mStore.get(task.dataId);
		File dir = getCacheDir();
		// Nothing is written for data ids never loaded into mStore.
		if (json == null || dir == null || !isAutoCache() || !isAutoCacheForTask(task)) {
			return;
		}
		try {
			dir.mkdirs();
			Files.write(new File(dir, String.valueOf(task.dataId)).toPath(), json.toString().getBytes("UTF-8"));
		} catch (IOException e) {
			// Failures are logged, not thrown; the in-memory copy stays current.
			OTLog.i(this, "cache save failed: " + e);
		}
	}

	private Object loadCache(long dataId) {
		File dir = getCacheDir();
		File file = dir == null ? null : new File(dir, String.valueOf(dataId));
		// With auto-cache off, existing files are ignored.
		if (file == null || !isAutoCache() || !file.isFile()) {
			return null;
		}
		try {
			// A file with unparsable content is expected to come back as null, and the object is
			// then created empty.
			return JSONValue.parse(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
		} catch (IOException e) {
			OTLog.i(this, "cache load failed: " + e);
			return null;
		}
	}

	private File getCacheDir() {
		String userId = getUserId();
		if (getBaseDir() == null || userId == null || userId.length() == 0) {
			return null;
		}
		// For example base "/c", user "7" and data id 42 give /c/7/<class simple name>/42.
		return new File(getBaseDir() + "/" + userId + "/" + getClass().getSimpleName());
	}
}
