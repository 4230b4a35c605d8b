/*
 * Loads a book's grouped table of contents from the local database and converts items between the
 * app's list types. listBooksByDB reads the group rows, then the child rows for each group, and
 * sorts both by section. The two Data-based parseTo methods copy the shared fields into the other
 * type and keep the source Data in obj. getXmlPicDataByNet reads cached picture rows and fetches
 * JSON only when none are found. Every query puts its values in quoted literals through sqlEscape.
 */
package com.ellavel.ecykr.dao;

import com.ellavel.dao.DataSource;
import com.ellavel.entity.Data;
import com.ellavel.entity.Listitem;
import com.ellavel.entity.PicItem;
import com.ellavel.entity.PicListItem;
import com.utils.cache.DBHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class MyDataSource extends DataSource {

	// 转义SQL字符串中的单引号
	private static String sqlEscape(String value) {
		return value == null ? null : value.replace("'", "''");
	}

	/**
	 * 从数据库读取书的章节分组及各组的小栏目
	 */
	public static Data listBooksByDB(String local, String book_id)
			throws Exception {
		// Returns null when no group matches. Otherwise list holds only the groups that have
		// children, and obj holds their child lists at the same indexes.
		final DBHelper db = DBHelper.getDBHelper();
		Data d = new Data();
		ArrayList<ArrayList<BookItems>> con = new ArrayList<ArrayList<BookItems>>();
		ArrayList<PicItem> picItems = new ArrayList<PicItem>();
		ArrayList<BookItems> al = db.select(
				"book_group", BookItems.class, "book_id='" + sqlEscape(book_id)
						+ "' and other='" + sqlEscape(local) + "'", 0, 1000);
		Collections.sort(al, new Comparator<BookItems>() {
			@Override
			public int compare(BookItems lhs, BookItems rhs) {
				// Every row needs a non-null section, because unboxing null here throws
				// NullPointerException.
				return lhs.section - rhs.section; // 升序排序
			}
		});
		ArrayList<BookItems> group = new ArrayList<BookItems>();
		if (al.size() == 0)
			return null;
		else {
			int len = al.size();
			for (int i = 0; i < len; i++) { // 遍历大栏目
				// 小栏目
				ArrayList<BookItems> items = db.select(
						"book_child", BookItems.class, "cid='"
								+ sqlEscape(al.get(i).nid) + "' and book_id='"
								+ sqlEscape(book_id) + "' and other='"
								+ sqlEscape(local) + "'", 0, 1000);
				Collections.sort(items, new Comparator<BookItems>() {
					@Override
					public int compare(BookItems lhs, BookItems rhs) {
						return lhs.section - rhs.section; // 升序排序
					}
				});
				if (items.size() != 0) {
					group.add(al.get(i));
					con.add(items);
					// For the comic part, each child also becomes a PicItem. Its other field joins
					// the part, book id, group nid, child nid and comment count, for example
					// manhua_B1_g2_c5_7.
					if (local.equals(MyFinalVariable.PART_MANHUA)) {
						int j = 0;
						while (j < items.size()) {
							BookItems bi = items.get(j);
							PicItem p1 = new PicItem();
							p1.c_id = bi.c_id;
							p1.nid = bi.nid;
							p1.title = bi.title;
							p1.icon = bi.icon;
							p1.cid = local;
							p1.n_mark = local + bi.nid;
							p1.other = local + "_" + book_id + "_"
									+ al.get(i).nid + "_" + bi.nid + "_"
									+ bi.comment_totals;
							picItems.add(p1);
							j++;
						}
					}
				}
			}
			d.list = group;
			d.obj = con;
			// obj1 is set only for the comic part, so for other parts it stays at its default.
			if (local.equals(MyFinalVariable.PART_MANHUA))
				d.obj1 = picItems;
			return d;
		}
	}

	// 将漫画从listitem转为picitem
	public static Data parseToPicitem(Data d) {
		// The cast is unchecked, so d.list must hold Listitem_xs objects or the loop throws
		// ClassCastException.
		List<Listitem_xs> items = (List<Listitem_xs>) d.list;
		List<PicItem> list_pic = new ArrayList<PicItem>();
		for (Listitem_xs obj : items) {
			PicItem o = new PicItem();
			o.nid = obj.nid;
			o.title = obj.title;
			o.icon = obj.icon;
			o.n_mark = obj.n_mark;
			o.des = obj.des;
			o.cid = obj.cid;
			o.other = obj.other;
			list_pic.add(o);
		}
		Data d1 = new Data();
		d1.list = list_pic;
		// Keeping the source Data in obj lets callers get back to the original list after
		// converting.
		d1.obj = d;
		return d1;
	}

	/**
	 * Works the other way from parseToPicitem: it copies the same fields except other and also
	 * keeps the source Data in obj.
	 */
	public static Data parseToListitem(Data d) {
		List<PicItem> items = (List<PicItem>) d.list;
		List<Listitem_xs> list_pic = new ArrayList<Listitem_xs>();
		for (PicItem obj : items) {
			Listitem_xs o = new Listitem_xs();
			o.nid = obj.nid;
			o.title = obj.title;
			o.icon = obj.icon;
			o.n_mark = obj.n_mark;
			o.des = obj.des;
			o.cid = obj.cid;
			list_pic.add(o);
		}
		Data d1 = new Data();
		d1.list = list_pic;
		d1.obj = d;
		return d1;
	}

	// 将bookitem列表转化为listview显示的list
	/**
	 * 
	 * @param bookitems
	 * @param book_id
	 *            书的id
	 */
	public static ArrayList<Listitem> parseToListitem(
			List<BookItems> bookitems, String book_id) {
		// Each row takes its comment count as text in other, and both n_mark and cid from the
		// item's other field. list_type joins the book id, parent cid and nid, for example
		// B1_g2_c5.
		ArrayList<Listitem> list = new ArrayList<Listitem>();
		for (BookItems bi : bookitems) {
			Listitem li = new Listitem();
			li.c_id = bi.c_id;
			li.nid = bi.nid;
			li.title = bi.title;
			li.des = bi.des;
			li.icon = bi.icon;
			li.other = String.valueOf(bi.comment_totals);
			li.n_mark = bi.other + "_" + bi.nid;
			li.cid = bi.other;
			li.list_type = book_id + "_" + bi.cid + "_" + bi.nid;
			list.add(li);
		}
		return list;
	}

	/**
	 * 先从数据库读取图片列表，没有时再从网络获取
	 * 
	 * @param local
	 *            url地址
	 * @param nid
	 */
	public static List getXmlPicDataByNet(String local, String nid, int page,
			int count) throws Exception {
		// Only an empty cache result triggers the network path. The URL offset is page times
		// count, so page 2 with count 10 asks for offset=20, while the database select receives
		// page unchanged.
		DBHelper db = DBHelper.getDBHelper();
		List al = db.select("listitempicitem",
				PicListItem.class, "nid='" + sqlEscape(nid) + "'", page, count);
		if (al.size() == 0) {
			String url = local + nid + "&offset=" + page * count + "&count="
					+ count;
			al = MyJsonDao.getJsonString_pic(url, nid);
		}
		return al;
	}

}
