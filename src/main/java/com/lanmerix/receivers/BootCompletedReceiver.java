/*
 * Schedules the repeating feed-refresh alarm that fires FeedsUpdateReceiver. It runs both when the
 * boot broadcast arrives and when other code calls registerFeedsUpdateAlarm directly.
 */
package com.lanmerix.receivers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.lanmerix.utils.Settings;

public class BootCompletedReceiver extends BroadcastReceiver {
	
	public static boolean isFeedsUpdateRegistered = false;
	
	@Override
	public void onReceive(Context context, Intent intent) 
	{
		registerFeedsUpdateAlarm(context);
	}
	
	public static void registerFeedsUpdateAlarm(Context context)
	{
		isFeedsUpdateRegistered = true;

		if (Settings.feedsUpdateIntervalMinutes() > 0)
		{
			Intent i = new Intent(context, FeedsUpdateReceiver.class);
			PendingIntent pi = PendingIntent.getBroadcast(context, 0, i, 0);
			
			// Converts minutes to the milliseconds AlarmManager expects; for example a 30-minute
			// setting gives 30 * 1000 * 60 = 1,800,000, and the first firing comes one interval
			// after now.
			int interval = Settings.feedsUpdateIntervalMinutes() * 1000 * 60;
			AlarmManager am =(AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
			am.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + interval, interval, pi); 
		}
	}
}
