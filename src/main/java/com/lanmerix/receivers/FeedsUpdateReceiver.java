/*
 * On each alarm firing, starts a feed update with a notification, but only when the connection
 * matches the setting: Wi-Fi when downloads are Wi-Fi only, otherwise any network; with no match
 * the firing does nothing.
 */
package com.lanmerix.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lanmerix.utils.FeedsUpdater;
import com.lanmerix.utils.Settings;
import com.lanmerix.utils.Utils;

public class FeedsUpdateReceiver extends BroadcastReceiver 
{
	@Override
	public void onReceive(Context context, Intent intent) 
	{
		// only update and download on wifi
		if (Settings.downloadOnlyOnWifi())
		{
			if (Utils.isWifiOn())
				FeedsUpdater.UpdateFeeds(true); // show notification
		}
		else if (Utils.isNetworkOn())
			FeedsUpdater.UpdateFeeds(true); // show notification
	}
}
