package com.ellavel.ad;

import android.app.Activity;
import android.view.View;
import android.widget.ListAdapter;

/**
 * Stand-in for the ad service client. The ad service is not part of this
 * project: no ad is ever fetched or shown, and the views handed in stay as
 * they are.
 */
public class ClientShowAd {
	/** Host that ad images would be loaded from. */
	public static String ad_main = "http://ad.example";

	public void showAdPOP_UP(Activity activity, int type, String keyword) {
	}

	public void showAdFIXED_Out(Activity activity, int type, View container, String keyword) {
	}

	public void showAdFIXED(Activity activity, int type, ListAdapter adapter, String keyword) {
	}
}
