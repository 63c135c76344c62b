/*
 * Implements every request observer callback with an empty body, so an instance registered with
 * the data layer ignores success, failure, modification and task-added events.
 */
package cn.tormero.android.portable.biz;

import com.drarador.data.OTDataTask;
import com.drarador.data.OTRequestObserver;

public class DataRequester implements OTRequestObserver {

	@Override
	public void requestSuccessForTask(OTDataTask dataTask) {

	}

	@Override
	public void requestFailedForTask(OTDataTask dataTask, Throwable error) {

	}

	@Override
	public void requestDataModifyForTask(OTDataTask dataTask) {

	}

	@Override
	public void taskAddedToRequestManager(OTDataTask dataTask) {

	}
}
