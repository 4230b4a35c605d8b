/*
 * SQLite store driven by reflection. onCreate builds every table from the SCHEMA pairs,
 * insertObject writes an entity's public fields as columns, and select fills new instances from
 * the matching columns. init must be called before getDBHelper, which otherwise returns null.
 * select_one, deleteall and initparts are shortcuts over these for accounts, cache clearing and
 * the first-run list of parts.
 */
package com.utils.cache;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.ellavel.R;
import com.ellavel.entity.part;
import com.ellavel.weibo.WeiboUserInfor;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

/**
 * The app's one database. Each table's columns are the public fields of the entity it stores,
 * plus c_id INTEGER PRIMARY KEY AUTOINCREMENT.
 */
public class DBHelper extends SQLiteOpenHelper {
	/**
	 * Entries come in pairs: a space-separated list of table names, then the entity class whose
	 * fields give their columns, so several tables can share one layout.
	 */
	private static final String[] SCHEMA = {
			"listitemhead listitemarticle listitemhome listitemfa", "com.ellavel.entity.Listitem",
			"book_list book_head book_list_fav", "com.ellavel.ecykr.dao.Listitem_xs",
			"book_group book_child", "com.ellavel.ecykr.dao.BookItems",
			"listitempic listitempicfa", "com.ellavel.entity.PicItem",
			"listitempicitem", "com.ellavel.entity.PicListItem",
			"readitem", "com.ellavel.entity.ShareURL",
			"article_mark", "com.ellavel.ecykr.dao.ArticleMark",
			"book_mark", "com.ellavel.ecykr.dao.Book_mark",
			"part_list", "com.ellavel.entity.part",
			"push", "com.ellavel.push.pushinfo",
			"weibouser", "com.ellavel.weibo.WeiboUserInfor" };
	/** Server content copies, emptied by "clear cache". */
	private static final String[] CACHE = { "listitemhead", "listitemarticle", "listitemhome",
			"book_list", "book_head", "book_group", "book_child", "listitempic", "listitempicitem" };
	private static DBHelper helper;
	private final Context context;

	private DBHelper(Context c) {
		super(c, "ecykr.db", null, 1);
		context = c;
	}

	public static void init(Context c) {
		helper = new DBHelper(c.getApplicationContext());
	}

