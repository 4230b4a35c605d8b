/*
 * Turns one status object of a JSON timeline answer into a serializable bean. The constructor
 * copies the fields it needs and takes the author's screen name and picture from the nested user
 * object. It builds the quoted status recursively from retweeted_status, so the nesting depth
 * follows the JSON. Counts stay strings and default to "0" when absent; other absent fields become
 * empty strings.
 */
package com.ellavel.weibo;

import org.json.JSONObject;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** One Sina status as user_timeline.json gives it. */
public class WeiboItemInfor implements Serializable {
	private String id, text, source, cCount, rCount, thumbnail_pic, bmiddle_pic, name, profile_image_url;
	private Date created_at;
	private WeiboItemInfor retweeted;

	public WeiboItemInfor(JSONObject o) throws Exception {
		// Uses "idstr" when present, otherwise the "id" value as a string; with neither, optString
		// gives an empty string.
		id = o.optString("idstr", o.optString("id"));
		text = o.optString("text");
		// A missing created_at becomes "", which parse rejects, so this status fails to build, and
		// so does any status that quotes it.
		created_at = date(o.optString("created_at"));
		source = o.optString("source");
		cCount = o.optString("comments_count", "0");
		rCount = o.optString("reposts_count", "0");
		thumbnail_pic = o.optString("thumbnail_pic");
		bmiddle_pic = o.optString("bmiddle_pic");
		JSONObject u = o.optJSONObject("user");
		if (u != null) {
			name = u.optString("screen_name");
			profile_image_url = u.optString("profile_image_url");
		}
		JSONObject r = o.optJSONObject("retweeted_status");
		if (r != null) {
			retweeted = new WeiboItemInfor(r);
		}
	}

	/** Sina's created_at, e.g. "Wed Dec 16 10:00:00 +0800 2026". */
	static Date date(String s) throws Exception {
		// A new formatter is made on each call because SimpleDateFormat keeps state; Locale.US
		// lets the English day and month names parse whatever the device language.
		return new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.US).parse(s);
	}

	public String getId() {
		return id;
	}

	public String getText() {
		return text;
	}

	public Date getCreated_at() {
		return created_at;
	}

	public String getSource() {
		return source;
	}

	public String getcCount() {
		return cCount;
	}

	public String getrCount() {
		return rCount;
	}

	public String getThumbnail_pic() {
		return thumbnail_pic;
	}

	public String getBmiddle_pic() {
		return bmiddle_pic;
	}

	public String getName() {
		return name;
	}

	public String getProfile_image_url() {
		return profile_image_url;
	}

	public WeiboItemInfor getRetweeted() {
		return retweeted;
	}
}
