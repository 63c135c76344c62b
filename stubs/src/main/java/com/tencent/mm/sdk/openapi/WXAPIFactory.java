// Stand-in for the WeChat SDK: there is no sharing service here; requests are only kept for tests to read.
package com.tencent.mm.sdk.openapi;

import android.content.Context;

import com.tencent.mm.sdk.modelbase.BaseReq;

/**
 * Makes the API object: registering always succeeds, and a sent request is kept in lastReq.
 */
public class WXAPIFactory {
	/** The request last sent through any API object, or null. */
	public static BaseReq lastReq;

	public static IWXAPI createWXAPI(Context context, String appId) {
		return new IWXAPI() {
			@Override
			public boolean registerApp(String appId) {
				return true;
			}

			@Override
			public boolean sendReq(BaseReq req) {
				// Always succeeds in this stub; WeChat's SDK gives false when WeChat is not
				// installed.
				lastReq = req;
				return true;
			}
		};
	}
}
