/*
 * List model whose URL is set only for the class list id.
 */
package cn.lannetor.master.datamodel;

import cn.tormero.android.portable.biz.DataIDType;

import com.drarador.data.OTDataRequest;
import com.drarador.data.OTDataTask;

public class BaokuData extends ListData {

	@Override
	public OTDataRequest getDataRequestForTask(OTDataTask task) {
		OTDataRequest request = super.getDataRequestForTask(task);
		// Any other data id keeps whatever URL the base request carries; args are added in both
		// cases.
		if (task.dataId==DataIDType.ClassBaokuList.getValue()) {
			request.url="/classroom/appwall/list/";
		}
		request.requestParams.putAll(task.args);
		return request;
	}
}
