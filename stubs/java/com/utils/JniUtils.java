package com.utils;

/**
 * Stand-in for the native key library. The real key is hidden in a native
 * library that is not part of this project; this stand-in has no key and
 * returns an empty one.
 */
public class JniUtils {
	public static String getkey() {
		return "";
	}
}
