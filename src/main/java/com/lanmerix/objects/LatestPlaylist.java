/*
 * A system playlist "(latest)" that merges the newest medias of every feed and persists itself as
 * JSON in private shared preferences. It is loaded by GetLatestPlaylist or built fresh by
 * BuildLatestPlaylist. Refresh runs a feed update in the background and relays each new media and
 * the final completion to this playlist's listeners.
 */
package com.lanmerix.objects;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.lanmerix.App;
import com.lanmerix.R;
import com.lanmerix.utils.FeedsUpdater;
import com.lanmerix.utils.FeedsUpdater.OnOnCompletedListener;
import com.lanmerix.utils.Settings;
import com.lanmerix.utils.Storage;
import com.lanmerix.utils.Task;

import lib.player.MediaBase;
import lib.player.PlaylistBase;
import lib.player.PlaylistBase.PlaylistType;

import rx.Subscription;
import rx.functions.Action1;

public class LatestPlaylist extends Playlist {

	public LatestPlaylist() {
		super();
		Type = PlaylistType.SYSTEM;
		id = "(latest)";
		title = "(latest)";
	}

	public LatestPlaylist(String str) {
		super(str);
		Type = PlaylistType.SYSTEM;
		id = "(latest)";
		title = "(latest)";
	}

	/**
	 * Returns null both when nothing has been saved and when reading or parsing throws; a loaded
	 * list is re-sorted by date before it is returned.
	 */
	public static Playlist GetLatestPlaylist() {
		try {
			String pref_name = App.Resources().getString(R.string.shared_pref_latest_playlist);
			SharedPreferences sharedPreferences = App.Context().getSharedPreferences(pref_name,
					Context.MODE_PRIVATE);
			String json = sharedPreferences.getString(pref_name, null);
			if (json != null) {
				LatestPlaylist latest = new LatestPlaylist(json);
				latest.SortMediasByDate(true);
				return latest;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}

	/**
	 * Feeds with a null id are skipped. Each remaining feed is sorted in place and contributes at
	 * most latestMaxMedias items from its head, so 3 feeds with a cap of 5 give at most 15 medias.
	 */
	public static LatestPlaylist BuildLatestPlaylist() {
		LatestPlaylist latestPlaylist = new LatestPlaylist();
		for (PlaylistBase playlist : Storage.GetAllFeeds())
			if (playlist.id != null) {
				playlist.SortMediasByDate(true);
				for (int i = 0; i < playlist.Medias.size()
						&& i < Settings.latestMaxMedias()/* per each feed */; i++) {
					MediaBase media = playlist.Medias.get(i);
					// Mutates the feed's own media object so each merged item still records which
					// feed it came from.
					media.playlist = playlist.GetId();
					latestPlaylist.Medias.add(media);
				}
			}
		// The merged list is sorted again because the per-feed slices are appended one feed after
		// another.
		latestPlaylist.SortMediasByDate(true);
		return latestPlaylist;
	}

	@Override
	public boolean Save() {
		String pref_name = App.Resources().getString(R.string.shared_pref_latest_playlist);
		SharedPreferences sharedPreferences = App.Context().getSharedPreferences(pref_name,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString(pref_name, ToJson());
		editor.commit();
		return true;
	}

	@Override
	public AsyncTask SaveAsync() {
		return new AsyncTask() {
			@Override
			protected Object doInBackground(Object[] params) {
				String pref_name = App.Resources().getString(R.string.shared_pref_latest_playlist);
				SharedPreferences sharedPreferences = App.Context().getSharedPreferences(pref_name,
						Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = sharedPreferences.edit();
				editor.putString(pref_name, ToJson());
				editor.commit();
				return null;
			}
		}.execute();
	}

	/**
	 * Static, so it is shared by every LatestPlaylist instance.
	 */
	static Subscription _newMediaSubscription;

	@Override
	public void Refresh() {
		_refreshTask = Task.Run(new Runnable() {
			@Override
			public void run() {
				// Like the completion listener, only the latest refresh is told of new medias: its
				// subscription replaces the one an earlier refresh made.
				if (_newMediaSubscription != null)
					_newMediaSubscription.unsubscribe();
				_newMediaSubscription = FeedsUpdater.OnNewMediaSubjectEvent.subscribe(new Action1<MediaBase>() {
					@Override
					public void call(MediaBase t) {
						notifyOnNewMediaFoundListeners(t);
					}
				});
				FeedsUpdater.SetOnOnCompletedListener(new OnOnCompletedListener() {
					@Override
					public void OnOnCompleted() {
						notifyOnRefreshedListeners();
					}
				});
				// The subscription and completion listener are set before the update starts, so no
				// early new-media or completion event is missed.
				FeedsUpdater.UpdateFeeds(false);
			}
		});
	}

}
