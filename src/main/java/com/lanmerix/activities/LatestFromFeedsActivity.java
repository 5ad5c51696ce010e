/*
 * Shows the latest media from the user's feeds as one playlist, which can be played item by item
 * or queued as a whole. onCreate starts loadList, which reads the stored latest playlist or builds
 * one in the background and hosts it in a PlaylistMediasFragment. The same _playlist object backs
 * the play menu item and is saved asynchronously in onPause. While the activity is in the
 * foreground, it also shows a toast for each feed that FeedsUpdater reports as updating.
 */
package com.lanmerix.activities;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.Menu;
import android.view.MenuItem;

import com.lanmerix.App;
import com.lanmerix.R;
import com.lanmerix.fragments.PlaylistMediasFragment;
import com.lanmerix.objects.LatestPlaylist;
import com.lanmerix.objects.Playlist;
import com.lanmerix.utils.Alerts;
import com.lanmerix.utils.FeedsUpdater;
import com.lanmerix.utils.LatestItemPopupMenu;
import com.lanmerix.utils.Utils;

import lib.player.MediaBase;
import lib.player.Player;
import lib.player.PlayerService;

import rx.Subscription;
import rx.functions.Action1;

public class LatestFromFeedsActivity
        extends ToolbarActivityBase {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_latest_medias);

        // _playlist is a plain field, so it is null on every new instance and the load always runs
        // here.
        if(_playlist == null) {
            loadList();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // A load that onPause cancelled before its list was shown starts again.
        if(_loadListTask != null && _loadListTask.isCancelled() && _playlistMediasFragment == null) {
            loadList();
        }

        // Subscribed while in the foreground: onPause unsubscribes.
        _feedUpdatingSubscription = FeedsUpdater.OnFeedUpdatingSubjectEvent
                .subscribe(new Action1<Playlist>() {
                    @Override
                    public void call(Playlist playlist) {
                        Utils.toast(LatestFromFeedsActivity.this, "updating: " + playlist.title);
                    }
                });
    }

    @Override
    protected void onPause() {
        super.onPause();

        if(_loadListTask != null) {
            _loadListTask.cancel(true);
        }

        if(_playlist != null) {
            // Saves the playlist object that the fragment was also given, so changes made through
            // the fragment are included.
            _playlist.SaveAsync();
        }

        if(_feedUpdatingSubscription != null){
            _feedUpdatingSubscription.unsubscribe();
        }
    }

    private void loadList() {
        _loadListTask = new AsyncTask<Object, Object, Playlist>() {
            @Override
            protected void onPreExecute() {
                startProgressBar();
            }

            @Override
            protected Playlist doInBackground(Object[] params) {
                // A stored playlist is used as it is, and a new one is built only when none is
                // stored. If both return null, no fragment is shown.
                _playlist = LatestPlaylist.GetLatestPlaylist();

                if(_playlist == null) {
                    _playlist = LatestPlaylist.BuildLatestPlaylist();
                }

                return _playlist;
            }

            @Override
            protected void onPostExecute(Playlist playlist) {
                if (playlist != null) {
                    _playlistMediasFragment = new LatestFragment();

                    _playlistMediasFragment._playlist = _playlist;

                    _playlistMediasFragment.EnableSwipeRefresh = true;

                    _playlistMediasFragment.popupMenuBuilder = new LatestItemPopupMenu(_playlistMediasFragment);

                    FragmentTransaction ft =
                            getSupportFragmentManager().beginTransaction();

                    ft.replace(R.id.fragment1, _playlistMediasFragment);

                    // A cancelled task skips the commit, so no fragment is committed after
                    // onPause.
                    if(!_loadListTask.isCancelled()) {
                        ft.commit();
                    }
                }

                stopProgressBar();
            }
        };

        _loadListTask.execute();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.latest, menu);

        _menu = menu;

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case android.R.id.home: {
                finish();

                break;
            }
            case R.id.action_play: {
                // Does nothing for a missing or empty playlist. If something is already playing,
                // the user must confirm first, because queuePlaylist changes the app's current
                // playlist.
                if(_playlist != null && _playlist.Medias.size() > 0) {
                    if(Player.IsPlaying()) {
                        Alerts.show(this, "queue playlist?", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                queuePlaylist();
                            }
                        });
                    } else {
                        queuePlaylist();
                    }
                }

                break;
            }
        }

        // Every item, handled or not, is reported as consumed.
        return true;
    }

    /**
     * Routes the fragment's play requests to play, which plays just the chosen item through
     * PlayerService. Public and static, as the fragment manager takes only such fragment classes.
     */
    public static class LatestFragment extends PlaylistMediasFragment {
        @Override
        public void onPlay(MediaBase mediaBase) {
            ((LatestFromFeedsActivity) getActivity()).play(mediaBase);
        }
    }

    public void play(MediaBase mediaBase) {
        PlayerService.PlaySingle(mediaBase);
    }

    /**
     * Makes this playlist the app's current one, then closes the screen.
     */
    final void queuePlaylist() {
        App.SetCurrentPlaylist(_playlist);

        finish();
    }

    AsyncTask _loadListTask;

    Playlist _playlist;

    PlaylistMediasFragment _playlistMediasFragment;

    Menu _menu;

    Subscription _feedUpdatingSubscription;
}
