/*
 * getPreferences must run before any read or write, because every method uses the shared
 * preferences it stores.
 */
package com.utils.cache;

import android.content.Context;
import android.content.SharedPreferences;

/** The app's settings; bound once by getPreferences, then read and written statically. */
public class PerfHelper {
	public static final String phone_w = "phone_w";
	public static final String phone_h = "phone_h";
	private static SharedPreferences sp;

	public static void getPreferences(Context c) {
		sp = c.getApplicationContext().getSharedPreferences("ecykr", Context.MODE_PRIVATE);
	}

	/**
	 * Absent keys read as "", 0 or false.
	 */
	public static String getStringData(String key) {
		return sp.getString(key, "");
	}

	public static int getIntData(String key) {
		return sp.getInt(key, 0);
	}

	public static boolean getBooleanData(String key) {
		return sp.getBoolean(key, false);
	}

	public static void setInfo(String key, String value) {
		// commit writes synchronously, so the value is stored by the time setInfo returns.
		sp.edit().putString(key, value).commit();
	}

	public static void setInfo(String key, boolean value) {
		sp.edit().putBoolean(key, value).commit();
	}

	public static void setInfo(String key, int value) {
		sp.edit().putInt(key, value).commit();
	}
}
