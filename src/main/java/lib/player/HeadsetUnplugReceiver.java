/*
 * Handles headset plug broadcasts: a plug-in marks the headset present, and an unplug during
 * playback pauses the player.
 */
package lib.player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class HeadsetUnplugReceiver extends BroadcastReceiver {
	final Player owner;

	HeadsetUnplugReceiver(Player player) {
		owner = player; 
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		// A missing state extra counts as 0, that is, unplugged.
		int state = intent.getIntExtra("state", 0);

		if (Player._isHeadsetPlugged && state == 0 && Player.IsPlaying()) {
			Player._isHeadsetPlugged = false;

			Player.Pause();
		}
		else if (state == 1) {
			Player._isHeadsetPlugged = true;
		}
	}
	
}
