/*
 * Returns a layout inflater bound to the application instance rather than to an activity.
 */
package cn.lannetor.master.biz;

import android.view.LayoutInflater;

import cn.lannetor.master.base.MasterApplication;

public class InflaterHolder {

	public static LayoutInflater getInflater() {
		return LayoutInflater.from(MasterApplication.INSTANCE);
	}
}
