/*
 * Plays the player's current media full screen when it is a video, and does nothing otherwise.
 * Play binds the layout's CustomVideoView2 to the static VideoView fields of this class and of
 * Player, so both share one view. Stream media is opened by URI, and other media is opened as a
 * file descriptor. Once the view is prepared, its MediaPlayer is handed to Player. The
 * MediaPlayerControl methods delegate to Player and PlayerService.
 */
package lib.player.activities;

import android.app.Activity;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.MediaController;

import java.io.FileInputStream;
import java.io.IOException;

import lib.external.CustomVideoView2;
import lib.player.MediaBase;
import lib.player.Player;
import lib.player.PlayerService;
import lib.player.R;
import lib.player.Utils;

public class VideoPlayerActivity extends Activity implements MediaController.MediaPlayerControl
{
	/**
	 * Static, so it outlives this activity instance; onPause reads it and Play overwrites it.
	 */
	public static CustomVideoView2 VideoView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		// Android requires window features to be requested before setContentView adds content.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.activity_video_player);
		
		try 
		{
			Play();
		} 
		catch (Exception e) {
			// A failure in Play, such as the media file failing to open, is reported in a toast
			// instead of ending the activity.
			e.printStackTrace();
			Utils.toast(this, e.getMessage());
		}
	}
	
	public void Play() throws IOException
	{
		if (!Player.GetCurrentMedia().IsVideo()) return;
		Player.VideoView = VideoView = (CustomVideoView2) this.findViewById(R.id.fullscreen_content);
		
		final MediaController mc = new MediaController(this);
		final MediaBase md = Player.GetCurrentMedia();
		Uri uri = Uri.parse(md.GetPlayUri());
		
		if (uri != null)
		{
			VideoView.setMediaController(mc);
			// The MediaPlayer exists only after preparation, so Player gets it here and
			// Player.Instance receives its completion callbacks.
			VideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

				@Override
				public void onPrepared(MediaPlayer mp) {
					Player.SetMediaPlayer(mp);
					mp.setOnCompletionListener(Player.Instance);
				}
			});
			
			md.GetPlayUri();
	
			// For non-stream media, GetPlayUri is used as a file path.
			if (md.IsStream())	VideoView.setVideoURI(uri);
			else 
			{
				FileInputStream fis = new FileInputStream(md.GetPlayUri());
				VideoView.setVideoFD(fis.getFD());
			}
				
			VideoView.start();
		}
	}
	
	@Override
	protected void onPause() 
	{
		super.onPause();
		if (VideoView != null)
		{
			// Pause errors are ignored so that onPause always finishes.
			try	{ VideoView.pause(); }
			catch(Exception e) {}
		}
	}

	@Override
	public void start() {
		PlayerService.Play();
	}

	@Override
	public void pause() {
		Player.Pause();
	}

	@Override
	public int getDuration() {
		return Player.GetDuration();
	}

	@Override
	public int getCurrentPosition() {
		return Player.GetCurrentPosition();
	}

	@Override
	public void seekTo(int pos) {
	}

	@Override
	public boolean isPlaying() {
		return Player.IsPlaying();
	}

	@Override
	public int getBufferPercentage() {
		return 0;
	}

	@Override
	public boolean canPause() {
		return true;
	}

	@Override
	public boolean canSeekBackward() {
		return true;
	}

	@Override
	public boolean canSeekForward() {
		return true;
	}

	@Override
	public int getAudioSessionId() {
		return 0;
	}
	
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		delayedHide(100);
	}
	
	/**
	 * Touch listener that postpones the scheduled hide while the user
	 * interacts with the UI.
	 */
	View.OnTouchListener mDelayHideTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View view, MotionEvent event) {
				delayedHide(3000);
			return false;
		}
	};
	
	Handler mHideHandler = new Handler();
	Runnable mHideRunnable = new Runnable() {
		@Override
		public void run() {
			// Nothing to hide.
		}
	};
	
	/**
	 * Schedules mHideRunnable in [delay] milliseconds, canceling any
	 * previously scheduled calls.
	 */
	final void delayedHide(int delayMillis) {
		// Removing the pending callback first keeps only one scheduled run, so each touch restarts
		// the 3000 ms wait.
		mHideHandler.removeCallbacks(mHideRunnable);
		mHideHandler.postDelayed(mHideRunnable, delayMillis);
	}	
}
