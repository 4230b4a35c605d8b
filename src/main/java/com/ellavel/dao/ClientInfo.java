/*
 * Posts URL-encoded forms over HttpURLConnection and reads the reply through JsonDao.
 * sendClient_UserInfo uses this to register the device and store the uid that the server returns
 * in preferences.
 */
package com.ellavel.dao;

import android.content.Context;
import android.os.Build;

import com.utils.cache.PerfHelper;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class ClientInfo {
	static final String register_url = "http://api.example/api_v2.php?action=register";

	/** The body of a form POST of params to url. */
	public static String getinfo(String url, List<NameValuePair> params) throws IOException {
		// Builds name=value pairs joined by '&', with each side URL-encoded as UTF-8. A null value
		// is sent as empty, so pid 7 with a null model gives pid=7&model=.
		StringBuilder sb = new StringBuilder();
		for (NameValuePair p : params) {
			if (sb.length() > 0)
				sb.append('&');
			sb.append(URLEncoder.encode(p.getName(), "UTF-8")).append('=')
					.append(URLEncoder.encode(p.getValue() == null ? "" : p.getValue(), "UTF-8"));
		}
		HttpURLConnection c = JsonDao.open(url);
		// Turning on output makes the connection send a POST. JsonDao.read then throws on any
		// status other than 200 and always disconnects.
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
		OutputStream out = c.getOutputStream();
		out.write(sb.toString().getBytes("UTF-8"));
		out.close();
		return JsonDao.read(c);
	}

	/** Registers the device and keeps its uid under "set_user". */
	public static void sendClient_UserInfo(String pid, Context context) throws Exception {
		List<NameValuePair> p = new ArrayList<NameValuePair>();
		p.add(new BasicNameValuePair("pid", pid));
		p.add(new BasicNameValuePair("model", Build.MODEL));
		p.add(new BasicNameValuePair("os", Build.VERSION.RELEASE));
		// Throws unless the reply is a JSON object with a uid, so on any failure nothing is stored
		// under set_user.
		String uid = new JSONObject(getinfo(register_url, p)).getString("uid");
		PerfHelper.getPreferences(context);
		PerfHelper.setInfo("set_user", uid);
	}
}
