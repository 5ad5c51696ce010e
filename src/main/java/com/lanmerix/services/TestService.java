/*
 * On each start command, posts an ongoing notification that opens MainActivity when tapped, and
 * promotes the service to the foreground with it. Binding is not supported, and the other
 * lifecycle callbacks only defer to the base class.
 */
package com.lanmerix.services;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.lanmerix.activities.MainActivity;

public class TestService extends Service 
{
	@Override
	public void onCreate() {
		super.onCreate();
		
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		PendingIntent pi = PendingIntent.getActivity(getApplicationContext(),
	            0, new Intent(getApplicationContext(), MainActivity.class),
	            PendingIntent.FLAG_UPDATE_CURRENT);
		Notification noti = new Notification();
		noti.tickerText = "wwwww";
		noti.icon = android.R.drawable.toast_frame;
		noti.flags |= Notification.FLAG_ONGOING_EVENT;
		// setLatestEventInfo is gone from the platform: the same title, text and intent.
		noti.extras.putString(Notification.EXTRA_TITLE, "MusicPlayerSample");
		noti.extras.putString(Notification.EXTRA_TEXT, "Playing: ");
		noti.contentIntent = pi;
		// Reusing id 1 on every start replaces the same notification instead of adding new ones.
		startForeground(1, noti);

		
		return super.onStartCommand(intent, flags, startId);
	}

}
