// Stand-in for the WeChat Open SDK (libammsdk, com.tencent.mm.sdk.openapi), which no registry serves: only the members the app calls.
package com.tencent.mm.sdk.openapi;

public interface IWXAPI {
	boolean registerApp(String appId);

	boolean isWXAppInstalled();

	boolean sendReq(SendMessageToWX.Req req);
}
