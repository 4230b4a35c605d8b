/*
 * Subclasses the shared account-management adapter without changes, passing the activity and
 * handler to its constructor.
 */
package com.ellavel.ecykr.weibo;

import android.app.Activity;
import android.os.Handler;

public class WeiboGuanliAdapter extends com.ellavel.weibo.WeiboGuanliAdapter {

	public WeiboGuanliAdapter(Activity context, Handler hand) {
		super(context, hand);
	}
}
