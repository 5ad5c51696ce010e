/*
 * Sets up the application process: it installs a crash handler, creates the shared Player, chooses
 * the current playlist and wires player and download events to storage and the UI. On first open
 * the smart list becomes current and is saved. On later opens the stored playlist is loaded,
 * unless the player already has one. Finished play-later items are removed from the list, from
 * storage and from disk, and each prepared media is added to history in the background. The static
 * helpers reach the visible playlist through MainActivity.currentPlaylistFragment, and all of them
 * need mContext, which onCreate sets first.
 */
package com.lanmerix;

import android.app.Application;
import android.content.Context;
import android.content.res.Resources;

import com.lanmerix.activities.MainActivity;
import com.lanmerix.objects.PlayLater;
import com.lanmerix.objects.SmartList;
import com.lanmerix.receivers.BootCompletedReceiver;
import com.lanmerix.utils.Downloader;
import com.lanmerix.utils.Storage;
import com.lanmerix.utils.Task;
import com.lanmerix.utils.Utils;

import lib.player.MediaBase;
import lib.player.Player;
import lib.player.PlayerBase;
import lib.player.PlayerNotification;
import lib.player.PlayerService;
import lib.player.PlaylistBase;

public class App extends Application {

	public static Player _player;

	@Override
	public void onCreate() {

		super.onCreate();
		// Set before InitPlayer and the listeners, since the Player, PlayerService and the static
		// Context(), Resources() and string() helpers all read it.
		mContext = getApplicationContext();

		// handle uncaught exceptions
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {

			@Override
			public void uncaughtException(Thread thread, Throwable e) {
				handleUncaughtException(thread, e);
			}
		});

		// initialize player
		InitPlayer();

		// set default current playlist
		if (Storage.GetAppOpenCount() == 0) {

			// default
			SetCurrentPlaylist(SmartList.Get());
		} else {

			// stored last time
			if (Player.GetCurrentPlaylist() == null) {
				// Player.SetCurrentPlaylist is called directly rather than App.SetCurrentPlaylist,
				// so the value just read from Storage is not written back.
				Player.SetCurrentPlaylist(Storage.GetCurrentPlaylist());
			}
		}

		// assign current playlist event
		Player.addOnPlaylistChangedListener(new PlayerBase.OnPlaylistChangedListener() {

			@Override
			public void OnPlaylistChanged() {
				ReloadCurrentPlaylistUI();
			}
		});

		// assign on play complete event
		Player.addOnPlayCompleteListener(new PlayerBase.OnPlayCompleteListener() {

			@Override
			public void OnPlayComplete(MediaBase media) {
				// Only a PlayLater playlist consumes its items. Other playlists keep a finished
				// media.
				if (Player.GetCurrentPlaylist() instanceof PlayLater) {

					// remove play later media from play list
					Player.GetCurrentPlaylist().RemoveMedia(media);
					Storage.RemovePlayLater(media.id);
					PlayLater.clearCache();
					// The cache is cleared before the refresh so the list is rebuilt without the
					// removed media.
					RefreshCurrentPlaylistUI();

					// delete the file
					Downloader.Delete(media.id);
				}
			}
		});

		// a download queued or done changes how the current playlist's medias show and play
		Downloader.addOnDownloadingListeners(new Downloader.OnDownloadingListener() {

			@Override
			public void OnDownloading(String url) {
				RefreshCurrentPlaylistUI();
			}
		});

		// schedule updating feeds
		if (!BootCompletedReceiver.isFeedsUpdateRegistered) {
			// The flag check keeps the feed update alarm from being registered a second time.
			BootCompletedReceiver.registerFeedsUpdateAlarm(this);
		}

		// keep last played
		Player.addOnPreparedListener(new PlayerBase.OnPreparedListener() {

			@Override
			public void OnPrepared(final MediaBase media) {
				// The history write goes through Task.Run instead of running inside the prepared
				// callback.
				Task.Run(new Runnable() {

					@Override
					public void run() {
						Storage.AddHistory(media);
					}
				});
			}
		});
	}

	/**
	 * Field initializers run when the Application is constructed, before onCreate replaces the
	 * default handler, so this holds the handler that was in place before.
	 */
	Thread.UncaughtExceptionHandler _defaultUncaughtHandler = Thread.getDefaultUncaughtExceptionHandler();

	public void handleUncaughtException(Thread thread, Throwable e) {

		e.printStackTrace();

		// save logcat
		Utils.extractLogToFile();

		// close services
		PlayerService.StopService();

		// Passing the error to the earlier handler keeps the platform's normal crash handling
		// after the log is saved and the service is stopped.
		_defaultUncaughtHandler.uncaughtException(thread, e);
	}

	private static Context mContext;

	public static Context Context() {
		return mContext;
	}

	private void InitPlayer() {

		_player = new Player(mContext);

		// init service
		PlayerService.InitContext(mContext);

		// set activity to launch on app notification
		PlayerNotification.PendingIntentActivity = MainActivity.class;
	}

	/** return false if currentPlaylist not loaded yet */
	public static boolean IsCurrentPlaylist(String id) {
		// Returns false for a null id as well as before any playlist is current.
		return (id != null && Player.GetCurrentPlaylist() != null && id.equals(Player.GetCurrentPlaylist().GetId()));
	}

	public static void SetCurrentPlaylist(PlaylistBase playlist) {

		Player.SetCurrentPlaylist(playlist);
		// Stores the id and the simple class name, or null for both when the playlist is null.
		Storage.SetCurrentPlaylist((playlist == null ? null : playlist.GetId()), (playlist != null ? playlist.getClass().getSimpleName() : null));
	}

	/**
	 * A full reload: the cache is reset, the info bar is updated and the list is loaded again. It
	 * does nothing to the UI when the fragment is not shown.
	 */
	public static void ReloadCurrentPlaylistUI() {

		PlaylistBase current = Player.GetCurrentPlaylist();
		if (current != null) {
			current.resetCache();
		}

		if (MainActivity.currentPlaylistFragment != null) {
			MainActivity.currentPlaylistFragment.UpdatePlaylistInfoBar();
			MainActivity.currentPlaylistFragment.LoadList();
		}
	}

	/**
	 * A lighter refresh: after the cache reset, only the medias adapter is told its data changed.
	 * The list is not loaded again.
	 */
	public static void RefreshCurrentPlaylistUI() {

		PlaylistBase current = Player.GetCurrentPlaylist();
		if (current != null) {
			current.resetCache();
		}

		if (MainActivity.currentPlaylistFragment != null && MainActivity.currentPlaylistFragment.playlistMediasFragment != null) {
			MainActivity.currentPlaylistFragment.playlistMediasFragment.notifyDataSetChanged();
		}
	}

	public static void UpdatePlaylistInfoBar() {
		if (MainActivity.currentPlaylistFragment != null) {
			MainActivity.currentPlaylistFragment.UpdatePlaylistInfoBar();
		}
	}

	/**
	 * Does nothing when no playlist is current. Otherwise it saves right after adding the media.
	 */
	public static void AddMediaToCurrentPlaylist(MediaBase media) {
		PlaylistBase current = Player.GetCurrentPlaylist();
		if (current != null) {

			current.AddMedia(media);
			current.Save();
		}
	}

	public static Resources Resources() {
		return Context().getResources();
	}

	public static String string(int resid) {
		return Resources().getString(resid);
	}
}
