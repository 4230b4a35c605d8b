/*
 * Drives ArticleActivity opened on a list placed in ShareApplication.items, and checks the address
 * loaded into its WebView, page caching through the loadhtml JavaScript interface, link routing,
 * previous and next, font size, night mode, favourites and magazine bookmarks. Robolectric's
 * WebView loads nothing, so tests read the shadow's last loaded URL after idling the main looper
 * and fire the client's onPageFinished by hand. setUp stores a user id so the screen skips
 * registration; the first test clears it to exercise registration.
 */
package com.ellavel.ecykr.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.*;

import com.ellavel.app.ShareApplication;
import com.ellavel.dao.DataSource;
import com.ellavel.ecykr.R;
import com.ellavel.ecykr.TestSupport;
import com.ellavel.ecykr.dao.*;
import com.ellavel.entity.Listitem;
import com.ellavel.ui.AbsArticleActivity;
import com.ellavel.ui.ShowWebInfo;
import com.utils.*;
import com.utils.cache.*;

import java.io.File;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.*;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ArticleTest {
	DBHelper db;

	@Before
	public void setUp() {
		TestSupport.server();
		db = DBHelper.getDBHelper();
		PerfHelper.setInfo("set_user", "7");
	}

	/** Articles in ShareApplication.items opened at i; "zazi" ones are chapters of magazine 301. */
	static Intent open(int i, String cid, String... nids) {
		List<Listitem> l = new ArrayList<>();
		for (String n : nids) {
			Listitem li = new Listitem();
			li.nid = n;
			li.cid = cid;
			li.title = "t" + n;
			// other is the comment count: "1234" shows as "999+", while a non-number such as "abc"
			// shows nothing.
			li.other = "1234";
			li.list_type = "301_601_" + n;
			li.getMark();
			l.add(li);
		}
		// The activity pages through this same list, so current_index must point at the item put
		// in the intent.
		ShareApplication.items = l;
		Listitem_xs b = new Listitem_xs();
		b.nid = "301";
		// The book extra carries magazine 301, used when zazi chapters are favourited or
		// bookmarked.
		return new Intent().putExtra("item", l.get(i)).putExtra("current_index", i).putExtra("type", cid)
				.putExtra("book", b);
	}

	static ArticleActivity start(Intent it) {
		// Idling runs the work setup posted to the main looper before the test reads the screen.
		ArticleActivity a = Robolectric.buildActivity(ArticleActivity.class, it).setup().get();
		idle();
		return a;
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String url(AbsArticleActivity a) {
		return shadowOf(a.wv).getLastLoadedUrl();
	}

	static String page(AbsArticleActivity a) {
		// Keeps just the id parameter: ".../article.php?id=101&fontsize=b..." gives "101"; a URL
		// that does not match comes back whole.
		return url(a).replaceAll(".*article.php\\?id=(\\d+)&.*", "$1");
	}

	static String text(AbsArticleActivity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static void click(AbsArticleActivity a, int id) {
		a.findViewById(id).performClick();
		idle();
	}

	/**
	 * Fires onPageFinished on the client the activity registered, with the last loaded URL, since
	 * no real page ever finishes.
	 */
	static WebViewClient pageFinished(AbsArticleActivity a) {
		WebViewClient c = shadowOf(a.wv).getWebViewClient();
		c.onPageFinished(a.wv, url(a));
		return c;
	}

	static int res(ImageView v) {
		// The resource id the ImageView's drawable was created from.
		return shadowOf(v.getDrawable()).getCreatedFromResId();
	}

	@Test
	public void firstRunRegistersTheDeviceThenLoadsThePage() {
		// With no user id the activity registers and stores one, then loads the URL with fontsize
		// b from set_text, that uid, pid and the URL-encoded device model.
		PerfHelper.setInfo("set_user", "");
		PerfHelper.setInfo("set_text", "b");
		Intent it = open(0, "toutiao", "100");
		ArticleActivity a = start(it);
		assertEquals("头条", text(a, R.id.article_title));
		assertEquals("999+", text(a, R.id.comment_number));
		TestSupport.waitFor("page", () -> url(a) != null);
		String uid = PerfHelper.getStringData("set_user");
		assertFalse(uid.isEmpty());
		assertEquals("http://cms.example/article.php?id=100&fontsize=b&uid=" + uid + "&e=&platform=a&pid="
				+ FinalVariable.pid + "&mobile=" + URLEncoder.encode(Build.MODEL), url(a));
		// The short link text is two spaces, the title, a space and the short address.
		TestSupport.waitFor("short link", () -> a.shortID.equals("  t100 http://s.example/100"));

		((Listitem) it.getSerializableExtra("item")).other = "abc";
		ArticleActivity b = start(it);
		assertEquals("", text(b, R.id.comment_number));
		assertTrue(url(b).contains("&uid=" + uid + "&"));
	}

	@Test
	public void pageScriptCachesTheArticleWhichThenLoadsFromTheFile() throws Exception {
		ArticleActivity a = start(open(0, "toutiao", "100"));
		String img = "http://cms.example/uploads/100_1.jpg";
		// An image load after the page finished records the article in readitem under toutiao_100,
		// and the activity then loads a javascript: URL calling showHTML.
		pageFinished(a).onLoadResource(a.wv, img);
		assertEquals(1, DataSource.count("readitem", "nid=?", "toutiao_100"));
		assertTrue(url(a).startsWith("javascript:window.loadhtml.showHTML('100', 'toutiao_100'"));
		((AbsArticleActivity.LoadHtml) shadowOf(a.wv).getJavascriptInterface("loadhtml")).showHTML("100",
				"toutiao_100", "<body><img src=\"/uploads/100_1.jpg\"/></body>");
		// Calling the interface directly writes html/100.html with the image src rewritten to a
		// file under sdPath/image named by convertPathToName.
		File f = new File(FileUtils.sdPath + "html/100.html");
		assertTrue(new String(Files.readAllBytes(f.toPath()), "UTF-8")
				.contains("src=\"file://" + FileUtils.sdPath + "image/" + FileUtils.convertPathToName(img) + "\""));

		ArticleActivity b = start(open(0, "toutiao", "100"));
		// Reopened, the article loads from the saved file with an empty fontsize, and its first
		// image becomes shareURL.
		assertEquals("file://" + f.getAbsolutePath() + "?fontsize=", url(b));
		assertEquals(img, b.shareURL);
	}

	@Test
	public void linksOpenTheirScreens() {
		ArticleActivity a = start(open(0, "toutiao", "100"));
		// Each link is handled: an image starts ImageDetailActivity, the mp3 an intent typed
		// audio/mp3 with no component, and the file and other web addresses ShowWebInfo.
		String[][] cases = { { "http://cms.example/uploads/100_1.jpg", ImageDetailActivity.class.getName() },
				{ "http://cms.example/a.mp3", "audio/mp3" }, { "file:///life/more.html", ShowWebInfo.class.getName() },
				{ "http://www.example/more.html", ShowWebInfo.class.getName() } };
		Intent it = null;
		for (String[] k : cases) {
			assertTrue(shadowOf(a.wv).getWebViewClient().shouldOverrideUrlLoading(a.wv, k[0]));
			it = shadowOf(a).getNextStartedActivity();
			assertEquals(k[1], it.getComponent() == null ? it.getType() : it.getComponent().getClassName());
		}
		// Built from the last intent, ShowWebInfo loads that address in the only child of its
		// content view.
		ShowWebInfo w = Robolectric.buildActivity(ShowWebInfo.class, it).setup().get();
		WebView v = (WebView) ((ViewGroup) w.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals("http://www.example/more.html", shadowOf(v).getLastLoadedUrl());
	}

	@Test
	public void previousNextFontSizeAndNightMode() {
		ArticleActivity a = start(open(1, "toutiao", "100", "101", "102"));
		// Starting at 101 of three: next gives 102, next at the end stays 102, then previous gives
		// 101, 100, and stays 100 at the start.
		for (String n : new String[] { "102", "102", "101", "100", "100" }) {
			click(a, n.equals("102") ? R.id.article_next_btn : R.id.article_preve_btn);
			assertEquals(n, page(a));
		}
		// Big sets fontsize b; from b it takes two small presses to reach s.
		click(a, R.id.article_big_btn);
		assertTrue(url(a).contains("&fontsize=b&"));
		click(a, R.id.article_small_btn);
		click(a, R.id.article_small_btn);
		assertTrue(url(a).contains("&fontsize=s&"));

		// The date button toggles night mode, loading nightMode() or dayMode() and storing isdate.
		click(a, R.id.article_date_btn);
		assertEquals("javascript:nightMode()", url(a));
		assertTrue(PerfHelper.getBooleanData("isdate"));
		click(a, R.id.article_date_btn);
		assertEquals("javascript:dayMode()", url(a));
		assertFalse(PerfHelper.getBooleanData("isdate"));
	}

	@Test
	public void favouriteTogglesTheArticleOrTheBook() {
		ArticleActivity a = start(open(0, "toutiao", "100"));
		click(a, R.id.article_favorite_btn);
		assertEquals("收藏成功！", ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.article_faved_btn, res(a.favorite_image));
		assertEquals("100", db.select_Obj("listitemfa", Listitem.class, null).nid);
		click(a, R.id.article_favorite_btn);
		assertEquals("取消收藏！", ShadowToast.getTextOfLatestToast());
		assertEquals(0, DataSource.count("listitemfa", null));

		// A zazi chapter stores its book, 301, in book_list_fav, and a new screen on that chapter
		// shows the faved icon.
		click(start(open(0, "zazi", "701")), R.id.article_favorite_btn);
		assertEquals("301", db.select_Obj("book_list_fav", Listitem_xs.class, null).nid);
		assertEquals(R.drawable.article_faved_btn, res(start(open(0, "zazi", "701")).favorite_image));
	}

	static void fling(AbsArticleActivity a) {
		// Down at x 400, moves to 280 and 160, up at 40, all at y 300 over 30 ms: a 360-pixel
		// swipe to the left.
		for (int i = 0; i <= 3; i++)
			a.wv.dispatchTouchEvent(MotionEvent.obtain(0, 10 * i, i == 0 ? MotionEvent.ACTION_DOWN : i == 3 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE, 400 - 120 * i, 300, 0));
		idle();
	}

	@Test
	public void magazineChapterKeepsItsPositionAndSwipes() {
		Intent it = open(0, "zazi", "701", "702");
		var c = Robolectric.buildActivity(ArticleActivity.class, it).setup();
		// Pausing after a scroll to 300 stores "300" as the mark of book 301.
		c.get().wv.scrollTo(0, 300);
		c.pause();
		assertEquals("300", db.select_Obj("article_mark", ArticleMark.class, "book_id=?", "301").mark);

		ArticleActivity b = start(it);
		pageFinished(b);
		// The saved position is restored only after a delay, so the looper is run one second ahead
		// before checking scrollY.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(300, b.wv.getScrollY());
		// A left swipe opens the next chapter; a second one on the last chapter keeps
		// current_index at 1.
		fling(b);
		assertEquals("702", page(b));
		pageFinished(b);
		fling(b);
		assertEquals(1, b.current_index);
		// Back finishes the screen and stores the chapter being read, 702, in book_mark.
		b.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		assertTrue(b.isFinishing());
		assertEquals("702", db.select_Obj("book_mark", Book_mark.class, "book_id=?", "301").jie_id);
	}
}
