// Stand-in for the Sina Weibo / Tencent Weibo OAuth2 sign-in page: no network; its grant button hands back
// access_token "stub-<sname>-token" and uid/openid "10001" (the stand-in account in stubs/content.json).
package com.ellavel.weibo.oauth;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class OAuthDialog {
	public interface Listener {
		void onComplete(String token, String uid);
	}

	public static AlertDialog show(Context c, final String sname, final Listener l) {
		return new AlertDialog.Builder(c).setTitle(sname)
				.setPositiveButton("授权", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface d, int which) {
						l.onComplete("stub-" + sname + "-token", "10001");
					}
				}).setNegativeButton("取消", null).show();
	}
}
