/*
 * Drives MainActivity under Robolectric against the content server that setUp starts, checking
 * section and tab labels, the article list's rows and paging, read marking, the cached and offline
 * paths, and the two web tabs of section 3. Each test builds the activity with an init_part extra,
 * then waits through rows or TestSupport.waitFor, which pump the main looper until the
 * asynchronous loads reach the list. Rows are read from the adapter wrapped inside the ListView's
 * HeaderViewListAdapter, so list positions are offset by one header row.
 */
package com.ellavel.ecykr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ellavel.app.ShareApplication;
import com.ellavel.dao.DataSource;
import com.ellavel.ecykr.ui.ArticleActivity;
import com.ellavel.ecykr.ui.MainActivity;
import com.ellavel.ecykr.weibo.WeiboTest;
import com.ellavel.entity.Listitem;
import com.ellavel.fragment.ListFragment;
import com.ellavel.weibo.WeiboItemInfor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/** MainActivity's sections and tabs, the article lists, the life web tabs. */
@RunWith(RobolectricTestRunner.class)
public class SectionsTest {
	@Before
	public void setUp() {
		// Started before any activity is built, since opening MainActivity begins loading its
		// first list.
		TestSupport.server();
	}

	/**
	 * init_part picks the section MainActivity opens on; setup() takes the activity through
	 * create, start and resume, so the first load has begun when this returns.
	 */
	static ActivityController<MainActivity> open(int part) {
		return Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("init_part", part)).setup();
	}

	/**
	 * Throws ClassCastException if the view with this id is not a TextView.
	 */
	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** The shown list's rows once it holds n of them. */
	static ListFragment.ListAdapter rows(MainActivity a, int n) {
		// Header and footer views are subtracted, so n counts data rows only: 11 data rows with
		// one header and one footer give getCount() of 13.
		TestSupport.waitFor(n + " rows", () -> {
			ListView l = a.findViewById(R.id.infomationlist);
			return l != null && l.getAdapter() != null && l.getAdapter().getCount() - l.getHeaderViewsCount() - l.getFooterViewsCount() == n;
		});
		// The cast holds only while the list has a header or footer, since only then does ListView
		// wrap its adapter; the wrapped adapter's datas is the list the screen binds.
		return (ListFragment.ListAdapter) ((HeaderViewListAdapter) ((ListView) a.findViewById(R.id.infomationlist)).getAdapter()).getWrappedAdapter();
	}

	@Test
	public void sectionsShowTheirTabsAndTabsTheirLists() {
		MainActivity a = open(0).get();
		View d = a.getWindow().getDecorView();
		// The four tab labels of section 0, in order.
		assertEquals("头条 国内 国际 娱乐", text(d, R.id.main_part1) + " " + text(d, R.id.main_part2) + " " + text(d, R.id.main_part3) + " " + text(d, R.id.main_part4));
		assertEquals("头条", MainActivity.titlemap.get("toutiao"));
		// The first page of this tab has 11 data rows, the first being the headline item.
		assertEquals("冬季用电高峰来临", ((Listitem) rows(a, 11).datas.get(0)).title);
		// A tab click swaps the list to that tab's 4 rows and moves the marker under the tab.
		a.findViewById(R.id.main_part2).performClick();
		assertEquals("国产大飞机交付", ((Listitem) rows(a, 4).datas.get(0)).title);
		assertEquals(View.VISIBLE, a.findViewById(R.id.main_part2_move).getVisibility());
		assertEquals(View.INVISIBLE, a.findViewById(R.id.main_part1_move).getVisibility());
		// The tab labels of the new section change asynchronously, so the test waits for the
		// fourth label before reading the first.
		a.findViewById(R.id.section1).performClick();
		TestSupport.waitFor("picture tabs", () -> text(d, R.id.main_part4).equals("漫画"));
		assertEquals("美图", text(d, R.id.main_part1));
		a.findViewById(R.id.section4).performClick();
		// Rows of section 4 are WeiboItemInfor objects, not Listitem.
		assertEquals("官方微博", ((WeiboItemInfor) rows(a, 3).datas.get(0)).getName());
	}

	@Test
	public void articleListLoadsPagesMarksReadAndOpensArticles() {
		ActivityController<MainActivity> c = open(0);
		MainActivity a = c.get();
		// 11 rows are one head item plus ten articles; only the ten articles are counted in
		// listitemarticle below.
		ListFragment.ListAdapter ad = rows(a, 11);
		ListView l = a.findViewById(R.id.infomationlist);
		assertEquals("true", ((Listitem) ad.datas.get(0)).ishead);
		// Child 0 is the list header view, so child 1 is the head row and child 2 the first
		// ordinary article.
		assertEquals("冬季用电高峰来临", text(l.getChildAt(1), R.id.head_text));
		assertEquals("电网保供措施出台", text(l.getChildAt(2), R.id.item_title));
		assertEquals(10, DataSource.count("listitemarticle", "cid=?", "toutiao"));
		HeaderViewListAdapter hv = (HeaderViewListAdapter) l.getAdapter();
		// The last adapter position is the footer; clicking it loads the next page, taking the
		// rows from 11 to 13, after which the list has no footer.
		hv.getView(hv.getCount() - 1, null, l).performClick();
		rows(a, 13);
		assertEquals(0, l.getFooterViewsCount());
		// ListView position 2 is data index 1 because of the header row: current_index is 1 and
		// the item is article 100.
		l.performItemClick(l.getChildAt(2), 2, 2);
		Intent it = shadowOf(a).getNextStartedActivity();
		assertEquals(ArticleActivity.class.getName(), it.getComponent().getClassName());
		assertEquals(1, it.getIntExtra("current_index", -1));
		Listitem li = (Listitem) it.getSerializableExtra("item");
		assertEquals("100", li.nid);
		// The article screen pages through the very list the adapter holds, handed over through
		// ShareApplication.items.
		assertSame(ad.datas, ShareApplication.items);
		DataSource.insertRead(li.n_mark);
		// Marking the item read and then pausing and resuming rebinds the rows, greying the read
		// title's colour.
		c.pause().resume();
		TestSupport.waitFor("greyed", () -> ((TextView) l.getChildAt(2).findViewById(R.id.item_title)).getCurrentTextColor() == a.getResources().getColor(R.color.list_item_title_color_r));
		// Position 0 is the header; clicking it reloads the first page, back to 11 rows, and its
		// label then carries the last-update prefix asserted below.
		TextView header = (TextView) hv.getView(0, null, l);
		header.performClick();
		rows(a, 11);
		assertTrue(header.getText().toString().startsWith("上次更新"));
	}

	@Test
	public void serverUnreachableShowsTheCachedList() throws Exception {
		// The first open, online, stores the first page; the second, run inside
		// AppStartTest.offline, still shows those 11 rows and the network_error toast.
		rows(open(0).get(), 11);
		AppStartTest.offline(() -> {
			rows(open(0).get(), 11);
			String error = RuntimeEnvironment.getApplication().getString(R.string.network_error);
			TestSupport.waitFor("error toast", () -> error.equals(ShadowToast.getTextOfLatestToast()));
		});
	}

	@Test
	public void aListOpenedOfflineWithNothingCachedReloadsFromItsHeader() throws Exception {
		// A one-element array lets the lambda hand the activity out to the code after offline
		// returns.
		MainActivity[] a = new MainActivity[1];
		AppStartTest.offline(() -> {
			a[0] = open(0).get();
			String error = RuntimeEnvironment.getApplication().getString(R.string.network_error);
			TestSupport.waitFor("error toast", () -> error.equals(ShadowToast.getTextOfLatestToast()));
		});
		ListView l = a[0].findViewById(R.id.infomationlist);
		TextView header = (TextView) WeiboTest.row(l, -1);
		// With nothing cached the header offers a tap to refresh; clicking it after offline has
		// returned loads the first page.
		assertTrue(header.getText().toString().endsWith("点击刷新"));
		header.performClick();
		assertEquals("冬季用电高峰来临", ((Listitem) rows(a[0], 11).datas.get(0)).title);
	}

	/**
	 * Sends a full press, down then up, so whichever of the two events the activity acts on is
	 * delivered.
	 */
	static void back(MainActivity a) {
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	@Test
	public void lifeWebTabLoadsItsAddressAndBackWalksItsHistory() {
		// Section 3 opens on a list tab of 4 rows; its second tab holds a WebView.
		MainActivity a = open(3).get();
		rows(a, 4);
		a.findViewById(R.id.main_part2).performClick();
		TestSupport.waitFor("web tab", () -> a.findViewById(R.id.main_webview) != null && a.findViewById(R.id.main_webview).isShown());
		WebView w = a.findViewById(R.id.main_webview);
		// The page address is the one the server gives for the first life tab.
		TestSupport.waitFor("page", () -> "http://cms.example/life/shuji.html".equals(w.getUrl()));
		ShadowWebView sw = shadowOf(w);
		// ShadowWebView keeps no history of its own, so the test pushes the first page, then the
		// page loaded through the client's shouldOverrideUrlLoading. The first back returns to the
		// first page without finishing; the second, with no history left, finishes the activity.
		sw.pushEntryToHistory(w.getUrl());
		sw.getWebViewClient().shouldOverrideUrlLoading(w, "http://cms.example/life/more.html");
		sw.pushEntryToHistory(w.getUrl());
		back(a);
		assertEquals("http://cms.example/life/shuji.html", w.getUrl());
		assertFalse(a.isFinishing());
		back(a);
		assertTrue(a.isFinishing());
	}

	@Test
	public void bothLifeWebTabsLoadTheirOwnAddress() {
		MainActivity a = open(3).get();
		rows(a, 4);
		WebView[] shuji = new WebView[1];
		// While held, the server sends no answers, so both tabs open before either address
		// arrives; after release each tab must load its own address, not the other's.
		TestSupport.serverHeld(() -> { // the second tab opens before the first has its address
			a.findViewById(R.id.main_part2).performClick();
			TestSupport.waitFor("first web tab", () -> (shuji[0] = a.findViewById(R.id.main_webview)) != null && shuji[0].isShown());
			a.findViewById(R.id.main_part3).performClick();
			// The second tab shows a different WebView instance from the first.
			TestSupport.waitFor("second web tab", () -> a.findViewById(R.id.main_webview) != shuji[0]);
		});
		WebView zhoubian = a.findViewById(R.id.main_webview);
		TestSupport.waitFor("second page", () -> "http://cms.example/life/zhoubian.html".equals(zhoubian.getUrl()));
		TestSupport.waitFor("first page", () -> "http://cms.example/life/shuji.html".equals(shuji[0].getUrl()));
	}
}
