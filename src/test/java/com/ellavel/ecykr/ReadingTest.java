/*
 * Robolectric tests of the reading screens: the magazine gallery of section 2, the paged book
 * list, and the chapter screens. The helpers open screens, find views and read the next started
 * intent. The tests change http.proxyPort or use TestSupport's server modes to check retry,
 * fallback to the cache, and whether cached chapters stay or are replaced by the network's answer.
 */
package com.ellavel.ecykr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.Gallery;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ellavel.dao.DataSource;
import com.ellavel.ecykr.dao.BookItems;
import com.ellavel.ecykr.dao.Book_mark;
import com.ellavel.ecykr.dao.Listitem_xs;
import com.ellavel.ecykr.ui.ArticleActivity;
import com.ellavel.ecykr.ui.BookListActivity;
import com.ellavel.ecykr.ui.MainActivity;
import com.ellavel.ecykr.ui.ManhuaZhangjieActivity;
import com.ellavel.ecykr.ui.ZhangjieActivity;
import com.ellavel.entity.Listitem;
import com.ellavel.entity.PicItem;
import com.utils.cache.DBHelper;

import java.net.ServerSocket;
import java.util.function.Supplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ReadingTest {
	@Before
	public void setUp() {
		TestSupport.server();
	}

	static MainActivity reading() {
		// init_part 2 opens the reading section.
		return Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("init_part", 2)).setup().get();
	}

	/** The gallery's screen part (main_yuedu). */
	static View pane(View v) {
		// Walks up the parents until one contains loading_text, so the start view must lie inside
		// such a part.
		while (v.findViewById(R.id.loading_text) == null)
			v = (View) v.getParent();
		return v;
	}

	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	static Intent next(Activity a, Class<?> c) {
		Intent it = shadowOf(a).getNextStartedActivity();
		assertEquals(c.getName(), it.getComponent().getClassName());
		return it;
	}

	@Test
	public void magazineGalleryShowsTheSelectedBookAndOpensChaptersAndMore() {
		MainActivity a = reading();
		Gallery g = a.findViewById(R.id.gallery);
		// Waits for both the three books and the default selection at position 1, because the
		// details checked below belong to the selected book.
		TestSupport.waitFor("magazines", () -> g.getCount() == 3 && g.getSelectedItemPosition() == 1);
		View p = pane(g);
		TestSupport.waitFor("details", () -> text(p, R.id.title).equals("城市画报"));
		assertEquals("作者：画报社", text(p, R.id.author));
		assertEquals("2026-12-16 08:00", text(p, R.id.date_time));
		assertEquals("城市生活", text(p, R.id.des));
		// The three magazines were also stored in book_head under cid "zazi".
		assertEquals(3, DBHelper.getDBHelper().select("book_head", Listitem_xs.class, "cid=?", 0, 9, "zazi").size());
		// Clicking position 0 opens the first book, while clicking the description opens the
		// selected one (302), so the two actions use different items.
		g.performItemClick(null, 0, 0);
		Intent it = next(a, ZhangjieActivity.class);
		assertEquals("zazi", it.getStringExtra("type"));
		assertEquals("301", ((Listitem_xs) it.getSerializableExtra("content")).nid);
		p.findViewById(R.id.des).performClick();
		assertEquals("302", next(a, ZhangjieActivity.class).getStringExtra("bookid"));
		// load_more opens the full list of the same type.
		p.findViewById(R.id.load_more).performClick();
		assertEquals("zazi", next(a, BookListActivity.class).getStringExtra("type"));
	}

	@Test
	public void offlineGalleryOffersRetryThenShowsTheCache() throws Exception {
		TestSupport.garbled(() -> {
			TextView retry = pane(reading().findViewById(R.id.gallery)).findViewById(R.id.loading_text);
			TestSupport.waitFor("retry link", () -> retry.isClickable() && retry.getText().toString().equals("加载失败，点击重试"));
			assertNull(ShadowToast.getTextOfLatestToast()); // an answer that is no JSON is not a network error
		});
		// The current proxy port is saved so that finally can restore it for the tests that
		// follow.
		String port = System.getProperty("http.proxyPort");
		// Binding port 0 and closing gives a free port that refuses connections.
		ServerSocket s = new ServerSocket(0);
		String dead = String.valueOf(s.getLocalPort());
		s.close();
		try {
			System.setProperty("http.proxyPort", dead);
			Gallery g = reading().findViewById(R.id.gallery);
			TextView retry = pane(g).findViewById(R.id.loading_text);
			TestSupport.waitFor("retry link", () -> retry.isClickable() && retry.getText().toString().equals("加载失败，点击重试"));
			// An unreachable server toasts, unlike the garbled answer above.
			assertEquals("网络不可用，请检查网络", ShadowToast.getTextOfLatestToast());
			System.setProperty("http.proxyPort", port);
			// Retrying with the restored proxy loads the three books and hides the loading part.
			retry.performClick();
			TestSupport.waitFor("magazines", () -> g.getCount() == 3);
			assertEquals(View.GONE, pane(g).findViewById(R.id.loading).getVisibility());

			System.setProperty("http.proxyPort", dead);
			int toasts = ShadowToast.shownToastCount();
			// A fresh screen, with the server unreachable again, must show its toast and then the
			// three books cached by the successful load.
			Gallery g2 = reading().findViewById(R.id.gallery);
			TestSupport.waitFor("cached magazines", () -> ShadowToast.shownToastCount() > toasts);
			assertEquals(3, g2.getCount());
			assertEquals(View.GONE, pane(g2).findViewById(R.id.loading).getVisibility());
		} finally {
			System.setProperty("http.proxyPort", port);
		}
	}

	@Test
	public void moreListShowsThreeBooksARowPagesAndOpensOne() {
		BookListActivity a = Robolectric.buildActivity(BookListActivity.class,
				new Intent().putExtra("type", "xiaoshuo")).setup().get();
		assertEquals("小说", text(a.getWindow().getDecorView(), R.id.title_text));
		ListView l = a.findViewById(R.id.infomationlist);
		// The footer appears once page 0 has loaded.
		TestSupport.waitFor("page 0", () -> l.getFooterViewsCount() == 1);
		ListAdapter rows = ((HeaderViewListAdapter) l.getAdapter()).getWrappedAdapter();
		// Page 0 fills six rows of three books each.
		assertEquals(6, rows.getCount());
		assertEquals(3, ((ViewGroup) rows.getView(0, null, l)).getChildCount());
		// The last adapter position is the footer, and clicking it loads page 1.
		l.getAdapter().getView(l.getAdapter().getCount() - 1, null, l).performClick();
		// After page 1 the footer is gone, and row 6 holds the last two books.
		TestSupport.waitFor("page 1", () -> l.getFooterViewsCount() == 0);
		ViewGroup last = (ViewGroup) ((HeaderViewListAdapter) l.getAdapter()).getWrappedAdapter().getView(6, null, l);
		assertEquals(2, last.getChildCount());
		last.getChildAt(1).findViewById(R.id.image_icon).performClick();
		Intent it = next(a, ZhangjieActivity.class);
		assertEquals("420", ((Listitem_xs) it.getSerializableExtra("content")).nid);
	}

	/** ZhangjieActivity for a book as the lists pass it (keyword "null" as the server may send). */
	static ZhangjieActivity chapters(String type, String nid, String author) {
		Listitem_xs b = new Listitem_xs();
		b.nid = nid;
		b.author = author;
		b.keyword = "null";
		return Robolectric.buildActivity(ZhangjieActivity.class, new Intent().putExtra("type", type).putExtra("content", b))
				.setup().get();
	}

	/** The row at flat position i once laid out. */
	static View row(ExpandableListView l, int i) {
		// Only laid-out rows are children, so the index is shifted by the first visible position;
		// a row that isn't laid out gives null.
		return l.getChildAt(i - l.getFirstVisiblePosition());
	}

	static int visibility(ExpandableListView l, int i, int id) {
		return row(l, i).findViewById(id).getVisibility();
	}

	@Test
	@Config(qualifiers = "h900dp") // room for every chapter row
	public void chaptersExpandOpenTheArticleAndFollowTheBookmark() {
		// The bookmark is stored before the screen opens, so the first load already shows it.
		DBHelper.getDBHelper().insertObject(new Book_mark("401", "611", "712", "xiaoshuo"), "book_mark");
		ZhangjieActivity a = chapters("xiaoshuo", "401", "林远");
		View d = a.getWindow().getDecorView();
		assertEquals("作者：林远", text(d, R.id.author));
		ExpandableListView l = a.findViewById(R.id.infomationlist);
		TestSupport.waitFor("chapters", () -> l.getExpandableListAdapter() != null && row(l, 3) != null);
		// Group 0 starts expanded, with the group mark on row 0, the chapter mark on row 2 and no
		// mark on group 1's header at row 3.
		assertTrue(l.isGroupExpanded(0));
		assertEquals(View.VISIBLE, visibility(l, 0, R.id.book_mark));
		assertEquals(View.VISIBLE, visibility(l, 2, R.id.zj_book_mark));
		assertEquals(View.INVISIBLE, visibility(l, 3, R.id.book_mark));
		// Clicking row 3 expands group 1 and clicking row 0 then collapses group 0, which puts
		// group 1's header at row 1 and its chapters from row 2.
		l.performItemClick(row(l, 3), 3, 0);
		l.performItemClick(row(l, 3), 0, 0);
		assertTrue(l.isGroupExpanded(1) && !l.isGroupExpanded(0));
		TestSupport.waitFor("rows", () -> row(l, 3) != null);
		// Flat row 3 is now group 1's second chapter; the intent carries index 3, that chapter,
		// the book and the type.
		l.performItemClick(row(l, 3), 3, 0);
		Intent it = next(a, ArticleActivity.class);
		assertEquals(3, it.getIntExtra("current_index", -1));
		assertEquals("714", ((Listitem) it.getSerializableExtra("item")).nid);
		assertEquals("401", ((Listitem_xs) it.getSerializableExtra("book")).nid);
		assertEquals("xiaoshuo", it.getStringExtra("type"));

		// Returning from the article and delivering the cancelled result moves the marks: group 1
		// gets the group mark, and the opened chapter at row 3 gets the chapter mark.
		Robolectric.buildActivity(ArticleActivity.class, it).setup().get().onKeyReturn();
		shadowOf(a).receiveResult(it, Activity.RESULT_CANCELED, null);
		TestSupport.waitFor("moved bookmark", () -> visibility(l, 1, R.id.book_mark) == View.VISIBLE);
		assertEquals(View.INVISIBLE, visibility(l, 0, R.id.book_mark));
		assertEquals(View.VISIBLE, visibility(l, 3, R.id.zj_book_mark));
	}

	@Test
	public void cachedChaptersOpenThenTheNetworkOnesReplaceThem() {
		ExpandableListView first = chapters("xiaoshuo", "401", "林远").findViewById(R.id.infomationlist);
		TestSupport.waitFor("chapters", () -> first.getExpandableListAdapter() != null && row(first, 2) != null);
		for (int i = 0; i < 5; i++) {
			// Each round deletes one cached chapter group, so the reopened screen can show two
			// groups only if the network answer replaces the cache; five rounds repeat this.
			DataSource.delete("book_group", "book_id=? and nid=?", new String[] { "401", "612" });
			ExpandableListView l = chapters("xiaoshuo", "401", "林远").findViewById(R.id.infomationlist);
			TestSupport.waitFor("network chapters", () -> l.getExpandableListAdapter() != null
					&& l.getExpandableListAdapter().getGroupCount() == 2 && row(l, 2) != null);
			assertEquals("第二章：中年", ((BookItems) l.getExpandableListAdapter().getGroup(1)).title);
		}
	}

	/** A chapter of book 499, which only the cache knows. */
	static void cacheChapter(String type) {
		BookItems g = new BookItems(), c = new BookItems();
		// The group's nid equals the child's cid, which links the child to that group; both carry
		// the book id and the type in other.
		g.nid = c.cid = "691";
		c.nid = "791";
		g.book_id = c.book_id = "499";
		g.other = c.other = type;
		g.section = c.section = 1;
		DBHelper.getDBHelper().insertObject(g, "book_group");
		DBHelper.getDBHelper().insertObject(c, "book_child");
	}

	/** The screen open shows the cached chapter, and keeps it when the network's answer has none. */
	static void keepsCachedChapters(Supplier<Activity> open) {
		// A one-element array lets the lambda hand the activity out.
		Activity[] a = new Activity[1];
		TestSupport.serverHeld(() -> {
			a[0] = open.get();
			ExpandableListView l = a[0].findViewById(R.id.infomationlist);
			// While TestSupport.serverHeld runs, the single cached group must already show.
			TestSupport.waitFor("cached chapters", () -> l.getExpandableListAdapter() != null && l.getExpandableListAdapter().getGroupCount() == 1);
			a[0].findViewById(R.id.loading).setVisibility(View.VISIBLE); // hidden again by the network's answer
		});
		// loading going back to GONE marks the network's answer, after which the single cached
		// group must still be there.
		TestSupport.waitFor("network answer", () -> a[0].findViewById(R.id.loading).getVisibility() == View.GONE);
		assertEquals(1, ((ExpandableListView) a[0].findViewById(R.id.infomationlist)).getExpandableListAdapter().getGroupCount());
	}

	@Test
	public void cachedChaptersStayWhenTheNetworkHasNone() {
		cacheChapter("xiaoshuo");
		// Cached under both types, one for each screen checked below.
		cacheChapter("manhua");
		keepsCachedChapters(() -> chapters("xiaoshuo", "499", null));
		Listitem_xs comic = new Listitem_xs();
		comic.nid = "499";
		keepsCachedChapters(() -> Robolectric.buildActivity(ManhuaZhangjieActivity.class,
				new Intent().putExtra("content", comic).putExtra("parent", new PicItem())).setup().get());
	}

	@Test
	public void bookWithoutDetailsOrChaptersShowsPlaceholders() {
		ZhangjieActivity a = chapters("zazi", "303", null);
		View d = a.getWindow().getDecorView();
		// With a null author and a book without details, every field shows its placeholder text.
		assertEquals("作者：未知", text(d, R.id.author));
		assertEquals("类别：暂无", text(d, R.id.type));
		assertEquals("关键字：暂无", text(d, R.id.keyword));
		assertEquals("简介：暂无", text(d, R.id.des));
		// With no chapters the loading part hides and no adapter is ever set.
		TestSupport.waitFor("empty list", () -> d.findViewById(R.id.loading).getVisibility() == View.GONE);
		assertNull(((ExpandableListView) a.findViewById(R.id.infomationlist)).getExpandableListAdapter());
	}
}
