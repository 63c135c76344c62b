/*
 * Base for paged lists: each store keeps a map whose list entry gathers items across pages and
 * whose has_more entry says whether to ask for more. processJson first lets KBaseData merge any
 * map-shaped data. It then appends the new items, or replaces them for request type 0, and finally
 * recomputes has_more.
 */
package cn.lannetor.master.datamodel;

import com.drarador.base.OTJson;
import com.drarador.data.OTDataTask;

import java.util.ArrayList;
import java.util.HashMap;

public class ListData extends KBaseData {
	@Override
	public boolean processJson(OTJson json, OTDataTask task) {
		// When data is a bare list the superclass merge fails and is only logged, so the list
		// handling below does the real work.
		super.processJson(json, task);

		OTJson localData = getData(task.dataId);
		HashMap<String, Object> oldRawData = (HashMap<String, Object>) localData.json;
		mergeData(localData, json, task);
		// has_more is computed after the merge, so a total can be compared with the items now
		// held.
		oldRawData.put("has_more", hasMore(json, localData, task));
		return true;
	}

	protected void mergeData(OTJson oldData, OTJson newData, OTDataTask task) {
		ArrayList<?> listPrev = (ArrayList<?>) (oldData.getJsonForKey("list").json);
		OTJson listNew = getListFromJsonData(newData);
		if (task.dataRequestType == 0) {
			listPrev.clear();
		}
		listPrev.addAll((ArrayList) listNew.json);
	}

	/**
	 * Accepts data as the list itself or as a map whose own data entry holds the list.
	 */
	protected OTJson getListFromJsonData(OTJson newData) {
		Object listNew;
		OTJson data = newData.getJsonForKey("data");
		if (data.json instanceof ArrayList) {
			listNew = data.json;
		} else {
			listNew = ((data.getJsonForKey("data").json));
		}
		return OTJson.createJson(listNew);
	}

	protected boolean hasMore(OTJson json, OTJson localData, OTDataTask task) {
		// check has more
		boolean hasMore;
		OTJson dataJson = json.getJsonForKey("data");
		if (dataJson.haveBoolValueForKey("has_more")) {
			hasMore = dataJson.getBoolForKey("has_more");
		} else {
			// Without a has_more flag, a total of 45 against 20 held items gives true, and 45
			// against 45 gives false.
			hasMore = dataJson.getIntForKey("total") > localData.getJsonForKey("list").count();
		}
		return hasMore;
	}

	@Override
	public boolean isAutoCacheForTask(OTDataTask task) {
		return false;
	}

	public OTJson getData(long dataId) {
		OTJson oldData = getOTJsonObjectForDataId(dataId);
		// A stored value that is not a map is discarded, both in memory and in the cache, and
		// replaced with an empty map.
		if (!(oldData.json instanceof HashMap)) {
			clearCacheForDataId(dataId);
			oldData.json = new HashMap<String, Object>();
		}
		HashMap<String, Object> oldRawData = (HashMap<String, Object>) oldData.json;

		if (!oldRawData.containsKey("list")) {
			oldRawData.put("list", new ArrayList<Object>());
		}
		return oldData;
	}

	@Override
	public OTJson getListData(long dataId) {
		OTJson oldData = getOTJsonObjectForDataId(dataId);
		if (!(oldData.json instanceof HashMap)) {
			clearCacheForDataId(dataId);
			oldData.json = new HashMap<String, Object>();
		}
		HashMap<String, Object> oldRawData = (HashMap<String, Object>) oldData.json;

		if (!oldRawData.containsKey("list")) {
			oldRawData.put("list", new ArrayList<Object>());
		}
		return oldData;
	}

}
