package com.utils;

import java.io.File;

public class FileUtils {
	/** The app's cache folder with a trailing "/", set by ShareApplication. */
	public static String sdPath;

	/** A file name for a url: every character but letters, digits, '.', '-' becomes '_'. */
	public static String convertPathToName(String url) {
		return url.replaceAll("[^\\w.-]", "_");
	}

	public static boolean isFileExist(String relPath) {
		return new File(sdPath + relPath).exists();
	}
}
