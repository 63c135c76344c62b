/*
 * Chat message model. It loads recent or older messages, merges each page into the cached list
 * according to the request type, and then marks which messages should show a time label.
 */
package cn.lannetor.master.datamodel;

import cn.lannetor.master.common.AppConstants;

import com.drarador.base.OTJson;
import com.drarador.data.HttpMethod;
import com.drarador.data.OTDataRequest;
import com.drarador.data.OTDataTask;

import java.util.ArrayList;
import java.util.HashMap;

public class ChatDetailData extends ListData {
	
	/**
	 * Gap, in ctime units, that must be exceeded before another message shows its time: 5 * 60 =
	 * 300.
	 */
	private static final int SECTION_TIME_INTERVAL = 5 * 60;
	/**
	 * Size of the most recently merged page; it is static, so every instance shares it.
	 */
	public static int mLastNum;
	
	@Override
	public OTDataRequest getDataRequestForTask(OTDataTask task) {
		OTDataRequest request = super.getDataRequestForTask(task);
		// History loads older messages; every other type loads recent messages.
		if (task.dataRequestType != AppConstants.CHAT_DATA_REQUEST_HISTORY) {
			request.url = "/classroom/chat/recent";
		}
		else {
			request.url = "/classroom/chat/history/";
		}
		request.httpMethod = HttpMethod.Get;
		request.requestParams.putAll(task.args);
		return request;
	}
	
	@SuppressWarnings("unchecked")
	@Override
	protected void mergeData(OTJson prevJson, OTJson newJson, OTDataTask task) {
		ArrayList<HashMap> list = (ArrayList<HashMap>)prevJson.getJsonForKey("list").json;
		OTJson listOTJson = getListFromJsonData(newJson);
		mLastNum = listOTJson.count();
		// A refresh drops the cached messages before the new page is added.
		if (task.dataRequestType == AppConstants.CHAT_DATA_REQUEST_REFRESH) {
			list.clear();
		}
		// 历史消息插入到列表头部
		if (task.dataRequestType == AppConstants.CHAT_DATA_REQUEST_HISTORY) {
			list.addAll(0, (ArrayList<HashMap>)listOTJson.json);
		}
		else {
			// Non-history pages are appended at the end of the list.
			list.addAll((ArrayList<HashMap>)listOTJson.json);
		}
		// Time flags are recomputed over the whole list after every merge, since a head insert
		// changes which message comes first.
		formatListTime(prevJson.getJsonForKey("list"));
	}

	// 相隔超过时间间隔的消息才显示时间
	private void formatListTime(OTJson listJson) {
		int count = listJson.count();
		if (count == 1) {
			listJson.getJsonForIndex(0).putForKey("b_showtime", 1);
		}
		// lastTime tracks the last message that showed its time, not the previous message. For
		// ctime 1000, 1200, 1301 and 1350 the flags come out 1, 0, 1, 0: gaps of 200 and then 49
		// (after 1301) stay within 300, while 301 exceeds it.
		long lastTime = -1;
		for (int i = 0; i < count; i++) {
			OTJson json = listJson.getJsonForIndex(i);
			long curTime = json.getLongForKey("ctime");
			if (i == 0) {
				json.putForKey("b_showtime", 1);
			}
			if (lastTime < 0) {
				lastTime = curTime;
			}
			else {
				// The test is strictly greater, so a gap of exactly 300 hides the time.
				if (curTime - lastTime > SECTION_TIME_INTERVAL) {
					json.putForKey("b_showtime", 1);
					lastTime = curTime;
				}
				else {
					json.putForKey("b_showtime", 0);
				}
			}
		}
	}

}
