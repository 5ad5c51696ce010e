/*
 * Refreshes every feed playlist from the server on a background task, adds the new items at the
 * front and saves each playlist. It then reconciles downloads against the latest-items playlist.
 * Progress is published on two Rx subjects, one for each feed being refreshed and one for each new
 * item, and a single completion listener is called at the end. A static flag keeps only one update
 * running at a time.
 */
package com.lanmerix.utils;

import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.lanmerix.notifications.FeedsUpdateNotification;
import com.lanmerix.objects.LatestPlaylist;
import com.lanmerix.objects.Playlist;

import java.util.List;

import lib.player.MediaBase;
import lib.player.Player;

import rx.subjects.PublishSubject;

public class FeedsUpdater {

    /**
     * Set before the task starts and cleared when it finishes or fails, so a second UpdateFeeds
     * call during a run returns null without starting another.
     */
    static boolean UPDATING = false;

    public static PublishSubject<Playlist> OnFeedUpdatingSubjectEvent = PublishSubject.create();
    public static PublishSubject<MediaBase> OnNewMediaSubjectEvent = PublishSubject.create();

    /**
     * Only one completion listener is kept; setting a new one replaces the previous one.
     */
    static OnOnCompletedListener _onOnCompletedListener;

    public static void SetOnOnCompletedListener(OnOnCompletedListener listener) {
        _onOnCompletedListener = listener;
    }

    public interface OnOnCompletedListener {
        void OnOnCompleted();
    }

    public static void notifyOnOnCompletedListener() {
        if (_onOnCompletedListener != null)
            _onOnCompletedListener.OnOnCompleted();
    }

    public static AsyncTask UpdateFeeds(final boolean showNotification) {
        AsyncTask result = null;

        if (!UPDATING) {

            UPDATING = true;

            result = new AsyncTask() {

                @Override
                protected Object doInBackground(Object[] objects) {
                    LatestPlaylist oldLatestPlaylist = null;
                    LatestPlaylist latestPlaylist = null;

                    try {
                        Log.i(getClass().getSimpleName().toUpperCase(), "Starting Feed Update...");

                        List<Playlist> all = Storage.GetAllPlaylists();

                        // The latest-items playlist is built before and after the refresh, so
                        // downloadLatestFeeds can compare what dropped out of it with what is now
                        // in it.
                        oldLatestPlaylist = LatestPlaylist.BuildLatestPlaylist();

                        for (Playlist playlist : all) {
                            if (playlist.IsFeed()) {
                                OnFeedUpdatingSubjectEvent.onNext(playlist);

                                // Each feed is fetched by its id; a null result leaves that
                                // playlist unchanged.
                                Playlist updatedFeedPlaylist = Server.GetPlaylist(playlist.id);

                                if (updatedFeedPlaylist != null) {
                                    // remove already added items
                                    Utils.RemoveMediasFromList(updatedFeedPlaylist.Medias, playlist.Medias);

                                    // sort to latest first
                                    Utils.SortMediaByDate(updatedFeedPlaylist.Medias, false);

                                    // add medias to playlist
                                    for (MediaBase mediaBase : updatedFeedPlaylist.Medias) {
                                        // Each new item is tagged with its playlist id, inserted
                                        // at index 0 and then announced on OnNewMediaSubjectEvent.
                                        mediaBase.playlist = playlist.GetId();
                                        playlist.InsertMedia(mediaBase, 0);
                                        OnNewMediaSubjectEvent.onNext(mediaBase);
                                    }
                                    playlist.Save();
                                }
                            }
                        }

                        latestPlaylist = LatestPlaylist.BuildLatestPlaylist();
                        latestPlaylist.Save();

                        downloadLatestFeeds(oldLatestPlaylist, latestPlaylist);

                        // Failures in the notification, the cache reset or the listener are logged
                        // without failing the update, so the new latest playlist is still
                        // returned.
                        try {
                            if (showNotification && latestPlaylist != null && latestPlaylist.Medias.size() > 0)
                                new FeedsUpdateNotification().notifyNewMedia(latestPlaylist.Medias.get(0));

                            if (Player.GetCurrentPlaylist() != null)
                                Player.GetCurrentPlaylist().resetCache();

                            notifyOnOnCompletedListener();
                        }
                        catch (Exception e) {
                            Log.e(getClass().getSimpleName().toUpperCase(), String.valueOf(e.getMessage()));
                        }

                        UPDATING = false;
                    }
                    catch (Exception e) {
                        UPDATING = false;
                        Log.e(getClass().getSimpleName().toUpperCase(), String.valueOf(e.getMessage()));
                        // Any earlier failure clears the flag and makes the task return null.
                        latestPlaylist = null;
                    }

                    return latestPlaylist;
                }
            };

            // From Honeycomb on, execute runs tasks one after another, so the thread pool executor
            // is used to keep the update from waiting behind other tasks.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                result.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                result.execute();
            }

        }

        return result;
    }

    static void downloadLatestFeeds(LatestPlaylist oldPlaylist, LatestPlaylist newPlaylist) {
        Log.i(FeedsUpdater.class.getSimpleName().toUpperCase(), "Queuing downloads...");
        // remove the ones that are within range
        Utils.RemoveMediasFromList(oldPlaylist.Medias, newPlaylist.Medias);

        // The old list now holds only items that are no longer among the latest, and their
        // downloaded files are deleted.
        for (MediaBase mediaBase : oldPlaylist.Medias) {
            Downloader.Delete(mediaBase.GetUri());
        }

        Downloader downloader = new Downloader();

        for (int i = 0; i < newPlaylist.Medias.size(); i++) {
            MediaBase mediaBase = newPlaylist.Medias.get(i);
            // Only the first latestMediasToDownload() items stay downloaded. For example, with a
            // setting of 3 and 5 latest items, items 0 to 2 are queued if not yet downloaded, and
            // items 3 and 4 have their files deleted.
            if (i < Settings.latestMediasToDownload()) {
                if (!mediaBase.IsDownloaded()) {
                    downloader.Queue(mediaBase.GetUri(), Settings.downloadOnlyOnWifi());
                }
            } else {
                Downloader.Delete(mediaBase.GetUri());
            }
        }
    }

}
