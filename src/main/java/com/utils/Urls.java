package com.utils;

/** Server addresses; image and icon paths from the server are appended to main. */
public class Urls {
	public static final String main = "http://cms.example";
	public static final String draw_content_url = main + "/api_v2.php?action=picture&gid=";
	/** Article list of a part: + sa + "&offset=..&count=..". */
	public static final String list_url = main + "/api_v2.php?action=list&sa=";
	/** Home gallery: + "&offset=..&count=..". */
	public static final String home_url = main + "/api_v2.php?action=home";
}
