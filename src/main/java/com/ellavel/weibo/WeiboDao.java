/*
 * Network calls for the weibo screens. weibo_get_shortid starts its own thread and answers through
 * a Handler. getUser, send and comments read the network on the calling thread, and the callers
 * shown run them on worker threads. The account kind picks the service: "qq" goes to the QQ base
 * address and any other kind to the Sina one. QQ replies pass through qq, which turns a ret other
 * than 0 into an exception carrying msg.
 */
package com.ellavel.weibo;

import android.os.Handler;

import com.ellavel.dao.ClientInfo;
import com.ellavel.dao.JsonDao;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

/** Short links and the Sina / Tencent Weibo API calls. */
public class WeiboDao {
	static final String SINA = "https://api.weibo.com/2/", QQ = "https://open.t.qq.com/api/";

	/** Sends h 10014 with the article's short link, or 10002. */
	public static void weibo_get_shortid(final String nid, final Handler h) {
		new Thread() {
			public void run() {
				try {
					String url = new JSONObject(JsonDao.getInfo("http://api.example/api_v2.php?action=shorturl&id=" + nid)).getString("url");
					h.obtainMessage(10014, url).sendToTarget();
				} catch (Exception e) {
					h.sendEmptyMessage(10002);
				}
			}
		}.start();
	}

	/** The account a sign-in granted: its name is fetched with the token. */
	static WeiboUserInfor getUser(String sname, String token, String uid) throws Exception {
		WeiboUserInfor u = new WeiboUserInfor();
		u.sname = sname;
		u.token = token;
		u.userid = uid;
		// The QQ reply nests the name at data.nick, while the Sina reply has screen_name at the
		// top level.
		if ("qq".equals(sname)) {
			u.username = qq(JsonDao.getInfo(QQ + "user/info?format=json&access_token=" + token + "&openid=" + uid))
					.getJSONObject("data").getString("nick");
		} else {
			u.username = new JSONObject(JsonDao.getInfo(SINA + "users/show.json?access_token=" + token + "&uid=" + uid))
					.getString("screen_name");
		}
		return u;
	}

	/** Posts a status with the bound account, with the picture at address pic when there is one; throws when the service refuses it. */
	static void send(WeiboUserInfor u, String text, String pic) throws Exception {
		List<NameValuePair> p = new ArrayList<NameValuePair>();
		p.add(new BasicNameValuePair("access_token", u.token));
		if ("qq".equals(u.sname)) {
			p.add(new BasicNameValuePair("openid", u.userid));
			p.add(new BasicNameValuePair("content", text));
			p.add(new BasicNameValuePair("format", "json"));
			if (pic != null)
				p.add(new BasicNameValuePair("pic_url", pic));
			// Without a picture the status goes to t/add; with one it goes to t/add_pic_url with
			// pic_url set.
			qq(ClientInfo.getinfo(QQ + (pic == null ? "t/add" : "t/add_pic_url"), p));
		} else {
			p.add(new BasicNameValuePair("status", text));
			if (pic != null)
				p.add(new BasicNameValuePair("url", pic));
			// Requiring "id" makes a reply without one throw, which the caller treats as a
			// refusal.
			new JSONObject(ClientInfo.getinfo(SINA + (pic == null ? "statuses/update.json" : "statuses/upload_url_text.json"), p)).getString("id");
		}
	}

	private static JSONObject qq(String body) throws Exception {
		JSONObject o = new JSONObject(body);
		// A missing ret counts as -1 and so as an error. {"ret":0} passes, while
		// {"ret":3,"msg":"x"} throws "x".
		if (o.optInt("ret", -1) != 0) {
			throw new Exception(o.optString("msg"));
		}
		return o;
	}

	/** The first comments of a Sina status. */
	static List<WeiboContent> comments(String id) throws Exception {
		// Only the first page is read, at most 50 comments.
		JSONArray a = new JSONObject(JsonDao.getInfo(SINA + "comments/show.json?source=YOUR_APP_KEY&id=" + id + "&page=1&count=50"))
				.getJSONArray("comments");
		// A new formatter is made on each call, so calls on different threads never share one.
		// Each created_at is parsed by WeiboItemInfor.date and rewritten as "yyyy-MM-dd HH:mm".
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		List<WeiboContent> l = new ArrayList<WeiboContent>();
		for (int i = 0; i < a.length(); i++) {
			JSONObject c = a.getJSONObject(i);
			l.add(new WeiboContent(c.getJSONObject("user").getString("screen_name"),
					f.format(WeiboItemInfor.date(c.getString("created_at"))), c.getString("text")));
		}
		return l;
	}
}
