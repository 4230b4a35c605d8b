/*
 * Holder for one comment's author name, formatted date and text, set once by the constructor and
 * read through getters.
 */
package com.ellavel.weibo;

/** One comment of a status. */
public class WeiboContent {
	private String uname, date, content;

	public WeiboContent(String uname, String date, String content) {
		this.uname = uname;
		this.date = date;
		this.content = content;
	}

	public String getUname() {
		return uname;
	}

	public String getDate() {
		return date;
	}

	public String getContent() {
		return content;
	}
}
