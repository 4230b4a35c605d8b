package com.ellavel.ecykr.weibo;

import android.app.Activity;
import android.os.Handler;

import com.ellavel.weibo.WeiboGaunliAdapter;

/**
 * Adds no behaviour. The constructor hands context and handler to the base adapter.
 */
public class WeiboGuanliAdapter extends WeiboGaunliAdapter {

	public WeiboGuanliAdapter(Activity context, Handler hand) {
		super(context, hand);
	}
}
