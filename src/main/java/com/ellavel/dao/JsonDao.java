package com.ellavel.dao;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class JsonDao {
	/** The body of a GET of url (UTF-8); throws when it cannot be had. */
	public static String getInfo(String url) throws IOException {
		return read(open(url));
	}

	/** A connection to url with the app's time-outs. */
	public static HttpURLConnection open(String url) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setConnectTimeout(10000);
		c.setReadTimeout(15000);
		return c;
	}

	static String read(HttpURLConnection c) throws IOException {
		try {
			if (c.getResponseCode() != HttpURLConnection.HTTP_OK)
				throw new IOException("HTTP " + c.getResponseCode() + " " + c.getURL());
			InputStream in = c.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] b = new byte[8192];
			for (int n; (n = in.read(b)) > 0;)
				out.write(b, 0, n);
			return out.toString("UTF-8");
		} finally {
			c.disconnect();
		}
	}
}
