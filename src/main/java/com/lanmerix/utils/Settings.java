/*
 * Reads and writes app preferences in the default SharedPreferences, with fixed fallback values
 * when a key is unset.
 */
package com.lanmerix.utils;

import android.preference.PreferenceManager;

import com.lanmerix.App;
import com.lanmerix.R;

public class Settings {

	public static boolean getUserRatedApp(){
		return PreferenceManager
				.getDefaultSharedPreferences(App.Context()).getBoolean("userRatedApp", false);
	}
	
	/**
	 * Only ever stores true. apply writes to disk asynchronously, and the in-memory value is
	 * visible at once.
	 */
	public static void setUserRatedApp(){
		PreferenceManager
			.getDefaultSharedPreferences(App.Context())
			.edit().putBoolean("userRatedApp", true).apply();
	}
	
	
	public static int smartListMaxDownloads(){
		return PreferenceManager
				.getDefaultSharedPreferences(App.Context())
				.getInt(App.string(R.string.pref_smart_list_max_downloads), 5);
	}
	
	public static int smartListMaxMedias(){
		return PreferenceManager
				.getDefaultSharedPreferences(App.Context())
				.getInt(App.string(R.string.pref_smart_list_max_medias), 50);
	}

	public static int latestMaxMedias(){
		String val = PreferenceManager
				.getDefaultSharedPreferences(App.Context())
				.getString(App.string(R.string.pref_latest_max_medias), "1");

		// These values are stored as strings and parsed here. A stored value that is not an
		// integer makes parseInt throw NumberFormatException.
		return Integer.parseInt(val);
	}

	public static int latestMediasToDownload(){
		String val = PreferenceManager
				.getDefaultSharedPreferences(App.Context())
				.getString(App.string(R.string.pref_latest_max_downloads), "5");

		return Integer.parseInt(val);
	}

	public static int feedsUpdateIntervalMinutes(){
		String val = PreferenceManager
				.getDefaultSharedPreferences(App.Context())
				.getString(App.string(R.string.pref_update_feeds_interval), "10080");

		return Integer.parseInt(val);
	}

	public static boolean downloadOnlyOnWifi(){
		boolean result = PreferenceManager
				.getDefaultSharedPreferences(App.Context())
				.getBoolean(App.string(R.string.pref_download_only_on_wifi), true);

		return result;
	}

	public static boolean downloadPlayLater(){
		boolean result = PreferenceManager
				.getDefaultSharedPreferences(App.Context())
				.getBoolean(App.string(R.string.pref_download_play_later), true);

		return result;
	}
}
