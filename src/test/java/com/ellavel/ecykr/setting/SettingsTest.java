/*
 * Opens FavoritesActivity, SettingActivity and the TextSize, FeedBack and Version screens under
 * Robolectric, with rows seeded into DBHelper tables, and checks what they show, which screens
 * they start and what they store. Favourites are read through the fragment in a.frag once its
 * adapter holds rows, and dialogs are answered by clicking a button of the latest AlertDialog.
 * setUp starts the content server, which FeedBack posts to.
 */
package com.ellavel.ecykr.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ellavel.ecykr.R;
import com.ellavel.ecykr.TestSupport;
import com.ellavel.ecykr.dao.Listitem_xs;
import com.ellavel.ecykr.ui.ArticleActivity;
import com.ellavel.ecykr.ui.FavoritesActivity;
import com.ellavel.ecykr.ui.SettingActivity;
import com.ellavel.ecykr.weibo.WeiboGuanliActivity;
import com.ellavel.entity.Listitem;
import com.ellavel.entity.PicItem;
import com.ellavel.entity.Pictorial;
import com.ellavel.fragment.ListFragment;
import com.utils.FileUtils;
import com.utils.cache.DBHelper;
import com.utils.cache.PerfHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.util.List;

/** Favourites, settings and clear cache, text size, feedback, version. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	DBHelper db;

	@Before
	public void setUp() {
		TestSupport.server();
		db = DBHelper.getDBHelper();
	}

	/**
	 * Builds the activity with an empty Intent and takes it through setup to the resumed state.
	 */
	static <T extends Activity> T open(Class<T> c) {
		return Robolectric.buildActivity(c, new Intent()).setup().get();
	}

	/**
	 * The title is "文章" followed by the nid, so article("c1") has title "文章c1".
	 */
	static Listitem article(String nid) {
		Listitem i = new Listitem();
		i.nid = nid;
		i.cid = "toutiao";
		i.title = "文章" + nid;
		return i;
	}

	/**
	 * button is an AlertDialog.BUTTON_* constant; it acts on the latest dialog, so it must follow
	 * the click that opened it.
	 */
	static void answer(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
	}

	/** The rows of the favourites tab shown, once it holds some. */
	static List<?> rows(FavoritesActivity a) {
		// Waits for a non-empty list, so it cannot observe an empty tab; the deletion check waits
		// on isEmpty itself.
		TestSupport.waitFor("favourites rows", () -> ((ListFragment<?>) a.frag).list_adapter != null && !((ListFragment<?>) a.frag).list_adapter.datas.isEmpty());
		return ((ListFragment<?>) a.frag).list_adapter.datas;
	}

	/**
	 * Even book tabs show Pictorial rows, whose first picture carries the book title.
	 */
	static String picTitle(FavoritesActivity a, int tab) {
		a.findViewById(tab).performClick();
		return ((Pictorial) rows(a).get(0)).piclist.get(0).title;
	}

	@Test
	public void favouritesShowFourTabsAndLongPressDeletesAnArticle() {
		Listitem fromHome = article("a1");
		fromHome.cid = null; // saved from the home gallery, which sets no cid
		db.insertObject(fromHome, "listitemfa");
		PicItem p = new PicItem();
		p.nid = "g1";
		p.title = "收藏图片";
		db.insertObject(p, "listitempicfa");
		// One book row per cid: tab 3 shows the zazi book and tab 4 the xiaoshuo one.
		for (String t : new String[] { "zazi", "xiaoshuo" }) {
			Listitem_xs b = new Listitem_xs();
			b.nid = t + "1";
			b.cid = t;
			b.title = t + "书";
			db.insertObject(b, "book_list_fav");
		}
		FavoritesActivity a = open(FavoritesActivity.class);
		assertEquals("文章a1", ((Listitem) rows(a).get(0)).title);
		assertEquals("收藏图片", picTitle(a, R.id.main_part2));
		assertEquals(View.VISIBLE, a.findViewById(R.id.main_part2_move).getVisibility());
		assertEquals(View.INVISIBLE, a.findViewById(R.id.main_part1_move).getVisibility());
		assertEquals("zazi书", picTitle(a, R.id.main_part3));
		assertEquals("xiaoshuo书", picTitle(a, R.id.main_part4));

		// Back on the first tab, rows waits for the article list to be bound again.
		a.findViewById(R.id.main_part1).performClick();
		rows(a);
		ListView l = ((ListFragment<?>) a.frag).listview;
		// Position 1 is the single article after the header at 0.
		l.performItemClick(null, 1, 0);
		assertEquals(ArticleActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		assertTrue(l.getOnItemLongClickListener().onItemLongClick(l, null, 1, 0)); // consumed: no click opens the article
		// Confirming removes the row from the list and from listitemfa and shows the toast checked
		// last.
		answer(AlertDialog.BUTTON_POSITIVE);
		TestSupport.waitFor("row gone from the list", () -> ((ListFragment<?>) a.frag).list_adapter.datas.isEmpty());
		assertTrue(db.select("listitemfa", Listitem.class, null, 0, 10).isEmpty());
		assertEquals("取消收藏！", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void settingRowsOpenTheirScreensAndAnyKeyCloses() {
		SettingActivity a = open(SettingActivity.class);
		// Parallel arrays: the row at index i must start the screen at index i, so a new row needs
		// an entry in both.
		int[] rows = { R.id.setting_txt_size, R.id.setting_collect, R.id.setting_cancel, R.id.setting_suggest, R.id.setting_version };
		Class<?>[] screens = { TextSize.class, FavoritesActivity.class, WeiboGuanliActivity.class, FeedBack.class, Version.class };
		for (int i = 0; i < rows.length; i++) {
			a.findViewById(rows[i]).performClick();
			assertEquals(screens[i].getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		}
		// The menu key alone is enough to finish the settings screen.
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		assertTrue(a.isFinishing());
	}

	@Test
	public void clearCacheAsksThenEmptiesCachedContentAndFiles() throws Exception {
		// One cached article, one favourite and one saved page under sdPath/html; clearing must
		// empty the first and the page file but keep the favourite.
		db.insertObject(article("c1"), "listitemarticle");
		db.insertObject(article("f1"), "listitemfa");
		File page = new File(FileUtils.sdPath + "html/c1.html");
		page.getParentFile().mkdirs();
		new FileWriter(page).append("<p>x</p>").close();
		SettingActivity a = open(SettingActivity.class);
		a.findViewById(R.id.setting_clear).performClick();
		assertEquals("确定清除缓存吗？", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		answer(AlertDialog.BUTTON_POSITIVE);
		TestSupport.waitFor("done toast", () -> "清除缓存完成".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(db.select("listitemarticle", Listitem.class, null, 0, 10).isEmpty());
		assertEquals("文章f1", db.select("listitemfa", Listitem.class, null, 0, 10).get(0).title);
		assertFalse(page.exists());
	}

	@Test
	public void textSizeIsStoredAndShown() {
		open(TextSize.class).findViewById(R.id.big).performClick();
		assertEquals("b", PerfHelper.getStringData("set_text"));
		TextSize t = open(TextSize.class);
		float density = t.getResources().getDisplayMetrics().scaledDensity;
		// getTextSize returns pixels, so dividing by scaledDensity gives 18 sp, the size shown
		// after choosing big.
		assertEquals(18f, ((TextView) t.findViewById(R.id.text)).getTextSize() / density, 0.01f);
		// The stored choice is shown by the big button's highlighted background and the middle
		// button's normal one.
		assertEquals(R.drawable.big_h, shadowOf(t.findViewById(R.id.big).getBackground()).getCreatedFromResId());
		assertEquals(R.drawable.middle_n, shadowOf(t.findViewById(R.id.middle).getBackground()).getCreatedFromResId());
	}

	@Test
	public void feedbackRefusesBlankContactAndPostsToTheServer() {
		FeedBack f = open(FeedBack.class);
		// Whitespace-only contact is refused with a toast.
		f.qq.setText("  ");
		f.findViewById(R.id.send).performClick();
		assertEquals("联系方式不能为空", ShadowToast.getTextOfLatestToast());
		// With a contact but empty content the send ends in the failure toast and the screen stays
		// open; with content it thanks and finishes.
		f.qq.setText("me@example.com");
		f.findViewById(R.id.send).performClick();
		TestSupport.waitFor("refusal of empty feedback", () -> "发送失败".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(f.isFinishing());
		((TextView) f.findViewById(R.id.feedback_content)).setText("很好用");
		f.findViewById(R.id.send).performClick();
		TestSupport.waitFor("thanks", () -> "感谢您的反馈".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(f.isFinishing());
	}

	@Test
	public void versionShowsNameAndVersionOfThePackage() {
		Version v = open(Version.class);
		// Name and version come from the app package: label "ecykr" and versionName "1.0".
		assertEquals("ecykr", ((TextView) v.findViewById(R.id.version_app)).getText().toString());
		assertEquals("1.0", ((TextView) v.findViewById(R.id.version_name)).getText().toString());
	}
}
