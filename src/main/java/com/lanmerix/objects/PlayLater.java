/*
 * A system playlist "(play-later)" that persists itself as JSON in private shared preferences. It
 * also offers a static membership check backed by a cached copy loaded from Storage. Calling
 * refreshCache reloads that copy immediately, while clearCache defers the reload to the next
 * check.
 */
package com.lanmerix.objects;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.lanmerix.App;
import com.lanmerix.R;
import com.lanmerix.utils.Storage;

import lib.player.MediaBase;
import lib.player.PlaylistBase;
import lib.player.PlaylistBase.PlaylistType;

public class PlayLater extends Playlist {

	/**
	 * A static snapshot used only by isInPlayLater. Saving an instance does not update it, so
	 * callers refresh or clear it after edits.
	 */
	static PlaylistBase _playLater = null;

	public PlayLater() {
		super();
		Type = PlaylistType.SYSTEM;
		id = "(play-later)";
		title = "(play-later)";
	}

	public PlayLater(String str) {
		super(str);
		Type = PlaylistType.SYSTEM;
		id = "(play-later)";
		title = "(play-later)";
	}

	@Override
	public boolean Save() {
		String pref_name = App.Resources().getString(R.string.shared_pref_play_later_playlist);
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
				String pref_name = App.Resources()
						.getString(R.string.shared_pref_play_later_playlist);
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
	 * Loads the snapshot on first use, then does a linear scan comparing media ids.
	 */
	public static boolean isInPlayLater(String mediaId) {
		if (_playLater == null)
			_playLater = Storage.GetPlayLater();
		for (MediaBase media : _playLater.Medias)
			if (media.id.equals(mediaId))
				return true;
		return false;
	}

	public static void refreshCache() {
		_playLater = Storage.GetPlayLater();
	}

	public static void clearCache() {
		PlayLater._playLater = null;
	}

	@Override
	public void Refresh() {
		// Nothing needs reloading, so this only notifies listeners.
		notifyOnRefreshedListeners();
	}

}
