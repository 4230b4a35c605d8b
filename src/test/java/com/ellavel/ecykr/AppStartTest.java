/*
 * Robolectric tests of the start screen. start builds the launcher activity and waits for six
 * gallery items, and started checks which screen an activity asked to open next. Each test drives
 * clicks, menu items, rotation or recreation and asserts the next started intent or the views.
 * offline reruns a step with the proxy on a free port, so data must come from the database.
 */
package com.ellavel.ecykr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Gallery;
import android.widget.ListView;
import android.widget.TextView;

import com.ellavel.app.ShareApplication;
import com.ellavel.ecykr.dao.Listitem_xs;
import com.ellavel.ecykr.fragment.HomeFragment;
import com.ellavel.ecykr.ui.ArticleActivity;
import com.ellavel.ecykr.ui.ArticleCommentsActivity;
import com.ellavel.ecykr.ui.BookListActivity;
import com.ellavel.ecykr.ui.FavoritesActivity;
import com.ellavel.ecykr.ui.HomeActivity;
import com.ellavel.ecykr.ui.ImageDetailActivity;
import com.ellavel.ecykr.ui.MainActivity;
import com.ellavel.ecykr.ui.ManhuaZhangjieActivity;
import com.ellavel.ecykr.ui.SettingActivity;
import com.ellavel.ecykr.ui.ZhangjieActivity;
import com.ellavel.entity.Listitem;
import com.ellavel.entity.PicItem;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** The launcher intent opens HomeActivity; its gallery, buttons and menu. `launch` prints the home screen. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
	@Before
	public void setUp() {
		TestSupport.server();
	}

	static Gallery start() {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.ellavel.ecykr");
		// Fails early if the manifest's launcher is no longer HomeActivity.
		assertEquals(HomeActivity.class.getName(), launch.getComponent().getClassName());
		Gallery g = Robolectric.buildActivity(HomeActivity.class, launch).setup().get().findViewById(R.id.home_gallery);
		// Loading is asynchronous, so TestSupport.waitFor is used until the gallery holds six
		// items instead of reading it right after setup.
		TestSupport.waitFor("home items", () -> g.getCount() == 6);
		return g;
	}

	static Intent started(Activity a, Class<?> c) {
		// getNextStartedActivity removes the intent it returns, so consecutive calls check
		// consecutive starts; when nothing was started it returns null and getComponent throws.
		Intent it = shadowOf(a).getNextStartedActivity();
		assertEquals(c.getName(), it.getComponent().getClassName());
		return it;
	}

	@Test
	public void launch() {
		Gallery g = start();
		Activity a = (Activity) g.getContext();
		System.out.println("== " + a.getString(R.string.app_name) + " home screen ==");
		for (int i = 0; i < g.getCount(); i++) {
			Listitem li = (Listitem) g.getItemAtPosition(i);
			System.out.println((i + 1) + ". " + li.title + " | " + li.u_date + " | " + li.des);
		}
		StringBuilder b = new StringBuilder("buttons:");
		for (int id : new int[] { R.id.main_part1, R.id.main_part2, R.id.main_part3, R.id.main_part4, R.id.main_part5, R.id.title_right })
			b.append(' ').append(((TextView) a.findViewById(id)).getText());
		System.out.println(b);
		View shown = g.getSelectedView();
		// The first selected item shows its title and a row of six dots, one child per gallery
		// item.
		assertEquals("电网保供措施出台", ((TextView) shown.findViewById(R.id.head_item_title)).getText().toString());
		assertEquals(6, ((ViewGroup) shown.findViewById(R.id.yuandian)).getChildCount());
		// After four seconds of idling the main looper, the gallery must have moved to position 1
		// by itself.
		ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
		assertEquals(1, g.getSelectedItemPosition());
	}

	@Test
	public void tappingHomeItemsOpensTheirScreens() {
		Gallery g = start();
		HomeActivity a = (HomeActivity) g.getContext();
		// Position 5 opens the article, passed as index 1 of a two-item list kept in
		// ShareApplication.items.
		g.performItemClick(null, 5, 5);
		Intent it = started(a, ArticleActivity.class);
		assertEquals(1, it.getIntExtra("current_index", -1));
		assertEquals("120", ((Listitem) it.getSerializableExtra("item")).nid);
		assertEquals(2, ShareApplication.items.size());
		// Positions 1, 2 and 4 check the other item kinds: picture detail with a one-item list,
		// chapters with the type and the book, and comic chapters with the parent item.
		g.performItemClick(null, 1, 1);
		it = started(a, ImageDetailActivity.class);
		assertEquals("201", ((PicItem) it.getSerializableExtra("content")).nid);
		assertEquals(1, ((List<?>) it.getSerializableExtra("items")).size());
		g.performItemClick(null, 2, 2);
		it = started(a, ZhangjieActivity.class);
		assertEquals("zazi", it.getStringExtra("type"));
		assertEquals("读者文摘", ((Listitem_xs) it.getSerializableExtra("content")).title);
		g.performItemClick(null, 4, 4);
		assertEquals("501", ((PicItem) started(a, ManhuaZhangjieActivity.class).getSerializableExtra("parent")).nid);
		Listitem other = new Listitem();
		other.sugfrom = 9; // a kind of item that has no screen
		// Both the activity and its fragment must ignore this item, which the null next intent
		// below confirms.
		a.itemClick(other, 0, null);
		((HomeFragment) a.getSupportFragmentManager().findFragmentById(R.id.home_content)).itemClick(other, 0, null);
		assertNull(shadowOf(a).getNextStartedActivity());
	}

	@Test
	public void homeButtonsOpenSectionsAndSettings() {
		Activity a = (Activity) start().getContext();
		int[] ids = { R.id.main_part1, R.id.main_part2, R.id.main_part3, R.id.main_part4, R.id.main_part5 };
		for (int i = 0; i < ids.length; i++) {
			a.findViewById(ids[i]).performClick();
			// Button i passes i as init_part, from 0 to 4.
			assertEquals(i, started(a, MainActivity.class).getIntExtra("init_part", -1));
		}
		a.findViewById(R.id.title_right).performClick();
		started(a, SettingActivity.class);
		// Menu item 1 opens settings, the same as the title's right button.
		shadowOf(a).clickMenuItem(1);
		started(a, SettingActivity.class);
	}

	@Test
	public void turningThePhoneKeepsTheScreensWorking() {
		Configuration land = new Configuration(RuntimeEnvironment.getApplication().getResources().getConfiguration());
		land.orientation = Configuration.ORIENTATION_LANDSCAPE;
		// Landscape comes from swapping: the old height becomes the width, and the smallest width,
		// which is the portrait width, becomes the height.
		land.screenWidthDp = land.screenHeightDp;
		land.screenHeightDp = land.smallestScreenWidthDp;
		ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
		TestSupport.waitFor("home items", () -> ((Gallery) home.get().findViewById(R.id.home_gallery)).getCount() == 6);
		// The configuration change gives a new activity, so the gallery is looked up again and
		// must fill back to six items.
		home.configurationChange(land);
		Gallery g = home.get().findViewById(R.id.home_gallery);
		TestSupport.waitFor("home items", () -> g.getCount() == 6);
		g.performItemClick(null, 5, 5);
		started(home.get(), ArticleActivity.class);
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("init_part", 1)).setup();
		main.configurationChange(land);
		// This only has to run without throwing on the rotated section screen.
		main.get().findViewById(R.id.main_part2).performClick();
	}

	/** Each screen that holds fragments, re-created as after the process was ended: one list each, and it shows. */
	@Test
	public void recreatedScreensBuildTheirListsOnce() {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().recreate().get();
		Gallery hg = home.findViewById(R.id.home_gallery);
		TestSupport.waitFor("home items", () -> hg.getCount() == 6);
		hg.performItemClick(null, 5, 5);
		started(home, ArticleActivity.class);
		ActivityController<MainActivity> pics = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("init_part", 1)).setup().recreate();
		ActivityController<MainActivity> books = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("init_part", 2)).setup().recreate();
		Gallery g = books.get().findViewById(R.id.gallery);
		// Both recreated section screens must load their lists before their child counts are
		// checked.
		TestSupport.waitFor("magazines", () -> g.getCount() == 3);
		TestSupport.waitFor("pictures", () -> ((ListView) pics.get().findViewById(R.id.infomationlist)).getCount() > 2);
		Activity[] screens = { pics.get(), books.get(),
				Robolectric.buildActivity(ArticleCommentsActivity.class, new Intent().putExtra("id", "100")).setup().recreate().get(),
				Robolectric.buildActivity(BookListActivity.class, new Intent().putExtra("type", "zazi")).setup().recreate().get(),
				Robolectric.buildActivity(FavoritesActivity.class).setup().recreate().get() };
		// Section screens have two containers and the others one; exactly one child in each shows
		// that no fragment was added twice.
		for (Activity a : screens)
			for (int id : a instanceof MainActivity ? new int[] { R.id.main_content, R.id.second_content } : new int[] { R.id.content })
				assertEquals(1, ((ViewGroup) a.findViewById(id)).getChildCount());
	}

	/** Runs r with the proxy pointing at a closed port, so no server can be reached. */
	static void offline(Runnable r) throws IOException {
		int closed;
		// The socket binds a free port and closes at once, so the port is free but nothing listens
		// on it.
		try (ServerSocket s = new ServerSocket(0)) {
			closed = s.getLocalPort();
		}
		TestSupport.proxy(closed, r);
	}

	@Test
	public void serverUnreachableShowsTheCachedGallery() throws IOException {
		// The first, online start fills the cache that the offline start then shows.
		start();
		// Offline, start must still reach six items, and item 5 must be a plain Listitem.
		offline(() -> assertSame(Listitem.class, start().getItemAtPosition(5).getClass()));
	}
}
