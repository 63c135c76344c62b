// Stand-in for the WeChat SDK: the "send a message" request.
package com.tencent.mm.sdk.modelmsg;

import com.tencent.mm.sdk.modelbase.BaseReq;

/**
 * Sending a message to a chat or the timeline.
 */
public class SendMessageToWX {

	/** The request: a message and the scene it goes to. */
	public static class Req extends BaseReq {
		public WXMediaMessage message;
		public int scene;
	}
}
