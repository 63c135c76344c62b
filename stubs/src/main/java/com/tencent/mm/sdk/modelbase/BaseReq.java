// Stand-in for the WeChat SDK: base of the requests sent to the sharing service.
package com.tencent.mm.sdk.modelbase;

/**
 * A request to the sharing service.
 */
public abstract class BaseReq {
	public String transaction;
}
