/*
 * Schedules a repeating elapsed-time alarm that broadcasts to PushReceiver every fifteen minutes,
 * with the first broadcast fifteen minutes after the start. The service then stops itself at once.
 */
package com.ellavel.push;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.SystemClock;

/** Started at boot: has AlarmManager broadcast to PushReceiver every 15 minutes, and each broadcast polls. */
public class PushService extends Service {
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The same request code and intent yield the same PendingIntent, so a repeated start
		// replaces the alarm rather than adding a second one.
		PendingIntent poll = PendingIntent.getBroadcast(this, 0, new Intent(this, PushReceiver.class), PendingIntent.FLAG_IMMUTABLE);
		((AlarmManager) getSystemService(ALARM_SERVICE)).setRepeating(AlarmManager.ELAPSED_REALTIME,
				SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_FIFTEEN_MINUTES, AlarmManager.INTERVAL_FIFTEEN_MINUTES, poll);
		stopSelf();
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
