/*
 * Pauses the shared player when a call rings or is answered, and restarts it once the phone is
 * idle again. It reads and writes Player's static MediaPlayer and its _playingInterupted flag.
 * Only a pause made here sets that flag, so only such a pause is undone at idle.
 */
package lib.player;

import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

class CallStateListener extends PhoneStateListener {
	
	final Player owner;

	CallStateListener(Player player) {
		owner = player; 
	}
	
	@Override
	public void onCallStateChanged(int state, String incomingNumber) {
		if (state == TelephonyManager.CALL_STATE_RINGING) {
			if (Player.IsPlaying()) {
				Player.MediaPlayer.pause();

				owner.notifyOnPauseListeners();
				Player.notifyOnStateChangedListeners();

				// The flag lets the idle branch restart just the playback this listener paused.
				Player._playingInterupted = true;
			}
		}
		else if (state == TelephonyManager.CALL_STATE_IDLE) {
			if (Player._playingInterupted == true) {
				// The flag is cleared before restarting, so a second idle event does not start
				// playback again.
				Player._playingInterupted = false;
				Player.MediaPlayer.start();
				// The progress loop stops reposting itself once playback is paused, so it has to
				// be posted again here.
				owner.sendProgressUpdates();

				Player.notifyOnStateChangedListeners();
			}
		}
		else if (state == TelephonyManager.CALL_STATE_OFFHOOK) {

			// Answering or dialing without a ring also pauses. If ringing already paused playback,
			// IsPlaying is false and this branch does nothing.
			if (Player.IsPlaying()) {
				Player.MediaPlayer.pause();

				owner.notifyOnPauseListeners();
				Player.notifyOnStateChangedListeners();

				Player._playingInterupted = true;
			}
		}
		
		super.onCallStateChanged(state, incomingNumber);
	}
	
}
