// Stand-in for the WeChat SDK: a shared web page.
package com.tencent.mm.sdk.modelmsg;

/**
 * A web page link.
 */
public class WXWebpageObject implements WXMediaMessage.IMediaObject {
	public String webpageUrl;

	public WXWebpageObject(String url) {
		webpageUrl = url;
	}
}
