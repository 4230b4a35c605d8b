/*
 * Robolectric tests of the picture lists in MainActivity, the ImageDetailActivity picture pager
 * and the comic screen ManhuaZhangjieActivity. until wraps TestSupport.waitFor so that each check
 * first advances the main looper by 100 ms, which lets posted and animated work run. list waits
 * for the fragment in R.id.second_content to show the wanted type, and section waits for a comic
 * section's first page. swipe feeds touch events to the pager. Marks, favourites and read records
 * written by the screens are checked through DataSource.count.
 */
package com.ellavel.ecykr.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ellavel.dao.DataSource;
import com.ellavel.ecykr.R;
import com.ellavel.ecykr.TestSupport;
import com.ellavel.ecykr.fragment.PicListFragment;
import com.ellavel.entity.PicItem;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.utils.FileUtils;

import java.io.File;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Picture lists, the picture screen, comics with their sections and marks. */
@RunWith(RobolectricTestRunner.class)
public class PictureTest {
	@Before
	public void setUp() {
		TestSupport.server();
	}

	/** waitFor that also lets delayed main-thread work (animations, 500 ms posts) come due. */
	public static void until(String what, BooleanSupplier c) {
		TestSupport.waitFor(what, () -> {
			// The idling runs each time the condition is evaluated, so a wait over many checks
			// also moves time forward in 100 ms steps.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			return c.getAsBoolean();
		});
	}

	public static <T extends Activity> T start(Class<T> c, Intent it) {
		// setClass points any given intent at c before the activity is built and taken through
		// setup, including an intent captured from another activity.
		return Robolectric.buildActivity(c, it.setClass(RuntimeEnvironment.getApplication(), c)).setup().get();
	}

	public static PicItem item(String nid, String cid, String title, String other) {
		PicItem p = new PicItem();
		p.nid = nid;
		p.cid = cid;
		p.title = title;
		p.other = other;
		p.getMark();
		return p;
	}