	public static DBHelper getDBHelper() {
		return helper;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Steps by two over the pairs; for i = 2 the tables book_list, book_head and book_list_fav
		// all get the columns of Listitem_xs.
		for (int i = 0; i < SCHEMA.length; i += 2) {
			StringBuilder cols = new StringBuilder("c_id INTEGER PRIMARY KEY AUTOINCREMENT");
			try {
				// String fields become TEXT and all other types INTEGER, so entities are meant to
				// hold only strings, numbers and booleans.
				for (Field f : fields(Class.forName(SCHEMA[i + 1])))
					cols.append(',').append(f.getName()).append(
							f.getType() == String.class ? " TEXT" : " INTEGER");
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
			for (String t : SCHEMA[i].split(" "))
				db.execSQL("CREATE TABLE " + t + " (" + cols + ")");
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/** Public instance fields except c_id, which is the key. */
	private static List<Field> fields(Class<?> c) {
		List<Field> l = new ArrayList<Field>();
		// getFields also returns inherited public fields, so a subclass's columns include its
		// parent's.
		for (Field f : c.getFields())
			if (!Modifier.isStatic(f.getModifiers()) && !f.getName().equals("c_id"))
				l.add(f);
		return l;
	}

	/** Rows of table matching where (null: all), page*count rows skipped, at most count. */
	public <T> ArrayList<T> select(String table, Class<T> c, String where, int page, int count,
			String... args) {
		ArrayList<T> l = new ArrayList<T>();
		// Rows come in c_id order, i.e. insertion order, and the limit is "offset,count": page 2
		// with count 10 gives "20,10", which is rows 21 to 30. An empty args array is passed as
		// null so that a where clause without placeholders works.
		Cursor cur = getReadableDatabase().query(table, null, where, args.length == 0 ? null : args,
				null, null, "c_id", page * count + "," + count);
		try {
			while (cur.moveToNext()) {
				T o = c.newInstance();
				for (Field f : c.getFields()) {
					int i = cur.getColumnIndex(f.getName());
					// Columns the table lacks, NULL values and static fields are skipped, so those
					// fields keep the value newInstance gave them.
					if (i < 0 || cur.isNull(i) || Modifier.isStatic(f.getModifiers()))
						continue;
					Class<?> t = f.getType();
					// Field types other than String, long and boolean, such as Integer, are read
					// as an int.
					if (t == String.class)
						f.set(o, cur.getString(i));
					else if (t == Long.class || t == long.class)
						f.set(o, cur.getLong(i));
					else if (t == Boolean.class || t == boolean.class)
						f.set(o, cur.getInt(i) != 0);
					else
						f.set(o, cur.getInt(i));
				}
				l.add(o);
			}
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		} finally {
			cur.close();
		}
		return l;
	}

	public <T> List<T> select_col(String table, Class<T> c, String where, int page, int count) {
		return select(table, c, where, page, count);
	}

	/** First matching row, or null. */
	public <T> T select_Obj(String table, Class<T> c, String where, String... args) {
		ArrayList<T> l = select(table, c, where, 0, 1, args);
		return l.isEmpty() ? null : l.get(0);
	}

	public <T> T select_Obj_1(String table, Class<T> c, String where) {
		return select_Obj(table, c, where);
	}

	/** The account bound for sname ("sina", "qq"); an unbound one has userid null. */
	public WeiboUserInfor select_one(String sname) {
		WeiboUserInfor u = select_Obj("weibouser", WeiboUserInfor.class, "sname=?", sname);
		if (u == null) {
			u = new WeiboUserInfor();
			u.sname = sname;
		}
		return u;
	}

	public void insert(List<?> list, String table, Class<?> c) {
		SQLiteDatabase db = getWritableDatabase();
		// The whole list goes in one transaction: if any insertOrThrow fails, endTransaction runs
		// without success and every row of the list is rolled back.
		db.beginTransaction();
		try {
			for (Object o : list)
				insertObject(o, table);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/** Stores o as a new row (a fresh c_id). */
	public void insertObject(Object o, String table) {
		ContentValues cv = new ContentValues();
		try {
			for (Field f : fields(o.getClass())) {
				Object v = f.get(o);
				// Booleans go in as booleans, any Number as a long, null as SQL NULL and anything
				// else as its toString.
				if (v == null)
					cv.putNull(f.getName());
				else if (v instanceof Boolean)
					cv.put(f.getName(), (Boolean) v);
				else if (v instanceof Number)
					cv.put(f.getName(), ((Number) v).longValue());
				else
					cv.put(f.getName(), v.toString());
			}
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
		// c_id is never put, so SQLite assigns the next autoincrement key; insertOrThrow throws on
		// a constraint or SQL error rather than returning -1.
		getWritableDatabase().insertOrThrow(table, null, cv);
	}

	public int delete_fav(String table, String where, String[] args) {
		return getWritableDatabase().delete(table, where, args);
	}

	/** Clear cache: the server content copies go; favourites, marks, parts, accounts stay. */
	public void deleteall() {
		// Only the CACHE tables are emptied; all other SCHEMA tables keep their rows.
		for (String t : CACHE)
			delete_fav(t, null, null);
	}

	/** Fills part_list from the bundled R.array.parts ("type|sa|name") when it is empty. */
	public void initparts() {
		// Any existing row means the parts were loaded already, so a second call adds no
		// duplicates.
		if (!select("part_list", part.class, null, 0, 1).isEmpty())
			return;
		List<part> l = new ArrayList<part>();
		for (String s : context.getResources().getStringArray(R.array.parts)) {
			// The pipe is escaped because split takes a regex; each entry needs three parts, or
			// a[2] throws.
			String[] a = s.split("\\|");
			part p = new part();
			p.part_type = a[0];
			p.part_sa = a[1];
			p.part_name = a[2];
			l.add(p);
		}
		insert(l, "part_list", part.class);
	}
}
