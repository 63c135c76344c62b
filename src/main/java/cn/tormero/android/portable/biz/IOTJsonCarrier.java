/*
 * Lets an object hold and hand back its OTJson data.
 */
package cn.tormero.android.portable.biz;

import com.drarador.base.OTJson;

public interface IOTJsonCarrier {

	public void setJson(OTJson json);

	public OTJson getJson();

}