	static Intent started(Activity a, Class<?> c) {
		Intent it = shadowOf(a).getNextStartedActivity();
		assertEquals(c.getName(), it.getComponent().getClassName());
		return it;
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static PicListFragment list(MainActivity a, String type) {
		until(type + " rows", () -> {
			// The fragment is looked up again on each check because switching tabs can replace it;
			// oldtype names the list it has loaded.
			PicListFragment f = (PicListFragment) a.getSupportFragmentManager().findFragmentById(R.id.second_content);
			return f != null && type.equals(f.oldtype) && f.list_adapter != null;
		});
		return (PicListFragment) a.getSupportFragmentManager().findFragmentById(R.id.second_content);
	}

	static boolean shown(ViewGroup pager, int i) {
		// Pager child i counts as shown once the ImageView that is its first child holds a
		// BitmapDrawable.
		return ((ImageView) ((ViewGroup) pager.getChildAt(i)).getChildAt(0)).getDrawable() instanceof BitmapDrawable;
	}

	/** The section nid is on screen at its first page n/m. */
	static void section(ImageDetailActivity d, String nid, String index) {
		// All three conditions must hold together: the section's item is current, the pager is
		// visible again after loading, and the index text reads the given page, such as "1/2" for
		// the first of two pages.
		until("section " + nid, () -> nid.equals(d.current_item.nid) && d.mPager.getVisibility() == View.VISIBLE
				&& index.equals(text(d, R.id.itemindex)));
	}

	static void swipe(View v, float from, float to) {
		// The down, move-to-midpoint and up events come 50 ms apart at a height of 100. When from
		// equals to, the three events make a tap rather than a drag.
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, 100, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, (from + to) / 2, 100, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, to, 100, 0));
	}

	@Test
	public void pictureListShowsTwoARowPagesAndOpensAGroup() {
		// Marking group 202 read beforehand makes the second cell of the first row use the read
		// title colour, while group 201 keeps the normal colour.
		DataSource.insertRead("meitu_202");
		MainActivity a = start(MainActivity.class, new Intent().putExtra("init_part", 1));
		PicListFragment f = list(a, "meitu");
		LinearLayout row = (LinearLayout) f.list_adapter.getView(0, null, f.listview);
		assertEquals(2, row.getChildCount());
		TextView first = row.getChildAt(0).findViewById(R.id.image_text), second = row.getChildAt(1).findViewById(R.id.image_text);
		assertEquals("雪后故宫", first.getText().toString());
		assertEquals(a.getResources().getColor(R.color.listpic_title_n), first.getCurrentTextColor());
		assertEquals(a.getResources().getColor(R.color.listpic_title_r), second.getCurrentTextColor());
		// three groups: a short last row, and no footer for another page
		assertEquals(1, ((ViewGroup) f.list_adapter.getView(1, null, f.listview)).getChildCount());
		assertEquals(0, f.listview.getFooterViewsCount());
		// Tapping the first cell's picture opens the picture screen with that group's PicItem as
		// the content extra.
		row.getChildAt(0).findViewById(R.id.image_icon).performClick();
		Intent it = started(a, ImageDetailActivity.class);
		assertEquals("201", ((PicItem) it.getSerializableExtra("content")).nid);

		a.findViewById(R.id.main_part2).performClick(); // 12 groups: a full page of 5 rows, then the footer
		PicListFragment s = list(a, "sheying");
		// Twelve groups at two per row give 5 rows for the first page of 10 groups.
		assertEquals(5, s.list_adapter.getCount());
		assertEquals(1, s.listview.getFooterViewsCount());
		s.list_footer.performClick();
		// The second page adds groups 11 and 12, one more row for a total of 6. With no groups
		// left, the footer is removed.
		until("page 2", () -> s.list_adapter.getCount() == 6 && s.listview.getFooterViewsCount() == 0);
		TextView last = s.list_adapter.getView(5, null, s.listview).findViewById(R.id.image_text);
		assertEquals("摄影9", last.getText().toString()); // offset 10: the 11th and 12th groups
	}

	@Test
	public void pictureScreenPagesCaptionsFavouriteAndComments() {
		ImageDetailActivity d = start(ImageDetailActivity.class,
				new Intent().putExtra("content", item("201", "meitu", "雪后故宫", "1200")));
		until("pictures", () -> d.mPager.getVisibility() == View.VISIBLE);
		assertEquals("1/3", text(d, R.id.itemindex));
		assertEquals("角楼", text(d, R.id.des_title));
		assertEquals("雪中的角楼", text(d, R.id.des_content));
		assertEquals("999+", text(d, R.id.comment_number));
		// Opening the screen records the group in readitem under the key cid_nid, the same form
		// that insertRead used above.
		assertTrue(DataSource.count("readitem", "nid=?", "meitu_201") > 0);
		until("both loaded pages", () -> shown(d.mPager, 0) && shown(d.mPager, 1));
		// Loaded pictures are written to the images folder under FileUtils.sdPath, and clearCaches
		// on the worker's image cache must leave that folder empty.
		File cache = new File(FileUtils.sdPath + "images");
		assertTrue(cache.list().length > 0);
		d.mImageWorker.mImageCache.clearCaches();
		assertEquals(0, cache.list().length);

		// The index text is one-based, so item 2 shows "3/3" with the third picture's caption; a
		// picture without a caption shows the placeholder text.
		d.mPager.setCurrentItem(2);
		assertEquals("3/3", text(d, R.id.itemindex));
		assertEquals("御花园", text(d, R.id.des_title));
		assertEquals("暂无图说", text(d, R.id.des_content));

		// The favourite button toggles: the first click stores the group in listitempicfa and
		// shows the success toast, and the second click deletes it.
		d.findViewById(R.id.draw_fav).performClick();
		assertEquals(1, DataSource.count("listitempicfa", "nid=?", "201"));
		assertEquals(d.getString(R.string.collect_success), ShadowToast.getTextOfLatestToast());
		d.findViewById(R.id.draw_fav).performClick();
		assertEquals(0, DataSource.count("listitempicfa", "nid=?", "201"));

		swipe(d.mPager, 100, 100); // a single tap hides the title bar and the drawer
		until("title hidden", () -> d.findViewById(R.id.detail_head).getVisibility() == View.GONE);
		// Clearing the last request lets the wait tell a new share apart from one left by an
		// earlier test.
		WXAPIFactory.lastReq = null;
		d.findViewById(R.id.draw_forward).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2); // 微信
		until("shared to WeChat", () -> WXAPIFactory.lastReq != null);
		// The shared link and title come from the picture on screen, which is the third one after
		// the pager moved to item 2.
		assertEquals("http://cms.example/uploads/201_3.jpg", WXAPIFactory.lastReq.message.mediaObject.webpageUrl);
		assertEquals("御花园", WXAPIFactory.lastReq.message.title);
		assertNotNull(WXAPIFactory.lastReq.message.thumb);

		d.findViewById(R.id.comment_btn).performClick();
		Intent it = started(d, ArticleCommentsActivity.class);
		assertEquals("201", it.getStringExtra("id"));
	}

	@Test
	public void aGroupWithoutPicturesAndACountThatIsNoNumber() {
		ImageDetailActivity d = start(ImageDetailActivity.class,
				new Intent().putExtra("content", item("222", "xianxia", "画稿待更", "很多")));
		until("no pictures", () -> d.getString(R.string.pic_none).equals(text(d, R.id.loading_text)));
		assertEquals("", text(d, R.id.comment_number));
		assertEquals(View.INVISIBLE, d.mPager.getVisibility());
	}

	@Test
	public void comicSectionsOpenPicturesThatPageAcrossSectionsAndKeepTheBookmark() {
		MainActivity a = start(MainActivity.class, new Intent().putExtra("init_part", 1));
		list(a, "meitu");
		a.findViewById(R.id.main_part4).performClick(); // the comics tab
		PicListFragment f = list(a, "manhua");
		((LinearLayout) f.list_adapter.getView(0, null, f.listview)).getChildAt(0).findViewById(R.id.image_icon).performClick();
		// The intent MainActivity started is reused to build the comic screen.
		ManhuaZhangjieActivity m = start(ManhuaZhangjieActivity.class, started(a, ManhuaZhangjieActivity.class));
		assertEquals("少年漫游记", text(m, R.id.book_name)); // the book_list row cartoon_list cached
		ExpandableListView lv = m.findViewById(R.id.infomationlist);
		// The adapter arrives only after loading, and the screen expands group 0 itself.
		until("chapter groups", () -> lv.getExpandableListAdapter() != null && lv.isGroupExpanded(0));
		assertEquals(2, lv.getExpandableListAdapter().getGroupCount());
		View child = lv.getExpandableListAdapter().getChildView(0, 0, true, null, lv);
		GridView grid = child.findViewById(R.id.comic_listview);
		// The grid cell at position 1 is the second section, labelled "02", and it carries no
		// bookmark yet.
		View cell = grid.getAdapter().getView(1, null, grid);
		assertEquals("02", ((TextView) cell.findViewById(R.id.image_text)).getText().toString());
		assertEquals(View.INVISIBLE, cell.findViewById(R.id.image_bookmark).getVisibility());
		grid.performItemClick(cell, 1, 1);
		Intent it = started(m, ImageDetailActivity.class);
		assertEquals("manhua", it.getStringExtra("type"));
		// The click hands the pager this group's four sections, with index 1 as the current one.
		assertEquals(1, it.getIntExtra("current_index", -1));
		assertEquals(4, ((List<?>) it.getSerializableExtra("items")).size());

		// The controller is kept so that the screen can be paused later.
		ActivityController<ImageDetailActivity> dc = Robolectric.buildActivity(ImageDetailActivity.class, it).setup();
		ImageDetailActivity d = dc.get();
		section(d, "722", "1/2");
		// Page 2 of section 722 is its last page, so the next swipe runs past the end.
		d.mPager.setCurrentItem(1);
		swipe(d.mPager, 250, 20); // past the last page: the next section
		section(d, "723", "1/2");
		swipe(d.mPager, 20, 250); // before the first page: back to 722
		section(d, "722", "1/2");
		// From 722, another backward swipe lands on 721, index 0, which has three pages.
		swipe(d.mPager, 20, 250);
		section(d, "721", "1/3");
		swipe(d.mPager, 20, 250); // the first section has none before it
		// A second of idle time lets any delayed reaction to the last swipe run before the index
		// is checked; it stays 0.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(0, d.current_index);
		// While the screen is open, the position is stored in article_mark as book_id 501,
		// zhang_id 621, jie_id 721. Only after pause does book_mark hold the same triple.
		assertEquals(1, DataSource.count("article_mark", "book_id=? and zhang_id=? and jie_id=?", "501", "621", "721"));
		dc.pause();
		assertEquals(1, DataSource.count("book_mark", "book_id=? and zhang_id=? and jie_id=?", "501", "621", "721"));

		// Returning RESULT_OK to the comic screen makes it refresh: the group header shows
		// book_mark, and the first cell, section 721, shows its bookmark.
		shadowOf(m).receiveResult(it, Activity.RESULT_OK, null);
		assertEquals(View.VISIBLE, lv.getExpandableListAdapter().getGroupView(0, true, null, lv)
				.findViewById(R.id.book_mark).getVisibility());
		cell = ((GridView) lv.getExpandableListAdapter().getChildView(0, 0, true, null, lv)
				.findViewById(R.id.comic_listview)).getAdapter().getView(0, null, grid);
		assertEquals(View.VISIBLE, cell.findViewById(R.id.image_bookmark).getVisibility());
	}
}
