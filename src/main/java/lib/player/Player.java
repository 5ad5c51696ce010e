/*
 * Drives one shared MediaPlayer through static state: the current playlist and media, a STATES
 * value, and flags for headset and call interruption. Static entry points either call the single
 * Instance directly or hand the work to a background Task. play() releases and rebuilds the
 * MediaPlayer, and the prepared callback seeks to the saved Position and starts playback. Handler
 * ticks then publish the media on ProgressEvents. Positions are written back to the media and
 * saved with the playlist on pause, stop, seek and completion. Several static calls do nothing or
 * return false until a Player has been constructed, since they check _context or Instance.
 */
package lib.player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.PowerManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import bolts.Task;

import java.util.Random;
import java.util.concurrent.Callable;

import lib.external.CustomVideoView2;
import lib.player.activities.VideoPlayerActivity;

import rx.subjects.PublishSubject;

public class Player extends PlayerBase implements AudioManager.OnAudioFocusChangeListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
	/**
	 * The last constructed Player; the static entry points forward to it.
	 */
	public static Player Instance = null;

	public static final String BROADCAST_ACTION = "com.lanmerix.Player.BROADCAST_ACTION";

	/**
	 * Set by the constructor. While it is null the static Play methods return false.
	 */
	static Context _context;

	/**
	 * Step in milliseconds used by Rewind and Forward.
	 */
	public static int SkipMilliSeconds = 15000;

	/**
	 * Null whenever nothing is queued, which IsQueued tests. stop, onError and audio focus loss
	 * release it and set it back to null.
	 */
	public static MediaPlayer MediaPlayer;
	public static CustomVideoView2 VideoView;
	/**
	 * When true, playNext does nothing and saveMediaPosition skips saving. PlayInList clears it,
	 * and SetCurrentPlaylist sets it while something is still playing.
	 */
	public static boolean IsSinglePlayMode = false;
	static PlaylistBase _currentPlaylist;
	/**
	 * Cached current item. When it is null, GetCurrentMedia fills it from the playlist's index.
	 */
	static MediaBase _currentMedia;
	/**
	 * SetCurrentPlaylist sets this to null. Preparing makes Pause cancel instead of pausing, and
	 * Paused lets play resume in place.
	 */
	public static STATES _state;

	static boolean _isHeadsetPlugged;
	/**
	 * Set by CallStateListener when a call paused playback, and cleared when it restarts it.
	 */
	static boolean _playingInterupted;

	/**
	 * The pending repeating seek, kept so that a new FastSeek or RemoveFastSeek can cancel it.
	 */
	static SeekRunnable _seekRunnable;
	static Intent _broadcastIntent;

	public Player(Context context) {
		Instance = this;
		_context = context;

		_broadcastIntent = new Intent(BROADCAST_ACTION);
	}

	/**
	 * Built with the no-argument constructor, so it posts to the Looper of the thread that first
	 * loads Player. Progress and seek runnables run there.
	 */
	final static Handler _handler = new Handler();
	
	/**
	 * Receives the current media about once a second during playback, with its Position updated,
	 * from ProgressRunnable.
	 */
	public static PublishSubject<MediaBase> ProgressEvents = PublishSubject.create();

	static Runnable _sendProgressUpdates = new ProgressRunnable();

	/**
	 * Any pending tick is removed first, so repeated calls never run two progress loops. The zero
	 * delay posts the first tick right away.
	 */
	final void sendProgressUpdates() {
		stopProgressUpdates();
		_handler.postDelayed(_sendProgressUpdates, 0);
	}

	private void stopProgressUpdates() {
		_handler.removeCallbacks(_sendProgressUpdates);
	}

	/**
	 * Builds a fresh MediaPlayer for the media's play URI and starts asynchronous preparation. A
	 * true result means only that prepareAsync was reached, not that playback began. On a null URI
	 * or an exception it notifies error listeners and returns false. The prepared callback runs on
	 * a background task: it records the media, seeks to its saved Position, starts, sets Playing,
	 * stores a positive duration and starts the progress ticks.
	 */
	public boolean InitMediaPlayer(final MediaBase media) {
		try {
			logInfo("begin InitMediaPlayer()");

			String uri = media.GetPlayUri();
			if (uri != null) {

				Uri.parse(uri);

				MediaPlayer = new MediaPlayer();
				logInfo("begin MediaPlayer.setDataSource");
				MediaPlayer.setDataSource(uri);
				logInfo("end MediaPlayer.setDataSource");
				MediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
					public void onPrepared(MediaPlayer arg0) {
						Task.callInBackground(new Callable<Object>() {
							@Override
							public Object call() {
								try {

									logInfo("Prepared");
									_currentMedia = media;

									MediaPlayer.seekTo(media.Position);
									logInfo("Seeked:" + media.Position);

									MediaPlayer.start();
									logInfo("Started");

									_state = STATES.Playing;

									// A duration of 0 or less leaves the media's stored duration
									// as it was.
									int duration = GetDuration();

									if (duration > 0)
										GetCurrentMedia().duration = duration;

									logInfo("duration: " + duration);
									
									notifyOnPreparedListeners(GetCurrentMedia());
									
									notifyOnStateChangedListeners();

									sendProgressUpdates();
								} catch (Exception ex) {
									notifyOnErrorListeners(ex);
									logException(ex);
								}

								return null;
							}
						});
					}
				});
				MediaPlayer.setOnErrorListener(this);
				MediaPlayer.setOnCompletionListener(this);
				// Keeps the CPU awake while playing; this needs the WAKE_LOCK permission.
				MediaPlayer.setWakeMode(_context, PowerManager.PARTIAL_WAKE_LOCK);

				logInfo("prepareAsync()");
				MediaPlayer.prepareAsync();

				if (MediaPlayer != null) {

					return true;
				}
				else
					notifyOnErrorListeners(new Exception("Could not play: " + uri));
			}
			else
				notifyOnErrorListeners(new Exception("Uri NULL!"));

		}
		catch (Exception ex) {
			notifyOnErrorListeners(ex);
			logException(ex);
		}

		return false;
	}

	/**
	 * One listener object is kept so that unregisterPhoneStateListener can pass the same instance
	 * to TelephonyManager.listen.
	 */
	PhoneStateListener _phoneStateListener = new CallStateListener(this);

	public void registerPhoneStateListener() {
		unregisterHeadsetUnplug();

		TelephonyManager mgr = (TelephonyManager) _context.getSystemService(Context.TELEPHONY_SERVICE);
		if (mgr != null) {
			// Call-state events go to CallStateListener, which pauses and restarts playback around
			// calls.
			mgr.listen(_phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
		}
	}

	public void unregisterPhoneStateListener() {
		try {
			TelephonyManager mgr = (TelephonyManager) _context.getSystemService(Context.TELEPHONY_SERVICE);
			if (mgr != null) {
				// LISTEN_NONE with the same listener object stops its events. Errors are ignored,
				// so unregistering never throws.
				mgr.listen(_phoneStateListener, PhoneStateListener.LISTEN_NONE);
			}
		}
		catch (Exception e) {
		}
	}

	public BroadcastReceiver _headsetUnplugReceiver = new HeadsetUnplugReceiver(this);

	private void registerHeadsetUnplug() {

		// Unregistering first means the receiver is registered at most once.
		// unregisterHeadsetUnplug ignores the exception raised when it was not registered.
		unregisterHeadsetUnplug();

		IntentFilter filter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
		// ACTION_HEADSET_PLUG is a sticky broadcast, so the current plug state arrives right after
		// registering and sets _isHeadsetPlugged.
		_context.registerReceiver(_headsetUnplugReceiver, filter);
	}

	final void unregisterHeadsetUnplug() {
		try {
			_context.unregisterReceiver(_headsetUnplugReceiver);
		}
		catch (Exception ex) {
		}
	}

	/**
	 * Runs on a background task, so the new playlist is in place only after that task finishes. If
	 * something is playing, it keeps playing in single-play mode so playNext will not advance in
	 * the new list. Otherwise the cached media is dropped, and the next GetCurrentMedia reads from
	 * the new list's index. The state is reset to null before playlist listeners are notified.
	 */
	public static void SetCurrentPlaylist(final PlaylistBase playlist) {
		Task.callInBackground(new Callable<Object>() {
			@Override
			public Object call() {
				if (Player.IsPlaying()) {

					if (IsSinglePlayMode == false) {
						IsSinglePlayMode = true;
					}
				}
				else {
					_currentMedia = null;
				}

				_currentPlaylist = playlist;
				_state = null;

				notifyOnPlaylistChangedListeners();

				return null;
			}
		});
	}

	public static PlaylistBase GetCurrentPlaylist() {
		return _currentPlaylist;
	}

	/**
	 * Returns the cached media, or fills the cache from the playlist's index, resetting an
	 * out-of-range index to 0. Example: index 7 on a 3-item list becomes 0, and item 0 is
	 * returned. The result is null with no playlist or an empty one.
	 */
	public static MediaBase GetCurrentMedia() {
		if (_currentMedia != null)
			return _currentMedia;

		if (_currentPlaylist != null && _currentPlaylist.Medias.size() > 0) {
			if (GetMediaIx() >= 0 && GetMediaIx() < _currentPlaylist.Medias.size())
				_currentMedia = _currentPlaylist.Medias.get(GetMediaIx());
			else {
				_currentPlaylist.SetMediaIndex(0);
				_currentMedia = _currentPlaylist.Medias.get(0);
			}
		}

		return _currentMedia;
	}

	/**
	 * An out-of-range index, such as -1 or the list size, falls back to item 0 and resets the
	 * playlist index to 0. An empty list gives null.
	 */
	public static MediaBase GetMediaByIndex(int index) {
		if (_currentPlaylist != null && _currentPlaylist.Medias.size() > 0 && index >= 0 && index < _currentPlaylist.Medias.size())
			return _currentPlaylist.Medias.get(index);
		else if (_currentPlaylist.Medias.size() > 0) {
			_currentPlaylist.SetMediaIndex(0);
			return _currentPlaylist.Medias.get(0);
		}

		return null;
	}

	/**
	 * Runs on the caller's thread, unlike PlayNext and PlayPrev. Returns false only when no Player
	 * has been constructed.
	 */
	public static boolean PlayInList(int index) {

		if (_context != null) {
			Instance.playInList(index);
			return true;
		}

		return false;

	}

	/**
	 * Stopping a playing item releases the player, which rules out resuming. Only a paused current
	 * item is resumed in place; any other item is played afresh, and single-play mode is left so
	 * playNext can advance.
	 */
	private void playInList(int index) {
		if (IsPlaying()) {
			stop();
		}

		MediaBase item = GetMediaByIndex(index);

		// resume is tried only when shouldResume holds. If resume fails, the item is played
		// afresh.
		if (!shouldResume(item) || !Instance.resume()) {
			play(item);
			SetMediaIx(index);

			IsSinglePlayMode = false;
		}
	}

	/**
	 * When the same URI is already queued, resuming is tried first. Otherwise, or if resuming
	 * fails, the current player is stopped and released and the media is played on its own.
	 * IsSinglePlayMode is left as it is.
	 */
	public static boolean PlaySingle(MediaBase media) {

		if (_context != null) {
			if (IsQueued()) {
				if (GetCurrentMedia().GetPlayUri().equals(media.GetPlayUri())) {
					if (Instance.resume())
						return true;
				}
			}

			Instance.stop();

			_currentMedia = media;

			Instance.playSingle(media);
			return true;
		}

		return false;
	}

	private void playSingle(MediaBase media) {
		logInfo("Begin PlaySingle: " + media.GetPlayUri());

		if (IsPlaying()) {
			stop();
		}

		_currentMedia = media;

		play();
	}

	/**
	 * Seeks to the stored Position before starting, so playback continues from the point that
	 * Pause and the progress ticks last recorded.
	 */
	private boolean tryStart() {
		logInfo("tryStart");

		try {
			MediaPlayer.seekTo(GetCurrentMedia().Position);
			MediaPlayer.start();

			return true;
		}
		catch (Exception ex) {
			logException(ex);
		}

		return false;
	}

	/**
	 * Plays the current media on the caller's thread. Returns false only when no Player exists.
	 */
	public static boolean Play() {
		if (_context != null) {
			Instance.play();
			return true;
		}

		return false;
	}

	private void play() {

		MediaBase media = GetCurrentMedia();
		play(media);
	}

	/**
	 * A paused current item resumes in place. Otherwise the headset receiver is dropped, playback
	 * is stopped, the state becomes Preparing and the player is rebuilt. Call and headset
	 * listeners are registered as soon as preparation is requested, while playback itself begins
	 * later in the prepared callback.
	 */
	synchronized private void play(final MediaBase media) {

		logInfo("Begin play(): " + media.GetPlayUri());

		if (shouldResume(media) && Instance.resume())
			return;

		unregisterHeadsetUnplug();

		if (IsPlaying()) {
			Instance.stop();
		}

		_currentMedia = media;
		_state = STATES.Preparing;
		notifyOnPreparingListeners();

		playAudio(media);
		// The item is marked as played as soon as preparation is requested, not when it actually
		// starts.
		media.Played = true;

		registerPhoneStateListener();
		registerHeadsetUnplug();
	}

	/**
	 * Only moves the index and marks the state Stopped; nothing is played. Index 0 wraps to the
	 * last item: in a 4-item list, 0 becomes 3.
	 */
	public static void queuePrev() {
		if (_currentPlaylist != null && _currentPlaylist.Medias.size() > 0) {

			int newIx = 0;

			if (_currentPlaylist.GetMediaIndex() == 0)
				newIx = _currentPlaylist.Medias.size() - 1;
			else
				newIx = _currentPlaylist.GetMediaIndex() - 1;

			_state = STATES.Stopped;
			SetMediaIx(newIx);

			notifyOnStateChangedListeners();
		}
	}

	/**
	 * The index wraps with modulo: index 3 in a 4-item list gives (3 + 1) % 4 = 0.
	 */
	public static void queueNext() {
		if (_currentPlaylist != null && _currentPlaylist.Medias.size() > 0) {
			int newIx = (_currentPlaylist.GetMediaIndex() + 1) % _currentPlaylist.Medias.size();

			_state = STATES.Stopped;
			SetMediaIx(newIx);

			notifyOnStateChangedListeners();
		}
	}

	/**
	 * Runs on a background task, so it returns before the change happens.
	 */
	public static void PlayPrev() {
		Task.callInBackground(new Callable<Object>() {
			@Override
			public Object call() {
				if (Instance != null)
					Instance.playPrev();

				return null;
			}
		});
	}

	/**
	 * Saves the position first, then either restarts the current media or steps back one item and
	 * plays it, wrapping from the first item to the last. With at most one item and a position
	 * within the first five seconds, nothing happens.
	 */
	public void playPrev() {
		if (Instance != null) {
			Player.saveMediaPosition();

			try {
				// Past the first five seconds, "previous" restarts the current media
				if (IsQueued() && getCurrentPosition() > 5000) {
					// Position is cleared as well, because saveMediaPosition only ever raises it
					// and later seeks read it.
					GetCurrentMedia().Position = 0;
					MediaPlayer.seekTo(0);
				}
				else {
					if (_currentPlaylist != null && _currentPlaylist.Medias.size() > 1) {

						if (GetMediaIx() == 0)
							SetMediaIx(_currentPlaylist.Medias.size() - 1);
						else
							SetMediaIx(GetMediaIx() - 1);

						Instance.play();
					}
				}
			}
			catch (Exception ex) {
				Instance.notifyOnErrorListeners(ex);
				logException(ex);
			}
		}
		
	}

	/**
	 * Runs on a background task, so it returns before the next item starts.
	 */
	public static void PlayNext() {
		Task.callInBackground(new Callable<Object>() {
			@Override
			public Object call() {
				if (Instance != null)
					Instance.playNext();

				return null;
			}
		});
	}

	/**
	 * Picks the next index by playlist settings. Shuffle with two or more items picks a random
	 * item. Repeat picks the next unfinished item. Otherwise the next unfinished item is chosen
	 * only if a later item exists.
	 */
	public void playNext() {
		if (IsPlaying()) {
			stop();
		}

		logInfo("begin playNext()");

		// Playback is already stopped at this point, so an early return still leaves the player
		// released.
		if (IsSinglePlayMode == true || _currentPlaylist == null || _currentPlaylist.PlaylistSettings.Continuous == false)
			return;

		if (_currentPlaylist.PlaylistSettings.Shuffle == true && _currentPlaylist.Medias.size() > 1) {
			logInfo("shuffling");

			// The random pick may be the current index again.
			SetMediaIx(new Random().nextInt(_currentPlaylist.Medias.size()));
			GetCurrentMedia().Position = 0;
		}
		else if (_currentPlaylist.PlaylistSettings.Repeat) {
			logInfo("repeating");
			SetMediaIx(findNextUnPlayedIx());

			// When no later item is unfinished, _currentMedia is null by then: every play state is
			// cleared and the list starts over at its first item.
			if (_currentMedia == null) {
				_currentPlaylist.SetAllPlayStates(false);
				SetMediaIx(0);
			}
		}
		else if (GetMediaIx() + 1 < _currentPlaylist.Medias.size())
			SetMediaIx(findNextUnPlayedIx());
		else
			return;

		// A null here means no item was chosen (index -1 or out of range), for example when every
		// later item is near completion. In that case only a state-change notice is sent.
		MediaBase currentMedia = _currentMedia;

		if (currentMedia != null) {
			// Without ResumePosition, each item starts from 0 instead of its saved point.
			if (_currentPlaylist.PlaylistSettings.ResumePosition == false) {
				currentMedia.Position = 0;
			}

			logInfo("playNext: " + currentMedia.GetUri());
			Instance.play(currentMedia);
		}
		else
			notifyOnStateChangedListeners();
	}

	/**
	 * True only for the current item, while paused, with a player still allocated. It compares
	 * ids, so a different media object with the same id also counts.
	 */
	private boolean shouldResume(MediaBase media) {
		
		return _state == STATES.Paused && IsQueued() && media.id.equals(GetCurrentMedia().id);
	}

	/**
	 * Scans forward from the item after the current one to the end of the list, without wrapping,
	 * and returns the first one not near completion, or -1. Example: on a 5-item list at index 4
	 * the scan starts at (4 + 1) % 5 = 0 and checks the whole list; at index 2 it checks only 3
	 * and 4.
	 */
	private int findNextUnPlayedIx() {
		if (_currentPlaylist != null && _currentPlaylist.Medias.size() > 0) {

			for (int i = (GetMediaIx() + 1) % GetCurrentPlaylist().Medias.size(); i < GetCurrentPlaylist().Medias.size(); i++) {
				MediaBase ii = GetCurrentPlaylist().Medias.get(i);
				if (IsNearComplete(ii) == false)
					return i;
			}
		}

		return -1;
	}

	/**
	 * While Preparing, pausing cancels the pending start instead. Otherwise a background task
	 * saves the position and, only if the player is actually playing, pauses it, drops the call
	 * and headset listeners, stops the ticks, sets Paused and notifies listeners.
	 */
	public static void Pause() {
		if (_state == STATES.Preparing)
			CancelCommand();
		else {
			Task.callInBackground(new Callable<Object>() {
				@Override
				public Object call() {
					logInfo("pausing");

					Player.saveMediaPosition();

					if (IsPlaying()) {
						MediaPlayer.pause();

						Instance.unregisterPhoneStateListener();
						Instance.unregisterHeadsetUnplug();

						_handler.removeCallbacks(_sendProgressUpdates);

						_state = STATES.Paused;

						Instance.notifyOnPauseListeners();

						notifyOnStateChangedListeners();
						Log.i(Player.class.getSimpleName(), "paused");
					}

					return null;
				}
			});
		}
	}

	/**
	 * Runs on a background task, so it returns before the player is released.
	 */
	public static void Stop() {

		Task.callInBackground(new Callable<Object>() {
			@Override
			public Object call() {
				if (Instance != null) {

					Instance.stop();
				}

				return null;
			}
		});

	}

	/**
	 * Ticks are stopped and the position saved before teardown, because getCurrentPosition reads
	 * the player that is released below. Listeners hear of the change only if it was playing.
	 * Afterwards IsQueued is false, and _state is left unchanged.
	 */
	final void stop() {
		logInfo("stopping");
		stopProgressUpdates();

		Player.saveMediaPosition();

		try {
			if (IsPlaying()) {
				MediaPlayer.stop();
				notifyOnStateChangedListeners();
			}

			if (MediaPlayer != null) {
				MediaPlayer.reset();
				MediaPlayer.release();
				MediaPlayer = null;
			}

			unregisterPhoneStateListener();
			unregisterHeadsetUnplug();

			Log.i(Player.class.getSimpleName(), "stopped");

		}
		catch (Exception ex) {
			logException(ex);
		}

	}

	/**
	 * A duration of 0 or less stops the player and returns false, so callers fall back to a fresh
	 * play.
	 */
	private boolean resume() {
		logInfo("resuming");

		if (GetDuration() <= 0) {
			stop();
			return false;
		}

		if (Instance.tryStart() == false)
			return false;

		// Re-registers the same listeners that Pause dropped.
		_state = STATES.Playing;
		sendProgressUpdates();
		registerPhoneStateListener();
		registerHeadsetUnplug();
		notifyOnStateChangedListeners();

		return true;
	}

	/**
	 * Stops audio and hands the media to VideoPlayerActivity through _currentMedia.
	 * FLAG_ACTIVITY_NEW_TASK is required when starting an activity from a context that is not an
	 * Activity.
	 */
	synchronized public static void PlayVideo(MediaBase media) {
		if (IsPlaying()) {

			Instance.stop();
		}

		_currentMedia = media;

		Intent i = new Intent(_context, VideoPlayerActivity.class);
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		_context.startActivity(i);
	}

	/**
	 * Tears down any existing player, tolerating errors from stop and reset, and the finally block
	 * releases it before InitMediaPlayer builds a new one.
	 */
	synchronized private void playAudio(final MediaBase media) {
		try {
			logInfo(String.format("begin playAudio(%s)", media.GetPlayUri()));

			if (MediaPlayer != null) {
				try {
					if (IsPlaying()) {
						MediaPlayer.stop();
					}
					MediaPlayer.reset();
				}
				catch (Exception ex) {
					logInfo(ex);
				}
				finally {
					MediaPlayer.release();
				}
			}

			// One retry after a short pause
			if (!InitMediaPlayer(media)) {
				// The failed player is released, then the single retry waits 250 ms.
				if (MediaPlayer != null)
					MediaPlayer.release();
				Thread.sleep(250);
				if (!InitMediaPlayer(media)) {
					logInfo("Could not play: " + media.GetPlayUri());
				}
			}
		}
		catch (Exception ex) {
			if (ex != null) {
				notifyOnErrorListeners(ex);

				logException(ex);
			}
		}

	}

	/**
	 * True when the stored position is at least 95% of the stored duration. Values of 0 or less
	 * count as not complete. Example: 58000 of 60000 ms is about 0.967, so true; 56000 is about
	 * 0.933, so false.
	 */
	public static boolean IsNearComplete(MediaBase media) {
		if (media == null)
			return false;

		logInfo(String.format("IsNearComplete: %s/%s", media.Position, media.duration));

		if (media.Position <= 0 || media.duration <= 0)
			return false;

		// Multiplying by 1.0 forces floating-point division. Integer division would give 0 for
		// anything short of the full duration.
		return 1.0 * media.Position / media.duration >= 0.95;
	}

	/**
	 * Steps back from the live player position. A result below 0 is passed to Seek unchanged.
	 */
	public static void Rewind() {
		if (_currentPlaylist != null)
			Seek(getCurrentPosition() - SkipMilliSeconds);
	}

	public static void Forward() {
		if (_currentPlaylist != null)
			Seek(getCurrentPosition() + SkipMilliSeconds);

	}

	/**
	 * Does nothing unless a player exists.
	 */
	public static void Seek(int position) {

		if (IsQueued() == false)
			return;

		MediaBase currentMedia = GetCurrentMedia();

		if (currentMedia != null) {
			// The target is stored in the media before seekTo, so it is kept even if seekTo
			// throws.
			currentMedia.Position = position;

			try {

				MediaPlayer.seekTo(position);
			}
			catch (Exception e) {
				logException(e);
			}

			Player.saveMediaPosition();
		}

	}

	/**
	 * Replaces any running fast seek. The first jump comes after 100 ms; then SeekRunnable repeats
	 * every 500 ms, moving further each time in the direction of ms's sign, until RemoveFastSeek
	 * is called.
	 */
	public static void FastSeek(int ms) {
		if (_seekRunnable != null)
			_handler.removeCallbacks(_seekRunnable);

		_seekRunnable = new SeekRunnable(ms);
		_handler.postDelayed(_seekRunnable, 100);

	}

	public static void RemoveFastSeek() {
		if (_seekRunnable != null)
			_handler.removeCallbacks(_seekRunnable);
	}

	/**
	 * Updates a positive duration and saves the whole playlist. Skipped in single-play mode, with
	 * no current media, or with no player.
	 */
	public static void saveMediaPosition() {
		try {
			if (IsSinglePlayMode) {
				return;
			}

			MediaBase media = GetCurrentMedia();

			if (media == null || IsQueued() == false)
				return;

			int newPosition = getCurrentPosition();

			// Only a live position ahead of the stored one is written, so this never moves a
			// position backward. Example: stored 30000 and live 12000 keeps 30000.
			if (newPosition > media.Position) {
				media.Position = newPosition;
			}

			int duration = MediaPlayer.getDuration();
			if (duration > 0) {
				media.duration = duration;
			}

			_currentPlaylist.Save();

			logInfo(String.format("saveMediaPosition: %s/%s", media.Position, media.duration));
		}
		catch (Exception ex) {
			logException(ex);
		}
	}

	/**
	 * Returns the stored Position. It is first raised to the live position when that is ahead and
	 * not past the stored duration. Example: stored 10000, live 12000 and duration 60000 give
	 * 12000. Returns -1 when there is no current media.
	 */
	public static int GetCurrentPosition() {
		MediaBase currentMedia = GetCurrentMedia();

		if (currentMedia != null) {
			try {
				if (IsQueued()) {

					int newPosition = getCurrentPosition();

					if (newPosition > currentMedia.Position && newPosition <= currentMedia.duration) {
						currentMedia.Position = newPosition;
					}
				}
			}
			catch (Exception e) {
				logException(e);
			}

			return currentMedia.Position;
		}

		return -1;
	}

	/**
	 * Raw live position. Returns 0 with no player, or when the player throws in its current state.
	 */
	public static int getCurrentPosition() {
		if (MediaPlayer != null) {
			try {
				return MediaPlayer.getCurrentPosition();
			}
			catch (Exception ex) {
				logInfo(ex);
			}
		}

		return 0;
	}

	/**
	 * Returns 0 with no player, or when the player throws in its current state.
	 */
	public static int GetDuration() {
		if (MediaPlayer != null) {
			try {
				return MediaPlayer.getDuration();
			}
			catch (Exception ex) {
				logInfo(ex);
			}
		}

		return 0;
	}

	/**
	 * Returns -1 when there is no playlist.
	 */
	public static int GetMediaIx() {
		return _currentPlaylist != null ? _currentPlaylist.GetMediaIndex() : -1;
	}

	/**
	 * An out-of-range index, including the -1 from findNextUnPlayedIx, clears the current media
	 * and leaves the playlist index unchanged. playNext tests for that null.
	 */
	public static void SetMediaIx(int mediaIx) {
		if (mediaIx >= 0 && mediaIx < _currentPlaylist.Medias.size()) {
			_currentPlaylist.SetMediaIndex(mediaIx);
			_currentMedia = _currentPlaylist.Medias.get(mediaIx);

		}
		else {
			_currentMedia = null;
		}
	}

	public static void SetMediaPlayer(MediaPlayer mediaPlayer) {
		MediaPlayer = mediaPlayer;
	}

	public static boolean IsPreparing() {
		return _state == STATES.Preparing;
	}

	/**
	 * An exception from isPlaying counts as not playing.
	 */
	public static boolean IsPlaying() {

		try {
			if (MediaPlayer != null && MediaPlayer.isPlaying())
				return true;
		}
		catch (Exception ex) {
			logInfo(ex);
		}

		return false;
	}

	public static boolean IsPlaying(String id) {
		return IsPlaying() && GetCurrentMedia().id.equals(id);
	}

	/**
	 * True whenever a player object exists, whether it is preparing, playing or paused.
	 */
	public static boolean IsQueued() {
		return MediaPlayer != null;
	}

	public static boolean HasPlaylist() {
		return _currentPlaylist != null;
	}

	/**
	 * Used by Pause while preparing: on a background task it sets Stopped, notifies listeners,
	 * then releases the player.
	 */
	public static void CancelCommand() {
		if (MediaPlayer != null) {
			Task.callInBackground(new Callable<Object>() {
				@Override
				public Object call() {
					try {

						_state = STATES.Stopped;
						notifyOnCanceledListeners();

						notifyOnStateChangedListeners();

						MediaPlayer.release();
						logInfo("command canceled");
					}
					catch (Exception ex) {
						logInfo(ex);
					}

					return null;
				}
			});
		}
	}


	/**
	 * Saves the position, then branches on whether the media reached 95% of its duration. In
	 * single-play mode the player is released and the ticks stop. Otherwise the position is pinned
	 * to the full duration, so the item counts as finished, and playNext picks the next one. In
	 * both cases play-complete listeners receive the finished media.
	 */
	@Override
	public void onCompletion(MediaPlayer mp) {
		Player.saveMediaPosition();

		MediaBase currentMedia = Player.GetCurrentMedia();

		if (Player.IsNearComplete(currentMedia)) {
			if (IsSinglePlayMode) {
				mp.release();
				_handler.removeCallbacks(_sendProgressUpdates);
			}
			else
			{
				if (currentMedia.duration > 0)
					currentMedia.Position = currentMedia.duration;
				
				playNext();
			}

			notifyOnPlayCompleteListeners(currentMedia);
		}
		else {
			// Playback ended early: start the same media again
			play(currentMedia);
		}

		notifyOnStateChangedListeners();

		logInfo(String.format("onCompletion: %s/%s", currentMedia.Position, currentMedia.duration));
	}

	/**
	 * Returns true only for what == -38, reporting that code as handled. For any other code the
	 * position is saved, listeners are notified, and the player is released and cleared. Returning
	 * false lets MediaPlayer go on to call onCompletion.
	 */
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		String errorMessage = String.format("MediaPlayer.onError: arg1=%s, arg2=%s", what, extra);

		logInfo(errorMessage);

		boolean handled = false;
		// Error -38 is swallowed without releasing the player
		if (what == -38) {
			handled = true;
		}
		else {
			saveMediaPosition();

			notifyOnErrorListeners(new Exception(errorMessage));

			notifyOnStateChangedListeners();

			if (MediaPlayer != null) {
				MediaPlayer.release();
				MediaPlayer = null;
			}
		}

		return handled;
	}

	@Override
	public void onAudioFocusChange(int focusChange) {
		switch (focusChange) {
		case AudioManager.AUDIOFOCUS_GAIN:
			// resume playback
			logInfo("AUDIOFOCUS_GAIN");
			// A player released on AUDIOFOCUS_LOSS is rebuilt for the current media, and a
			// transiently paused one is restarted. The next line restores full volume after
			// ducking.
			if (MediaPlayer == null)
				InitMediaPlayer(GetCurrentMedia());
			else if (!MediaPlayer.isPlaying())
				MediaPlayer.start();
			MediaPlayer.setVolume(1.0f, 1.0f);
			break;

		case AudioManager.AUDIOFOCUS_LOSS:
			logInfo("AUDIOFOCUS_LOSS");

			// Lost focus for an unbounded amount of time: stop playback and release media player
			if (MediaPlayer == null)
				break;
			if (MediaPlayer.isPlaying())
				MediaPlayer.stop();
			MediaPlayer.release();
			MediaPlayer = null;
			break;

		case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
			logInfo("AUDIOFOCUS_LOSS_TRANSIENT");

			// Lost focus for a short time: pause without releasing the media player
			if (MediaPlayer != null && MediaPlayer.isPlaying())
				MediaPlayer.pause();
			break;

		case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
			logInfo("AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK");
			// Lost focus for a short time, but it's ok to keep playing
			// at an attenuated level
			if (MediaPlayer != null && MediaPlayer.isPlaying())
				MediaPlayer.setVolume(.1f, .1f);
			break;
		}

	}

	/**
	 * SetCurrentPlaylist also sets the state to null, alongside these values.
	 */
	public enum STATES {
		Preparing,
		Playing,
		Paused,
		Stopped,
		Errored
	}
	
}
