package com.lanmerix.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.widget.LinearLayoutManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.lanmerix.App;
import com.lanmerix.activities.MediaInfoActivity;
import com.lanmerix.activities.PlaylistInfoSlimActivity;
import com.lanmerix.objects.PlayLater;
import com.lanmerix.objects.Playlist;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lib.player.Item;
import lib.player.MediaBase;
import lib.player.Player;
import lib.player.PlaylistBase;
import lib.ui.Animator;

import rx.functions.Action1;

/**
 * The app's helpers, on top of the player library's (toast, logException, FormatProgress).
 */
public class Utils extends lib.player.Utils {

	public static void loading(final Activity activity, final boolean show) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				activity.setProgressBarIndeterminateVisibility(show);
			}
		});
	}

	public static Intent createPlaylistInfoIntent(Activity activity, PlaylistBase playlist) {
		Intent intent = new Intent(activity, PlaylistInfoSlimActivity.class);
		intent.putExtra("id", playlist.GetId());
		intent.putExtra("title", playlist.title);
		intent.putExtra("description", playlist.description);
		intent.putExtra("thumbnail", playlist.thumbnail);
		return intent;
	}

	public static Intent createMediaInfoIntent(Context context, MediaBase media) {
		Intent intent = new Intent(context, MediaInfoActivity.class);
		intent.putExtra("id", media.id);
		intent.putExtra("playlistId", media.playlist);
		intent.putExtra("thumbnail", media.thumbnail);
		intent.putExtra("title", media.title);
		intent.putExtra("description", media.description);
		intent.putExtra("date", dateToString(media.date));
		return intent;
	}

	public static Intent createShareIntent(Item item) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, item.title);
		intent.putExtra(Intent.EXTRA_TEXT, item.title + "\n" + item.id);
		return Intent.createChooser(intent, "share");
	}

	public static View getItemView(LinearLayoutManager layoutManager, int position) {
		return layoutManager.findViewByPosition(position);
	}

	/** Colours the first match of the keyword, whatever its case. */
	public static void highlightKeyword(TextView textView, String keyword) {
		String text = textView.getText() + "";
		int begin = text.toLowerCase().indexOf(keyword.toLowerCase());
		if (begin >= 0 && keyword.length() > 0) {
			Spannable spannable = new SpannableString(text);
			spannable.setSpan(new ForegroundColorSpan(Color.BLUE), begin, begin + keyword.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			textView.setText(spannable);
		}
	}

	/** Adds the media to play-later on a click, queues its download as set, then calls onAdded. */
	public static void setPlayLaterOnClick(ImageButton button, final MediaBase media, final Action1 onAdded) {
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (PlayLater.isInPlayLater(media.id)) {
					toast(v, "already in play-later");
					return;
				}
				Animator.flip(v.getContext(), v, onAdded);
				if (Settings.downloadPlayLater())
					Downloader.Queue(media.id, Settings.downloadOnlyOnWifi());
				Storage.AddPlayLater(media);
				if (Player.GetCurrentPlaylist() instanceof PlayLater && Player.GetCurrentPlaylist().AddMedia(media))
					App.RefreshCurrentPlaylistUI();
				PlayLater.refreshCache();
				if (Settings.downloadPlayLater() && Settings.downloadOnlyOnWifi() && !isWifiOn())
					toast(v, "downloading will begin when on WIFI");
				else
					toast(v, "added to play-later");
			}
		});
	}

	public static boolean isWifiOn() {
		NetworkInfo wifi = connectivity().getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		return wifi != null && wifi.isConnected();
	}

	public static boolean isNetworkOn() {
		NetworkInfo active = connectivity().getActiveNetworkInfo();
		return active != null && active.isConnected();
	}

	static ConnectivityManager connectivity() {
		return (ConnectivityManager) App.Context().getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	public static String dateToString(Date date) {
		return date == null ? "" : DateFormat.getDateInstance(DateFormat.MEDIUM).format(date);
	}

	public static String FormatFileSize(int bytes) {
		if (bytes < 1024)
			return bytes + " B";
		if (bytes < 1024 * 1024)
			return String.format("%.1f KB", bytes / 1024.0);
		return String.format("%.1f MB", bytes / (1024.0 * 1024.0));
	}

	/** Drops from medias every media whose uri is in toRemove. */
	public static void RemoveMediasFromList(List<MediaBase> medias, List<MediaBase> toRemove) {
		for (MediaBase remove : toRemove)
			for (int i = medias.size() - 1; i >= 0; i--)
				if (medias.get(i).GetUri().equals(remove.GetUri()))
					medias.remove(i);
	}

	/** Medias without a date sort last. */
	public static void SortMediaByDate(List<MediaBase> medias, final boolean desc) {
		Collections.sort(medias, new Comparator<MediaBase>() {
			@Override
			public int compare(MediaBase a, MediaBase b) {
				if (a.date == null || b.date == null)
					return a.date == null ? (b.date == null ? 0 : 1) : -1;
				return desc ? b.date.compareTo(a.date) : a.date.compareTo(b.date);
			}
		});
	}

	public static void SortFilesDescendingDate(File[] files) {
		Arrays.sort(files, new Comparator<File>() {
			@Override
			public int compare(File a, File b) {
				return Long.valueOf(b.lastModified()).compareTo(a.lastModified());
			}
		});
	}

	public static String encodeUrl(String url) {
		try {
			return URLEncoder.encode(url, "UTF-8");
		} catch (Exception e) {
			return url;
		}
	}

	public static String requestString(String url) {
		return Server.requestString(url);
	}

	/** Playlist id to title, for every playlist stored now. */
	public static Map<String, String> getAllPlaylistNames() {
		Map<String, String> names = new HashMap<String, String>();
		for (Playlist playlist : Storage.GetAllPlaylistsSlim())
			names.put(playlist.GetId(), playlist.title);
		return names;
	}

	/** Stores the feed at url as a playlist and counts the subscriber; throws when it can't. */
	public static Playlist subscribePlaylist(String url) throws Exception {
		Playlist playlist = Server.GetPlaylist(url);
		if (playlist == null)
			throw new Exception("could not load this feed");
		if (!Storage.SavePlaylist(playlist))
			throw new Exception("could not save this feed");
		Cache.AddPlaylist(playlist.ToSlim());
		Server.IncrementSubscriber(url);
		return playlist;
	}

	/** Saves logcat's output to a file in the app folder; returns null where there is no logcat. */
	public static File extractLogToFile() {
		try {
			Process process = Runtime.getRuntime().exec(new String[]{"logcat", "-d", "-v", "time"});
			InputStream in = process.getInputStream();
			ByteArrayOutputStream log = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) > 0; )
				log.write(buffer, 0, n);
			in.close();
			String name = "log-" + System.currentTimeMillis() + ".txt";
			if (Storage.SaveFile(log.toByteArray(), "logs", name))
				return Storage.GetFile("logs", name);
		} catch (Exception e) {
			logException(Utils.class.getSimpleName(), e);
		}
		return null;
	}
}

