// Stand-in for the old WeChat SDK's WXWebpageObject (the WeChat share service isn't rebuilt).
package com.tencent.mm.sdk.modelmsg;

public class WXWebpageObject {
	public String webpageUrl;
}
