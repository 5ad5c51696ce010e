package com.lanmerix;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lanmerix.activities.CustomPlayerActivity;
import com.lanmerix.activities.MainActivity;
import com.lanmerix.objects.Media;
import com.lanmerix.objects.Playlist;
import com.lanmerix.utils.Storage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

import lib.player.MediaBase;
import lib.player.Player;
import lib.player.PlayerService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Playback from the current playlist, the player bar, the full player, the notification. */
public class PlaybackTest extends Host {

	static final String MEDIA = "http://127.0.0.1:18080/media/lab-notes-%d.mp3";
	final Application app = RuntimeEnvironment.getApplication();
	MainActivity main;

	/**
	 * MainActivity, then a stored playlist of three medias made current as the playlists screen does;
	 * the device's decoder knows each as a 60 s media that takes a second to prepare.
	 */
	void start() {
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		idleUntil(() -> Player.GetCurrentPlaylist() != null);
		Playlist playlist = new Playlist();
		playlist.id = playlist.title = "Lab Notes";
		for (int i = 1; i <= 3; i++) {
			String uri = String.format(MEDIA, i);
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri), new ShadowMediaPlayer.MediaInfo(60000, 1000));
			playlist.AddMedia(new Media("{\"id\":\"" + uri + "\",\"title\":\"Lab notes " + i + "\"}"));
		}
		Storage.SavePlaylist(playlist);
		App.SetCurrentPlaylist(Storage.GetPlaylist("Lab Notes"));
		idleUntilShown(main.findViewById(R.id.fragment_playlist), "2. Lab notes 2");
	}

	/** The row's play button, then the device creates and starts the service the app asked for. */
	PlayerService playRow(int row) {
		ListView list = (ListView) main.findViewById(R.id.fragment_playlist).findViewById(R.id.listView);
		click(list.getChildAt(row), R.id.button_play);
		prepare(row);
		return startedService();
	}

	/**
	 * The media at the index prepares, then plays. (An idle of the main looper while a screen's progress
	 * bar runs moves the clock on, so preparation may already be over.)
	 */
	static void prepare(int index) {
		idleUntil(() -> Player.GetMediaIx() == index
				&& (Player.IsPlaying() || Player.MediaPlayer != null && shadowOf(Player.MediaPlayer).getState() == ShadowMediaPlayer.State.PREPARING));
		shadowOf(RuntimeEnvironment.getApplication().getMainLooper()).idleFor(Duration.ofSeconds(1));
		idleUntil(() -> Player.IsPlaying() && Player.GetMediaIx() == index);
	}

	/** The device creates and starts the service the app asked for. */
	PlayerService startedService() {
		return Robolectric.buildService(PlayerService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1).get();
	}

	ShadowNotificationManager notifications() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
	}

	/** The player notification's views as the status bar shows them (null when there is none). */
	View notification() {
		Notification n = notifications().getNotification(1);
		return n == null ? null : n.contentView.apply(app, null);
	}

	static String title(View view) {
		return view == null ? null : ((TextView) view.findViewById(R.id.text_title)).getText().toString();
	}

	/** Taps a button of the screen once it is shown and enabled. */
	static void click(View root, int id) {
		final View button = root.findViewById(id);
		idleUntil(() -> button.isShown() && button.isEnabled());
		button.performClick();
		idleUntil(() -> true);
	}

	/** Taps a button of the player notification once the notification shows it. */
	void tap(int id) {
		idleUntil(() -> notification().findViewById(id).getVisibility() == View.VISIBLE);
		notification().findViewById(id).performClick();
		idleUntil(() -> true);
	}

	/** Playback is paused and the player has done pausing (a play before that would find it still playing). */
	static void paused() {
		idleUntil(() -> !Player.IsPlaying() && Player._state == Player.STATES.Paused);
	}

	static boolean near(int expected) {
		return Math.abs(Player.getCurrentPosition() - expected) < 50;
	}

	/** A skip button moves the playing media by the offset; a second of playback follows. */
	static void skip(Runnable button, int offset) {
		final int target = Player.getCurrentPosition() + offset;
		button.run();
		idleUntil(() -> near(target));
		shadowOf(RuntimeEnvironment.getApplication().getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	/** A finger taps the middle of the seek bar; the playing media moves there. */
	static void seekToMiddle(SeekBar seek) {
		float x = seek.getPaddingLeft() + (seek.getWidth() - seek.getPaddingLeft() - seek.getPaddingRight()) / 2f;
		long t = SystemClock.uptimeMillis();
		seek.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 1, 0));
		seek.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, 1, 0));
		assertEquals(0.5, seek.getProgress() / (double) seek.getMax(), 0.1);
		final int target = (int) (seek.getProgress() / (double) seek.getMax() * 60000);
		idleUntil(() -> near(target));
	}

	// a row's play button plays that media in list; the notification shows it and the history records it.
	@Test
	public void rowPlaysInListNotifiesAndRecordsHistory() {
		start();
		playRow(1);
		assertEquals(String.format(MEDIA, 2), Player.GetCurrentMedia().GetUri());
		assertEquals(1, Player.GetMediaIx());
		idleUntilShown(main.findViewById(R.id.fragment_playlist), "(now playing)");
		idleUntil(() -> "Lab notes 2".equals(title(notification())));
		idleUntil(() -> {
			for (MediaBase m : Storage.GetHistory())
				if (m.GetUri().equals(String.format(MEDIA, 2)))
					return true;
			return false;
		});

		// with the last media heard to its end, the second one ends and the repeated list starts over at the first
		MediaBase last = Player.GetCurrentPlaylist().Medias.get(2);
		last.Position = last.duration = 60000;
		shadowOf(main.getMainLooper()).idleFor(Duration.ofSeconds(60));
		prepare(0);
		assertEquals(0, last.Position);
	}

	// the player bar queues next and back while stopped, plays (next and back off while preparing), skips 15 s, seeks,
	// pauses, stars and opens the full player.
	@Test
	public void playerBarDrivesThePlayer() {
		start();
		View bar = main.findViewById(R.id.fragment_player);
		idleUntilShown(bar, "Lab notes 1");
		click(bar, R.id.button_next);
		idleUntilShown(bar, "Lab notes 2");
		click(bar, R.id.button_back);
		idleUntilShown(bar, "Lab notes 1");
		assertFalse(Player.IsPlaying());

		click(bar, R.id.button_play);
		idleUntil(() -> !bar.findViewById(R.id.button_next).isEnabled() && !bar.findViewById(R.id.button_back).isEnabled());
		prepare(0);
		shadowOf(main.getMainLooper()).idleFor(Duration.ofSeconds(20));
		skip(() -> click(bar, R.id.button_rew), -15000);
		skip(() -> click(bar, R.id.button_ff), 15000);

		seekToMiddle((SeekBar) bar.findViewById(R.id.seekBar));

		click(bar, R.id.button_pause);
		paused();

		click(bar, R.id.button_star);
		assertTrue(Storage.IsFavorite(String.format(MEDIA, 1)));
		click(bar, R.id.button_star);
		assertFalse(Storage.IsFavorite(String.format(MEDIA, 1)));

		((ViewGroup) bar).getChildAt(0).performClick();
		assertEquals(CustomPlayerActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	// the full player's controls, its favourite star, and the sleep timer (cancelled from the snackbar, then run down).
	@Test
	public void fullPlayerControlsStarAndSleepTimer() {
		start();
		View bar = main.findViewById(R.id.fragment_player);
		idleUntilShown(bar, "Lab notes 1");
		((ViewGroup) bar).getChildAt(0).performClick();
		CustomPlayerActivity player = Robolectric.buildActivity(CustomPlayerActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		View root = player.findViewById(R.id.root);
		idleUntilShown(root, "Lab notes 1");
		click(root, R.id.button_next);
		idleUntilShown(root, "Lab notes 2");
		click(root, R.id.button_prev);
		idleUntilShown(root, "Lab notes 1");

		click(root, R.id.button_play);
		prepare(0);
		PlayerService service = startedService();
		shadowOf(main.getMainLooper()).idleFor(Duration.ofSeconds(20));
		skip(() -> click(root, R.id.button_rew), -15000);
		skip(() -> click(root, R.id.button_forward), 15000);
		seekToMiddle((SeekBar) root.findViewById(R.id.seekBar));
		click(root, R.id.button_pause);
		paused();
		click(root, R.id.button_play);
		idleUntil(() -> Player.IsPlaying());

		shadowOf(player).clickMenuItem(R.id.action_favorite);
		assertTrue(Storage.IsFavorite(String.format(MEDIA, 1)));
		shadowOf(player).clickMenuItem(R.id.action_favorite);
		assertFalse(Storage.IsFavorite(String.format(MEDIA, 1)));

		shadowOf(player).clickMenuItem(R.id.action_sleep);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		idleUntilShown(root, "sleep timer: 10");
		click(player.getWindow().getDecorView(), R.id.sb__action);
		tick();
		assertFalse(texts(root).contains("sleep timer: 10"));
		assertTrue(Player.IsPlaying());

		shadowOf(player).clickMenuItem(R.id.action_sleep);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		for (int minutes = 9; minutes > 0; minutes--) {
			tick();
			assertEquals(minutes, PlayerService.SleepMinutes);
		}
		assertTrue(Player.IsPlaying());
		tick();
		idleUntil(() -> !Player.IsPlaying());
		assertTrue(shadowOf(service).isStoppedBySelf());
		click(root, R.id.button_next); // with the service stopped, no player notification is left or posted again
		assertNull(notification());
	}

	void tick() {
		app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
		idleUntil(() -> true);
	}

	// the notification's buttons pause, play, skip, play the next media and close the player.
	@Test
	public void notificationButtonsDriveThePlayer() {
		start();
		PlayerService service = playRow(0);
		idleUntil(() -> "Lab notes 1".equals(title(notification())));
		tap(R.id.button_pause);
		paused();
		tap(R.id.button_play);
		idleUntil(() -> Player.IsPlaying());
		shadowOf(main.getMainLooper()).idleFor(Duration.ofSeconds(20));
		skip(() -> tap(R.id.button_rew), -15000);
		skip(() -> tap(R.id.button_ff), 15000);
		tap(R.id.button_next);
		prepare(1);
		idleUntil(() -> "Lab notes 2".equals(title(notification())));

		// as on a device, the released player throws when asked whether it plays
		shadowOf(Player.MediaPlayer).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
		tap(R.id.button_close);
		idleUntil(() -> !Player.IsPlaying());
		assertEquals(0, notifications().size());
		assertTrue(shadowOf(service).isStoppedBySelf());
		// once the stop is done, another app takes the audio focus for good: no player is left to stop
		idleUntil(() -> idle(bolts.Task.BACKGROUND_EXECUTOR));
		Player.Instance.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
	}

	// a ringing or off-hook call pauses and the idle state resumes with the progress going on, also after a pause and play
	// from the bar; unplugging the headset pauses.
	@Test
	public void callsAndHeadsetUnplugPause() {
		app.sendStickyBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
		start();
		playRow(0);
		View bar = main.findViewById(R.id.fragment_player);
		click(bar, R.id.button_pause);
		paused();
		click(bar, R.id.button_play);
		idleUntil(() -> Player.IsPlaying());
		ShadowTelephonyManager phone = shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE));
		for (int call : new int[]{TelephonyManager.CALL_STATE_RINGING, TelephonyManager.CALL_STATE_OFFHOOK}) {
			phone.setCallState(call);
			idleUntil(() -> !Player.IsPlaying());
			shadowOf(main.getMainLooper()).idleFor(Duration.ofSeconds(2));
			phone.setCallState(TelephonyManager.CALL_STATE_IDLE);
			idleUntil(() -> Player.IsPlaying());
		}
		shadowOf(main.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals(Player.getCurrentPosition(), Player.GetCurrentMedia().Position, 1000);
		app.sendStickyBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
		idleUntil(() -> !Player.IsPlaying());
	}
}
