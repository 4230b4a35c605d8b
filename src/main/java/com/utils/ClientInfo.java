package com.utils;
public class ClientInfo {
	public static String getinfo(String url, java.util.List<org.apache.http.NameValuePair> p) throws Exception { throw new Exception(); }
	public static void sendClient_UserInfo(String pid, android.content.Context c) {}
}
