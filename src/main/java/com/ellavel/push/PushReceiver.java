/*
 * Turns broadcasts into push notifications. On boot it starts PushService. On any other broadcast
 * it starts a CheckUpdate thread, but only when a network is available and the push_switcher
 * preference is set. That thread asks the push server for items newer than the stored
 * last_push_id, parses the JSON into pushinfo objects and passes them to sendMessage. sendMessage
 * posts to the receiver's Handler, which stores the items in the push table and shows one
 * notification. sendMessage fills the static NotificationManager before setNotiType uses it.
 */
package com.ellavel.push;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Handler;

import com.ellavel.R;
import com.ellavel.app.ShareApplication;
import com.ellavel.dao.JsonDao;
import com.ellavel.entity.Listitem;
import com.utils.Utils;
import com.utils.cache.DBHelper;
import com.utils.cache.PerfHelper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class PushReceiver extends BroadcastReceiver {
	/**
	 * Set on each onReceive; the Runnable posted by sendMessage reads it later to load resources
	 * and build intents.
	 */
	public Context con;
	/**
	 * Shared by all instances and set lazily in sendMessage; setNotiType needs it to be non-null.
	 */
	public static NotificationManager m_NotificationManager = null;
	/**
	 * Used as the notification id in setNotiType, so each new push notification replaces the one
	 * already shown.
	 */
	public static final int TO_DO_TASK = 10001111;
	public static final String taskName = "AbsMainActivity";
	/**
	 * Created with the receiver, so it runs posted work on the looper of the thread that
	 * constructed this object, not on the CheckUpdate thread.
	 */
	Handler handler = new Handler();

	@Override
	public void onReceive(Context context, Intent intent) {
		con = context;
		// The DB and preference helpers are obtained first, because the code below and the later
		// thread call PerfHelper and DBHelper statically.
		DBHelper.getDBHelper();
		PerfHelper.getPreferences(con);
		if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
			Intent i_ReceiveService = new Intent();
			i_ReceiveService.setClass(context, PushService.class);
			context.startService(i_ReceiveService);
		} else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
			// Connectivity changes and all other actions are handled the same way.
			if (Utils.isNetworkAvailable(context) && (PerfHelper.getBooleanData("push_switcher"))) {
				new CheckUpdate().start();
			}
		} else {
			if (Utils.isNetworkAvailable(context) && (PerfHelper.getBooleanData("push_switcher"))) {
				new CheckUpdate().start();
			}
		}
	}

	public void sendMessage(final List<pushinfo> list) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				// A null or empty list stores nothing and shows no notification.
				if (list == null || list.size() == 0)
					return;
				// pi ends as the last item with non-blank info whose insert did not throw; for
				// infos "a", "", "b" it ends as "b".
				pushinfo pi = new pushinfo();
				for (pushinfo p : list) {
					if (p.info != null && !"".equals(p.info.trim())) {
						try {
							DBHelper.getDBHelper().insertObject(p, "push");
							pi = p;
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
				Intent intent = null;
				// If no item qualified, pi is still the fresh empty pushinfo and no notification
				// is posted.
				if (pi.info != null && !"".equals(pi.info.trim())) {
					Listitem li = new Listitem();
					li.nid = pi.nid;
					li.title = pi.info;
					li.getMark();
					// A nid that is null, empty or "0" has no article to open, so the notification
					// opens the main screen instead.
					if (li.nid != null && !"".equals(li.nid) && !"0".equals(li.nid)) {
						Class<?> articleClass = null;
						try {
							// The activity class name is read from the push_article string
							// resource.
							articleClass = Class.forName(con.getResources().getString(R.string.push_article));
						} catch (Resources.NotFoundException e) {
							e.printStackTrace();
						} catch (ClassNotFoundException e) {
							e.printStackTrace();
						}
						intent = new Intent(con, articleClass);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						List<Listitem> lis = new ArrayList<Listitem>();
						lis.add(li);
						// The one-item list is put in ShareApplication.items as well as in the
						// intent extras.
						ShareApplication.items = lis;
						intent.putExtra("item", li);
						intent.putExtra("items", (Serializable) lis);

					} else {
						// Opens push_main.
						Class<?> mainClass = null;
						try {
							mainClass = Class.forName(con.getResources().getString(R.string.push_main));
						} catch (Resources.NotFoundException e) {
							e.printStackTrace();
						} catch (ClassNotFoundException e) {
							e.printStackTrace();
						}
						intent = new Intent();
						intent.setClass(con, mainClass);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						// CLEAR_TOP closes any activities above an existing main activity instead
						// of stacking a new one.
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					}
					if (m_NotificationManager == null) {
						m_NotificationManager = (NotificationManager) con.getSystemService(Context.NOTIFICATION_SERVICE);
					}
					// The title is the app name and the text is the pushed message.
					setNotiActivity(taskName, TO_DO_TASK, R.drawable.ic_push, con.getResources().getString(R.string.app_name), pi.info, intent, con, false);
				}
			}
		});
	}

	/**
	 * Overload that opens activityClass with SINGLE_TOP, so an instance already at the top of the
	 * stack is reused.
	 */
	public static void setNotiActivity(String taskname, int taskid, int iconId, String bigInfo, String smallInfo, Class<? extends Activity> activityClass,
			Context context, boolean isOneTime) {
		Intent notifyIntent = new Intent(context, activityClass);
		notifyIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		setNotiActivity(taskname, taskid, iconId, bigInfo, smallInfo, notifyIntent, context, isOneTime);
	}

	/**
	 * 显示一条点击后打开 notifyIntent 的通知
	 * 
	 * @param taskname
	 * @param taskid
	 * @param iconId
	 * @param bigInfo
	 * @param smallInfo
	 * @param notifyIntent
	 * @param context
	 */
	public static void setNotiActivity(String taskname, int taskid, int iconId, String bigInfo, String smallInfo, Intent notifyIntent, Context context, boolean isOneTime) {
		// 跳转
		PendingIntent appIntent = PendingIntent.getActivity(context, 0, notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		// The PendingIntent uses request code 0 with FLAG_UPDATE_CURRENT, so a matching earlier
		// pending intent takes this intent's extras.
		setNotiType(taskname, taskid, iconId, bigInfo, smallInfo, appIntent, context, isOneTime);
	}

	@SuppressWarnings("deprecation")
	public static void setNotiType(String taskname, int taskid, int iconId, String bigInfo, String smallInfo, PendingIntent appIntent, Context context,
			boolean isOneTime) {
		Notification myNoti = new Notification();
		// On API 16 and up a Builder with BigTextStyle lets a long message expand. Older versions
		// fill only the legacy icon and ticker fields.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			Notification.Builder bd = (new Notification.Builder(context)).setAutoCancel(true).setContentTitle(bigInfo).setContentText(smallInfo)
					.setSmallIcon(iconId);
			Notification.BigTextStyle style = new Notification.BigTextStyle(bd);
			myNoti = style.bigText(smallInfo).build();
		} else {
			myNoti.icon = iconId;
			myNoti.tickerText = smallInfo;
		}
		// These assignments run on both paths and replace what the builder set, leaving sound plus
		// auto-cancel.
		myNoti.defaults = Notification.DEFAULT_SOUND;
		myNoti.flags = Notification.FLAG_AUTO_CANCEL;
		// Title, text and the click intent are set here on both paths; appIntent is attached
		// nowhere else.
		myNoti.setLatestEventInfo(context, bigInfo, smallInfo, appIntent);
		// m_NotificationManager must already be set, as sendMessage does.
		m_NotificationManager.notify(TO_DO_TASK, myNoti);
	}

	/**
	 * SAX handler that builds pushinfo objects from XML. A lastupdate element gives the nid and
	 * date and saves them to preferences, msg text gives info, and each closing item tag copies
	 * the current values into list.
	 */
	class XmlHandler extends DefaultHandler {
		pushinfo pi = new pushinfo();
		List<pushinfo> list = new ArrayList<pushinfo>();
		String type;

		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
			type = localName;
			// The date and id are written to preferences as soon as the tag is parsed, not after
			// the whole document.
			if ("lastupdate".equals(localName)) {
				pi.nid = attributes.getValue("aid");
				pi.pushdate = attributes.getValue("datetime");
				String id = attributes.getValue("id");
				PerfHelper.setInfo("lastupdate", pi.pushdate);
				PerfHelper.setInfo("last_push_id", id);
			}
		}

		@Override
		public void endElement(String uri, String localName, String qName) throws SAXException {
			// The values are copied into a new object and pi is then reset, so each list entry
			// stays independent.
			if ("item".equals(localName)) {
				pushinfo p = new pushinfo();
				p.info = pi.info;
				p.nid = pi.nid;
				p.pushdate = pi.pushdate;
				list.add(p);
				pi = new pushinfo();
			}
			super.endElement(uri, localName, qName);
		}

		@Override
		public void characters(char[] ch, int start, int length) throws SAXException {
			// type is the latest start tag, so text is kept only inside msg. Blank chunks are
			// skipped, and the last non-blank chunk wins.
			if ("msg".equals(type)) {
				if ((ch != null) && (length > 0)) {
					String temp = new String(ch, start, length);
					if (temp != null && !"".equals(temp.trim())) {
						pi.info = temp;
					}
				}
			}

		}

	}

	class CheckUpdate extends Thread {
		@Override
		public void run() {
			// The stored cursor is sent as id so the server can return only newer items.
			String id = PerfHelper.getStringData("last_push_id");
			String url = "http://push.example/api/getdevid_new.php?cid=3&push=1&id=" + id;
			try {
				String result = JsonDao.getInfo(url);
				List<pushinfo> list = parseJson(result);
				if (list != null && list.size() > 0) {
					// pushdate holds each item's id field (see parseJson), so the last item's id
					// becomes the new cursor.
					PerfHelper.setInfo("last_push_id", list.get(list.size() - 1).pushdate);
				}
				// On the first check the messages are not shown and only the flag is set;
				// notifications start with the next check.
				if (PerfHelper.getBooleanData("is_not_first_push")) {
					sendMessage(list);
				} else {
					PerfHelper.setInfo("is_not_first_push", true);
				}
			} catch (Exception e) {
				// A network, JSON or server error (code 0) ends this check before the cursor is
				// updated.
				e.printStackTrace();
			}
		}
	}

	/**
	 * Code 0 throws with the server msg, code 2 returns null for nothing new, and any other or
	 * missing code reads the items array. Example: {"items":[{"aid":"12","msg":"hi","id":"345"}]}
	 * gives one pushinfo with nid 12, info hi and pushdate 345.
	 */
	private List<pushinfo> parseJson(String str) throws Exception {
		JSONObject json = new JSONObject(str);
		if (json.has("code")) {
			int code = json.getInt("code");
			if (code == 0) {
				String msg = json.getString("msg");
				if (ShareApplication.debug) {
					System.out.println(msg);
				}
				throw new Exception(msg);
			} else if (code == 2) {
				return null;
			}
		}
		List<pushinfo> list = new ArrayList<pushinfo>();
		JSONArray items = json.getJSONArray("items");
		for (int i = 0; i < items.length(); i++) {
			JSONObject obj = items.getJSONObject(i);
			pushinfo pi = new pushinfo();
			pi.nid = obj.getString("aid");
			pi.info = obj.getString("msg");
			pi.pushdate = obj.getString("id");
			list.add(pi);
		}
		return list;
	}
}
