package com.ellavel.dao;

import android.database.DatabaseUtils;

import com.ellavel.entity.Data;
import com.ellavel.entity.ShareURL;
import com.ellavel.weibo.WeiboItemInfor;
import com.utils.cache.DBHelper;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/** Table reads and writes the screens share. */
public class DataSource {
	public static int delete(String table, String where, String[] args) {
		return DBHelper.getDBHelper().delete_fav(table, where, args);
	}

	public static long count(String table, String where, String... args) {
		return DatabaseUtils.queryNumEntries(DBHelper.getDBHelper().getReadableDatabase(), table, where, args);
	}

	/** Marks the item read (a readitem row keyed by its n_mark), once. */
	public static void insertRead(String n_mark) {
		DBHelper db = DBHelper.getDBHelper();
		if (db.select_Obj("readitem", ShareURL.class, "nid=?", n_mark) == null) {
			ShareURL s = new ShareURL();
			s.nid = n_mark;
			db.insertObject(s, "readitem");
		}
	}

	/** One page of the cached rows of cid. */
	public static Data getPicListDataByDB(String table, String cid, int page, int count, Class<?> c) {
		Data d = new Data();
		d.list = DBHelper.getDBHelper().select(table, c, "cid=?", page, count, cid);
		return d;
	}

	/** A page (0-based) of uid's Sina timeline: url + uid, then Sina's 1-based page and count. */
	public static Data weilist_FromNet(String url, String uid, int page, int count) throws Exception {
		JSONArray a = new JSONObject(JsonDao.getInfo(url + uid + "&page=" + (page + 1) + "&count=" + count))
				.getJSONArray("statuses");
		Data d = new Data();
		d.list = new ArrayList<WeiboItemInfor>();
		for (int i = 0; i < a.length(); i++)
			d.list.add(new WeiboItemInfor(a.getJSONObject(i)));
		return d;
	}
}
