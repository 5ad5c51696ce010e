/*
 * A system playlist titled "(favorites)" that stores itself as JSON in private shared preferences,
 * either on the calling thread or on an AsyncTask, and whose refresh only notifies listeners
 * because there is nothing to reload.
 */
package com.lanmerix.objects;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.lanmerix.App;
import com.lanmerix.R;

import lib.player.PlaylistBase;
import lib.player.PlaylistBase.PlaylistType;

public class FavoritesPlaylist extends Playlist {

	/**
	 * Static cache of the favorites playlist; clearCache sets it back to null.
	 */
	static PlaylistBase _favorites = null;

	public FavoritesPlaylist() {
		super();
		Type = PlaylistType.SYSTEM;
		title = "(favorites)";
	}

	public FavoritesPlaylist(String str) {
		super(str);
		Type = PlaylistType.SYSTEM;
		title = "(favorites)";
	}

	@Override
	public boolean Save() {
		// The same resource string names both the preferences file and the key inside it.
		String pref_name = App.Resources().getString(R.string.shared_pref_favorites);
		SharedPreferences sharedPreferences = App.Context().getSharedPreferences(pref_name,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString(pref_name, ToJson());
		// commit writes synchronously; its result is not checked, so Save reports true whatever
		// happens.
		editor.commit();
		return true;
	}

	@Override
	public AsyncTask SaveAsync() {
		return new AsyncTask() {
			@Override
			protected Object doInBackground(Object[] params) {
				String pref_name = App.Resources().getString(R.string.shared_pref_favorites);
				SharedPreferences sharedPreferences = App.Context().getSharedPreferences(pref_name,
						Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = sharedPreferences.edit();
				editor.putString(pref_name, ToJson());
				editor.commit();
				return null;
			}
		}.execute();
	}

	public static void clearCache() {
		_favorites = null;
	}

	@Override
	public void Refresh() {
		notifyOnRefreshedListeners();
	}

}
