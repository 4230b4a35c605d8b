/*
 * Static helpers for toasts, connectivity checks and a single progress dialog; init must run
 * before showToast, which uses the stored application context.
 */
package com.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

public class Utils {
	private static Context context;
	private static ProgressDialog dialog;

	/** Keeps the application context for toasts. */
	public static void init(Context c) {
		context = c.getApplicationContext();
	}

	public static void showToast(String text) {
		Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
	}

	public static void showToast(int res) {
		Toast.makeText(context, res, Toast.LENGTH_SHORT).show();
	}

	public static boolean isNetworkAvailable(Context c) {
		NetworkInfo ni = ((ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE))
				.getActiveNetworkInfo();
		// No active network gives null, which counts as offline.
		return ni != null && ni.isConnected();
	}

	public static void showProgressDialog(Context c, String text) {
		// Dismissing first keeps at most one dialog tracked, so a later dismissProgressDialog
		// closes the newest one; the dialog is indeterminate and the user can't cancel it.
		dismissProgressDialog();
		dialog = ProgressDialog.show(c, null, text, true, false);
	}

	public static void dismissProgressDialog() {
		if (dialog != null)
			dialog.dismiss();
		dialog = null;
	}
}
