/*
 * A system playlist "(smart-list)" that is filled from subscribed tags and feeds and persisted as
 * JSON in private shared preferences. A refresh runs in the background. It reports tag medias and
 * each feed's latest media that are not already present, then keeps downloads in step and saves.
 * It trims itself to a configured maximum size, deleting the downloads of the medias it drops.
 */
package com.lanmerix.objects;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.lanmerix.App;
import com.lanmerix.R;
import com.lanmerix.utils.Cache;
import com.lanmerix.utils.Downloader;
import com.lanmerix.utils.Server;
import com.lanmerix.utils.Settings;
import com.lanmerix.utils.Storage;
import com.lanmerix.utils.Task;
import com.lanmerix.utils.Utils;

import java.util.List;

import lib.player.MediaBase;
import lib.player.PlaylistBase;
import lib.player.PlaylistBase.PlaylistType;

import rx.Observable;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class SmartList extends Playlist {

	public SmartList() {
		super();
		Type = PlaylistType.SYSTEM;
		id = "(smart-list)";
		title = "(smart-list)";
	}

	public SmartList(String str) {
		super(str);
		Type = PlaylistType.SYSTEM;
		id = "(smart-list)";
		title = "(smart-list)";
	}

	/**
	 * Unlike the latest playlist, this never returns null: a missing or unreadable entry gives a
	 * new empty list, and a loaded list is trimmed first.
	 */
	public static SmartList Get() {
		try {
			String prefName = App.Resources().getString(R.string.shared_pref_smart_list);
			SharedPreferences sharedPreferences = App.Context().getSharedPreferences(prefName,
					Context.MODE_PRIVATE);
			String json = sharedPreferences.getString(prefName, null);
			if (json != null) {
				SmartList smartList = new SmartList(json);
				smartList.maintainMaxCount();
				return smartList;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return new SmartList();
	}

	@Override
	public boolean Save() {
		String prefName = App.Resources().getString(R.string.shared_pref_smart_list);
		SharedPreferences sharedPreferences = App.Context().getSharedPreferences(prefName,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString(prefName, ToJson());
		editor.commit();
		return true;
	}

	@Override
	public AsyncTask SaveAsync() {
		return Task.Run(new Runnable() {
			@Override
			public void run() {
				Save();
			}
		});
	}

	@Override
	public void Refresh() {
		// The steps run one after another on a background task: listeners learn that a refresh
		// started, then the tag query runs, then the feed scan runs.
		Task.Run(new Runnable() {
			@Override
			public void run() {
				notifyOnRefreshingListeners();
				getFromTags();
				getFromFeeds();
			}
		});
	}

	/**
	 * Each tag is URL-encoded and lowercased in place in the list Storage returned. New medias are
	 * only reported to listeners; they are not added here.
	 */
	final void getFromTags() {
		List<String> tagsSubscribed = Storage.GetTagsSubscription();
		for (int i = 0; i < tagsSubscribed.size(); i++)
			tagsSubscribed.set(i, Utils.encodeUrl(tagsSubscribed.get(i)).toLowerCase());
		// A null result means no tag medias are reported.
		Media[] tagMedias = Server.GetMediasByTags(
				tagsSubscribed.toArray(new String[tagsSubscribed.size()]), 0, 50);
		if (tagMedias != null)
			for (Media media : tagMedias) {
				Media smartMedia = new Media(media);
				if (!MediaExists(smartMedia.id))
					notifyOnNewMediaFoundListeners(smartMedia);
			}
	}

	/**
	 * Each cached slim playlist is handled on the io scheduler. An error only signals that the
	 * refresh ended, skipping save and download upkeep, while normal completion runs
	 * onRefreshComplete.
	 */
	final void getFromFeeds() {
		Observable
				.from(Cache.GetAllPlaylistsSlim())
				.observeOn(Schedulers.io())
				.subscribe(
						// on next
						new Action1<PlaylistBase>() {
							@Override
							public void call(PlaylistBase t) {
								// full feed is not present in cache.
								PlaylistBase fullFeed = Storage.GetPlaylist(t.id);
								if (fullFeed != null && fullFeed.IsFeed()) {
									MediaBase latest = Server.GetLatestFromFeed(t.id);
									if (latest != null) {
										if (!MediaExists(latest.id)) {
											notifyOnNewMediaFoundListeners(latest);
										}
									}
								}
							}
						},
						// on error
						new Action1<Throwable>() {
							@Override
							public void call(Throwable t) {
								notifyOnRefreshedListeners();
							}
						},
						// on complete
						new Action0() {
							@Override
							public void call() {
								onRefreshComplete();
							}
						});
	}

	/**
	 * Downloads are adjusted before saving, and the cache is reset before listeners are told, so
	 * listeners see the saved state.
	 */
	final void onRefreshComplete() {
		maintainDownloads();
		Save();
		resetCache();
		notifyOnRefreshedListeners();
	}

	/**
	 * Removes the item at index max until the size equals the max. With a max of 10 and 13 medias,
	 * index 10 is removed three times, and each removed media's download is deleted.
	 */
	public void maintainMaxCount() {
		Settings.smartListMaxMedias();
		while (Settings.smartListMaxMedias() < Medias.size()) {
			MediaBase removed = Medias.get(Settings.smartListMaxMedias());
			RemoveMedia(Settings.smartListMaxMedias());
			Downloader.Delete(removed.id);
		}
	}

	/**
	 * Queues every media in the first smartListMaxDownloads positions that is not downloaded yet,
	 * and deletes the download of every later media. With a limit of 2 and 5 medias, indices 0 and
	 * 1 are queued and 2, 3 and 4 are deleted. With a limit of 0, every download is deleted.
	 */
	public void maintainDownloads() {
		for (int i = 0; i < Medias.size(); i++) {
			for (; i < Settings.smartListMaxDownloads()
					&& i < Medias.size(); i++) {
				MediaBase media = Medias.get(i);
				if (!media.IsDownloaded()) {
					Downloader.Queue(media.id,
							Settings.downloadOnlyOnWifi());
				}
			}
			// the inner loop may have run past the last media
			if (i < Medias.size())
				Downloader.Delete(Medias.get(i).id);
		}
	}
}
