// Stand-in for the WeChat Open SDK's WXWebpageObject (a shared web page).
package com.tencent.mm.sdk.openapi;

public class WXWebpageObject {
	public String webpageUrl;
}
