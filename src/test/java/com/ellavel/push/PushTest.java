/*
 * Robolectric tests that drive PushReceiver and PushService through boot, alarm and connectivity
 * broadcasts after TestSupport.server() has run. The tests then check the stored last push id, the
 * rows of the push table and the notification posted under TO_DO_TASK. Each broadcast or alarm
 * must be followed by settle(), because the poll runs on its own CheckUpdate thread and the
 * assertions need it finished. setUp clears the receiver's static notification manager so that
 * each test gets a manager from its own application.
 */
package com.ellavel.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.ellavel.ecykr.TestSupport;
import com.ellavel.ecykr.ui.ArticleActivity;
import com.ellavel.ecykr.ui.HomeActivity;
import com.ellavel.entity.Listitem;
import com.utils.cache.DBHelper;
import com.utils.cache.PerfHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
	Application app;

	@Before
	public void setUp() {
		TestSupport.server();
		app = RuntimeEnvironment.getApplication();
		PushReceiver.m_NotificationManager = null; // static: would keep an earlier test's manager
	}

	/** Lets the broadcast arrive and waits for its poll. */
	void settle() throws Exception {
		shadowOf(Looper.getMainLooper()).idle();
		// Joins each live CheckUpdate thread so the assertions after settle() see a finished poll;
		// threads that already ended are not in the set and need no join.
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t instanceof PushReceiver.CheckUpdate)
				t.join();
		// A second idle runs whatever the finished polls left queued on the main looper.
		shadowOf(Looper.getMainLooper()).idle();
	}

	void connectivity() throws Exception {
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		settle();
	}

	int rows() {
		return DBHelper.getDBHelper().select("push", pushinfo.class, null, 0, 99).size();
	}

	Notification shown() {
		// Robolectric gives null here when nothing was posted under this id, which the assertNull
		// checks rely on.
		return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(PushReceiver.TO_DO_TASK);
	}

	Intent opens(Notification n) {
		// The intent the notification's PendingIntent would launch, which shows the screen a tap
		// opens.
		return shadowOf(n.contentIntent).getSavedIntent();
	}

	@Test
	public void bootStartsTheServiceWhosePollsFirstRecordTheLastId() throws Exception {
		// Boot only starts PushService, and the poll comes from the repeating alarm that the
		// service sets; the test fires that alarm by hand through its PendingIntent.
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		settle();
		Intent s = shadowOf(app).getNextStartedService();
		assertEquals(PushService.class.getName(), s.getComponent().getClassName());
		Robolectric.buildService(PushService.class, s).create().startCommand(0, 1);
		ScheduledAlarm a = shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
		assertEquals(AlarmManager.INTERVAL_FIFTEEN_MINUTES, a.interval);
		a.operation.send();
		settle();
		// The first poll only remembers the newest id (2): it stores no rows and posts no
		// notification.
		assertEquals("2", PerfHelper.getStringData("last_push_id"));
		assertEquals(0, rows());
		assertNull(shown());
	}

	@Test
	public void laterPollsStoreNewPushesAndNotifyTheLast() throws Exception {
		// As in the boot test, the first broadcast only records the last id; the second one stores
		// the two pushes that follow it.
		connectivity();
		connectivity();
		assertEquals(2, rows());
		Notification n = shown();
		assertEquals("推送4", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(HomeActivity.class.getName(), opens(n).getComponent().getClassName());

		// A third poll adds one more row, and this time the notification opens ArticleActivity
		// carrying the pushed item.
		connectivity();
		assertEquals(3, rows());
		Intent it = opens(shown());
		assertEquals(ArticleActivity.class.getName(), it.getComponent().getClassName());
		assertEquals("105", ((Listitem) it.getSerializableExtra("item")).nid);
		assertEquals("5", PerfHelper.getStringData("last_push_id"));
	}

	@Test
	public void nothingNewOrAServerErrorChangesNothing() throws Exception {
		// Marking the first poll as done makes both polls real fetches: the test expects nothing
		// newer than 5, and "x" makes the server's push handler answer code 0, so neither the id
		// nor the table changes.
		PerfHelper.setInfo("is_not_first_push", true);
		PerfHelper.setInfo("last_push_id", "5");
		connectivity();
		PerfHelper.setInfo("last_push_id", "x");
		connectivity();
		assertEquals("x", PerfHelper.getStringData("last_push_id"));
		assertEquals(0, rows());
		assertNull(shown());
	}
}
