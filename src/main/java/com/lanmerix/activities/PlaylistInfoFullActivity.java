/*
 * Full detail screen for one playlist. The playlist comes from local storage when a "playlistId"
 * extra is present, or from the server by a "url" extra otherwise. Loading runs in an AsyncTask.
 * When it finishes, a header with thumbnail, text, subscribe and queue buttons is placed above a
 * list of the playlist's medias. The subscribe button is shown only for feeds. It either
 * subscribes through Utils.subscribePlaylist, or removes the playlist from Storage and Cache after
 * confirmation. While resumed, the activity listens to the Player and redraws the list on every
 * state change. A tap on the root view closes it.
 */
package com.lanmerix.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanmerix.R;
import com.lanmerix.adapters.SimpleMediaAdapter;
import com.lanmerix.objects.Playlist;
import com.lanmerix.utils.Cache;
import com.lanmerix.utils.Server;
import com.lanmerix.utils.Storage;
import com.lanmerix.utils.Thumbnail;
import com.lanmerix.utils.Utils;

import lib.player.Player;
import lib.player.PlayerBase;
import lib.player.PlaylistBase;

public class PlaylistInfoFullActivity extends Activity
        implements PlayerBase.OnErrorListener, PlayerBase.OnStateChangedListener {

    /**
     * Written on the background thread in load and read on the UI thread afterwards. onPostExecute
     * builds nothing while it is null.
     */
    Playlist _playlist;
    SimpleMediaAdapter _adapter;
    /**
     * Kept as fields because click handlers and the subscribe task change their labels later.
     */
    Button _btnSubscribe, _btnQueue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_playlist_info_full);

        findViewById(R.id.root).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                finish();
            }
        });

        load();
    }

    /**
     * Listeners are removed here and re-added in onResume, so the Player reaches this activity
     * only while it is in the foreground. The two calls must stay paired.
     */
    @Override protected void onPause() {
        super.onPause();

        Player.removeOnErrorListener(this);
        Player.removeOnStateChangedListener(this);
    }

    @Override protected void onResume() {
        super.onResume();

        Player.addOnErrorListener(this);
        Player.addOnStateChangedListener(this);
    }

    private void load() {

        new AsyncTask() {

            @Override
            protected Object doInBackground(Object[] params) {

                // A "playlistId" extra takes precedence; "url" is read only when it is absent.
                String playlistId = getIntent().getStringExtra("playlistId");

                if (playlistId != null) {
                    _playlist = Storage.GetPlaylist(playlistId);
                }
                else {
                    String url = getIntent().getStringExtra("url");
                    _playlist = Server.GetPlaylist(url);
                }

                // A failure while sorting is shown as a toast and does not stop loading. The
                // playlist is still returned.
                try {
                    _playlist.SortMediasByDate(true);
                } catch (Exception e) {
                    Utils.toast(PlaylistInfoFullActivity.this, e.getMessage());
                }

                return _playlist;
            }

            @Override
            protected void onPostExecute(Object playlist) {

                if (_playlist != null) {

                    ListView listView = (ListView) findViewById(R.id.listView);
                    // Inflated with the list as parent but not attached, so layout params follow
                    // the list while addHeaderView does the attaching.
                    View header = getLayoutInflater().inflate(R.layout.header_playlist_info, listView, false);

                    Thumbnail.Picasso(_playlist.thumbnail, R.drawable.ic_info, (ImageView) header.findViewById(R.id.thumbnail));

                    _btnSubscribe = (Button) header.findViewById(R.id.button_subscribe);

                    if (_playlist.IsFeed()) {

                        // The starting label reflects whether the playlist id is already stored,
                        // meaning it is subscribed.
                        _btnSubscribe.setText(Storage.PlaylistExists(_playlist.id) ? "unsubscribe" : "subscribe");
                        _btnSubscribe.setOnClickListener(new View.OnClickListener() {
                            @Override public void onClick(View v) {

                                // Checked again at click time instead of trusting the label, so
                                // the action follows the stored state.
                                if (Storage.PlaylistExists(_playlist.id)) {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(PlaylistInfoFullActivity.this);
                                    builder.setMessage("Already subscribe to this feed, unsubscribe?");
                                    builder.setPositiveButton("yes", new DialogInterface.OnClickListener() {
                                        @Override public void onClick(DialogInterface dialog, int which) {
                                            // Unsubscribing drops the stored playlist and its slim
                                            // cache entry, then resets the label.
                                            Storage.RemovePlaylist(_playlist.id);
                                            Cache.RemovePlaylistSlim(_playlist.id);
                                            _btnSubscribe.setText("subscribe");
                                            _adapter.notifyDataSetChanged();
                                        }
                                    });
                                    builder.setNegativeButton("cancel", null);
                                    builder.show();
                                }
                                else {
                                    subscribeFeed(_playlist);
                                }
                            }
                        });
                    }
                    else {
                        // INVISIBLE rather than GONE keeps the button's space in the header
                        // layout.
                        _btnSubscribe.setVisibility(View.INVISIBLE);
                    }

                    _btnQueue = (Button) header.findViewById(R.id.button_queue);
                    _btnQueue.setOnClickListener(new View.OnClickListener() {
                        @Override public void onClick(View v) {
                            // Replaces the Player's current playlist with this one, then closes
                            // the screen.
                            Player.SetCurrentPlaylist(_playlist);
                            finish();
                            Utils.toast(PlaylistInfoFullActivity.this, "queuing playlist");
                        }
                    });

                    ((TextView) header.findViewById(R.id.text_title)).setText(_playlist.title);
                    ((TextView) header.findViewById(R.id.text_description)).setText(_playlist.description);
                    ((TextView) header.findViewById(R.id.text_id)).setText(_playlist.id);

                    // The header is added before the adapter is set, the order older ListView
                    // implementations require.
                    listView.addHeaderView(header);

                    // The adapter is built over the playlist's own Medias list, and later
                    // notifyDataSetChanged calls redraw from it.
                    _adapter = new SimpleMediaAdapter(PlaylistInfoFullActivity.this, R.layout.item_simple_media, _playlist.Medias);
                    listView.setAdapter(_adapter);
                }
            }

        }.execute();
    }

    /**
     * Subscribes off the UI thread while a progress dialog is shown. The label change is posted to
     * the button so it runs on the UI thread. On failure the label stays and the message is
     * toasted. onPostExecute refreshes the list and dismisses the dialog whichever way the
     * subscription went.
     */
    final void subscribeFeed(final PlaylistBase playlist) {

        new AsyncTask() {

            ProgressDialog _progressDialog;

            @Override protected void onPreExecute() {
                _progressDialog = ProgressDialog.show(PlaylistInfoFullActivity.this, "Subscribing to feed...", "");
            }

            @Override protected Object doInBackground(Object[] params) {

                try {
                    Utils.subscribePlaylist(playlist.id);

                    _btnSubscribe.post(new Runnable() {
                        @Override public void run() {
                            _btnSubscribe.setText("unsubscribe");
                        }
                    });

                    Utils.toast(PlaylistInfoFullActivity.this, "Feed is now subscribed in playlists");

                } catch (Exception e) {
                    e.printStackTrace();
                    Utils.toast(PlaylistInfoFullActivity.this, e.getMessage());
                }

                return null;
            }

            @Override
            protected void onPostExecute(Object o) {
                _adapter.notifyDataSetChanged();
                _progressDialog.dismiss();
            }

        }.execute();
    }

    @Override
    public void OnError(Exception e) {
        Utils.toast(this, e.getMessage());
    }

    @Override
    public void OnStateChanged() {

        // Skipped until load has created the adapter. runOnUiThread puts the refresh on the UI
        // thread, whatever thread the Player calls from.
        if (_adapter != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    _adapter.notifyDataSetChanged();
                }
            });
        }
    }
}
