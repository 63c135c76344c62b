/*
 * Fetches a page of notices, with the task's args as parameters and ListData merging the pages.
 */
package cn.lannetor.master.datamodel;

import cn.lannetor.master.fragment.NoticeFragment;

import com.drarador.data.OTDataRequest;
import com.drarador.data.OTDataTask;

public class NoticeData extends ListData {

	@Override
	public OTDataRequest getDataRequestForTask(OTDataTask task) {
		OTDataRequest request = super.getDataRequestForTask(task);
		// The task's userInfo must hold a type entry; classNotice selects the classroom list and
		// any other value selects the school list.
		if (task.userInfo.get("type").equals(NoticeFragment.NoticeState.classNotice)) {
			request.url = "/classroom/notice/list/";
		} else {
			request.url = "/school/notice/list/";
		}
		request.requestParams.putAll(task.args);
		return request;
	}
}
