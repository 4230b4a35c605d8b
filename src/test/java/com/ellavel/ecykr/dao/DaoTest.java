/*
 * Calls MyJsonDao and MyDataSource directly against the content server and checks both what they
 * return and what they write into the DBHelper tables, read back through DataSource.count and
 * db.select. Covered are list pages with their head item, comic chapter trees from the net and
 * from the cache, home items, picture lists, the life web addresses kept in PerfHelper, and
 * FormatUtils' chapter numbering. setUp starts the server and takes the DBHelper that the checks
 * read.
 */
package com.ellavel.ecykr.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ellavel.dao.DataSource;
import com.ellavel.ecykr.TestSupport;
import com.ellavel.ecykr.utils.FormatUtils;
import com.ellavel.ecykr.utils.MyUrls;
import com.ellavel.entity.Data;
import com.ellavel.entity.Listitem;
import com.ellavel.entity.PicItem;
import com.ellavel.entity.PicListItem;
import com.utils.cache.DBHelper;
import com.utils.cache.PerfHelper;

import java.io.IOException;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The dao classes against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class DaoTest {
	/**
	 * Each request appends its action and parameters to this base.
	 */
	static final String API = "http://cms.example/api_v2.php?action=";
	DBHelper db;

	@Before
	public void setUp() {
		TestSupport.server();
		db = DBHelper.getDBHelper();
	}

	@Test
	public void listPageIsCachedAndAnEmptyReplyOrAServerErrorKeepsTheCache() throws Exception {
		// A stale row for the same cid is stored first; after the fetch select returns just the 5
		// new rows, so the fetch replaced the cid's cached rows rather than adding to them.
		Listitem stale = new Listitem();
		stale.cid = "toutiao";
		stale.nid = "old";
		db.insertObject(stale, "listitemarticle");
		Data d = MyJsonDao.getJsonString(API + "list&sa=toutiao&offset=0&count=5", "toutiao", true);
		Listitem head = (Listitem) d.obj;
		assertEquals("true", head.ishead);
		// n_mark is cid, underscore, nid: "toutiao_100" for the first article.
		assertEquals("toutiao_" + head.nid, head.n_mark);
		assertEquals(5, d.list.size());
		assertEquals("100", ((Listitem) d.list.get(0)).nid);
		assertEquals(1, DataSource.count("listitemhead", "cid=?", "toutiao"));
		List<Listitem> rows = db.select("listitemarticle", Listitem.class, "cid=?", 0, 20, "toutiao");
		assertEquals(5, rows.size());
		assertEquals("toutiao_100", rows.get(0).n_mark);

		// An offset past the end yields an empty list and leaves the 5 cached rows in place.
		d = MyJsonDao.getJsonString(API + "list&sa=toutiao&offset=100&count=5", "toutiao", true);
		assertEquals(0, d.list.size());
		assertEquals(5, DataSource.count("listitemarticle", "cid=?", "toutiao"));
		try {
			// An unknown action makes the server answer with an error, which surfaces as
			// IOException without touching the cache.
			MyJsonDao.getJsonString(API + "nosuch&sa=toutiao", "toutiao", true);
			fail("a server error must throw");
		} catch (IOException e) {
			assertEquals(5, DataSource.count("listitemarticle", "cid=?", "toutiao"));
		}
	}

	@Test
	public void comicChaptersFromTheNetMatchTheCachedOnes() throws Exception {
		Data net = MyJsonDao.listBooksByNet(MyUrls.cartoon_section_list_url, "manhua", "501");
		Data cached = MyDataSource.listBooksByDB("manhua", "501");
		// Both sources must give the same tree: list holds the chapter groups, obj one list of
		// chapters per group, obj1 the flat picture items.
		assertEquals(2, net.list.size());
		for (Data d : new Data[] { net, cached }) {
			List<BookItems> groups = d.list;
			List<List<BookItems>> chapters = (List<List<BookItems>>) d.obj;
			assertEquals("第一章：启程", groups.get(0).title);
			assertEquals("621", groups.get(0).nid);
			assertEquals("622", groups.get(1).nid);
			assertEquals("721", chapters.get(0).get(0).nid);
			assertEquals("722", chapters.get(0).get(1).nid);
			assertEquals("724", chapters.get(1).get(1).nid);
			List<PicItem> pics = (List<PicItem>) d.obj1;
			assertEquals(4, pics.size());
			// other starts with cid, book, group and chapter ids joined by underscores, while
			// n_mark joins cid and nid with no separator, as in "manhua724".
			assertTrue(pics.get(0).other, pics.get(0).other.startsWith("manhua_501_621_721_"));
			assertEquals("manhua724", pics.get(3).n_mark);
		}
	}

	@Test
	public void homeItemsAreCachedAndNoneGivesNull() throws Exception {
		Data d = MyJsonDao.getJsonHomeString(API + "home&offset=0&count=6", true);
		assertEquals(6, d.list.size());
		Listitem first = (Listitem) d.list.get(0);
		assertEquals(Integer.valueOf(0), first.sugfrom);
		assertEquals(6, DataSource.count("listitemhome", null));
		assertEquals(first.title, db.select("listitemhome", Listitem.class, null, 0, 1).get(0).title);
		// A page past the end gives null rather than an empty Data, and the 6 stored rows remain.
		assertNull(MyJsonDao.getJsonHomeString(API + "home&offset=100&count=6", true));
		assertEquals(6, DataSource.count("listitemhome", null));
	}

	@Test
	public void picturesComeFromTheServerThenFromTheCache() throws Exception {
		List<PicListItem> net = MyDataSource.getXmlPicDataByNet(MyUrls.draw_content_url, "201", 0, 100);
		assertEquals(3, net.size());
		assertEquals("201", net.get(0).nid);
		assertEquals(3, DataSource.count("listitempicitem", "nid=?", "201"));
		// The second call adds no rows: the count stays 3 and titles and icons match the first
		// result.
		List<PicListItem> cached = MyDataSource.getXmlPicDataByNet(MyUrls.draw_content_url, "201", 0, 100);
		assertEquals(3, DataSource.count("listitempicitem", "nid=?", "201"));
		assertEquals(net.get(2).title, cached.get(2).title);
		assertEquals(net.get(0).icon, cached.get(0).icon);
	}

	@Test
	public void lifeAddressesAreStored() throws Exception {
		// The two addresses are stored under the PerfHelper keys that the life web tabs load from.
		MyJsonDao.getSjzbUrl(API + "sjzb");
		assertEquals("http://cms.example/life/shuji.html", PerfHelper.getStringData("shenghuo_shuji_url"));
		assertEquals("http://cms.example/life/zhoubian.html", PerfHelper.getStringData("shenghuo_zhoubian_url"));
	}

	@Test
	public void chapterSectionAndComicNumbering() {
		// 12 gives the chapter form and 105 the section form; the comic form zero-pads to two
		// digits, so 5 gives "05".
		assertEquals("第一十二章：", FormatUtils.getString(12, FormatUtils.FORMAT_ZHANG));
		assertEquals("第一百零五节：", FormatUtils.getString(105, FormatUtils.FORMAT_JIE));
		assertEquals("05", FormatUtils.getString(5, FormatUtils.FORMAT_MANHUA_JIE));
	}
}
