/*
 * Shows the media of one feed fetched from the server by a url taken from the launching intent,
 * and lets the user share items, add them to playlists, subscribe to the feed or play it. onCreate
 * resolves the url and starts loadList, whose background task stores the result in _playlist; the
 * UI step then builds the SearchAdapter and refreshes the options menu so the subscribe icon
 * reflects whether the feed is already stored. Every later action reads _playlist, so menu
 * handlers do nothing until the load has finished. Row popups are driven by the adapter's
 * onCreateItemPopupMenu stream, which hands a position to createPopupMenu.
 */
package com.lanmerix.activities;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import com.lanmerix.App;
import com.lanmerix.R;
import com.lanmerix.adapters.SearchAdapter;
import com.lanmerix.objects.Media;
import com.lanmerix.objects.Playlist;
import com.lanmerix.utils.Cache;
import com.lanmerix.utils.Server;
import com.lanmerix.utils.Storage;
import com.lanmerix.utils.Utils;

import lib.player.Item;
import lib.player.Player;
import lib.player.PlayerService;
import rx.functions.Action1;

public class FeedMediasActivity extends ToolbarActivityBase {

    RecyclerView _recyclerView;

    SearchAdapter _adapter;
    LinearLayoutManager _linearLayoutManager;
    /**
     * Feed loaded by loadList; assigned on the background thread and read on the UI thread, and
     * null until the load finishes or when the server finds no feed.
     */
    Playlist _playlist;

    /**
     * Listens for the player's broadcast action while registered and returns early when the
     * current layout has no fragment_player view.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (findViewById(R.id.fragment_player) == null) {
                return;
            }
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        // Paired with the unregister in onPause, so each resume registers the receiver and each
        // pause removes it.
        registerReceiver(broadcastReceiver, new IntentFilter("com.lanmerix.Player.BROADCAST_ACTION"));
    }

    @Override
    public void onPause() {
        super.onPause();
        unregisterReceiver(broadcastReceiver);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feed_medias);

        _recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        _recyclerView.setLayoutManager(_linearLayoutManager = new LinearLayoutManager(this));

        if (Player.IsPlaying()) {
            registerReceiver(broadcastReceiver, new IntentFilter("com.lanmerix.Player.BROADCAST_ACTION"));
        }

        try {
            // url from the intent data, falling back to the "url" extra
            String url = getIntent().getDataString();

            if (url == null) {
                url = getIntent().getStringExtra("url");
            }

            // A url that yields no feed is reported by loadList itself; this catch only shows the
            // message of an exception thrown while reading the intent or starting the task.
            loadList(url);

        } catch (Exception ex) {
            Utils.toast(this, ex.getMessage());
        }
    }

    /**
     * Fetches the feed off the UI thread, with the progress bar shown from the pre-execute step
     * until the end of the post-execute step, whether or not a feed was found.
     */
    private void loadList(final String url) {
        AsyncTask loadTask = new AsyncTask() {
            @Override
            protected void onPreExecute() {
                startProgressBar();
            }

            @Override
            protected Object doInBackground(Object[] objects) {
                // The field itself is assigned here, so the post-execute step reads _playlist
                // rather than its result argument.
                _playlist = Server.GetPlaylist(url);
                return _playlist;
            }

            @Override
            protected void onPostExecute(Object result) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A null playlist, such as when the url matches no feed, leaves the list
                        // without an adapter and only shows a toast.
                        if (_playlist != null) {
                            setTitle(_playlist.title);
                            _adapter = new SearchAdapter(_playlist.Medias);

                            // Each row's action button emits its adapter position on this stream;
                            // createPopupMenu uses that position to index _playlist.Medias
                            // directly, so it must match the list the adapter was built from.
                            _adapter.onCreateItemPopupMenu.subscribe(new Action1<Integer>() {
                                @Override
                                public void call(Integer position) {
                                    createPopupMenu(position);
                                }
                            });

                            _recyclerView.setAdapter(_adapter);
                            // The subscribe icon now follows the loaded feed.
                            supportInvalidateOptionsMenu();
                        } else {
                            Utils.toast(FeedMediasActivity.this, "could not find any feed for this url");
                        }
                        stopProgressBar();
                    }
                });
            }
        };

        loadTask.execute();
    }

    /**
     * Builds the per-row popup from the feed_media menu, anchored at the button_action view inside
     * the row view found for this position, and routes every entry through one listener that
     * switches on the item id.
     */
    final void createPopupMenu(int position) {
        View buttonView = Utils.getItemView(_linearLayoutManager, position).findViewById(R.id.button_action);

        final Item item = _playlist.Medias.get(position);
        final PopupMenu popupMenu = new PopupMenu(this, buttonView);
        popupMenu.getMenuInflater().inflate(R.menu.feed_media, popupMenu.getMenu());

        MenuItem.OnMenuItemClickListener popUpMenuClickListener = new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                switch (menuItem.getItemId()) {
                    case R.id.action_share:
                        Intent sendIntent = Utils.createShareIntent(item);
                        startActivity(sendIntent);
                        break;
                    case R.id.action_add_to_current_playlist:
                        // Adds a copy to the in-memory current playlist, then asks the app to
                        // redraw the playlist screen so the new entry appears.
                        App.AddMediaToCurrentPlaylist(new Media(item));
                        App.ReloadCurrentPlaylistUI();
                        Utils.toast(FeedMediasActivity.this, String.format("added: %s to current playlist.", item.title));
                        break;
                    case R.id.action_add_to_existing_playlist:
                        // Loads the stored playlist names in the background, then lists them in a
                        // dialog; the chosen playlist is loaded from storage, extended with the
                        // item and saved asynchronously.
                        AsyncTask pickPlaylistTask = new AsyncTask() {
                            @Override
                            protected void onPreExecute() {
                                startProgressBar();
                            }

                            @Override
                            protected Object doInBackground(Object[] objects) {
                                return Cache.GetPlaylistNames();
                            }

                            @Override
                            protected void onPostExecute(Object o) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(FeedMediasActivity.this);
                                // The dialog shows the map's values, and the tapped index is
                                // mapped back to an id through keySet() in the click handler,
                                // which relies on these calls listing entries in matching order;
                                // for names {p1: Rock, p2: Jazz}, tapping Jazz at index 1 selects
                                // p2.
                                builder.setTitle("playlists").setItems(Cache.GetPlaylistNames().values().toArray(new String[Cache.GetPlaylistNames().size()]), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        String playlistId = Cache.GetPlaylistNames().keySet().toArray()[which].toString();
                                        Playlist playlist = Storage.GetPlaylist(playlistId);
                                        playlist.AddMedia(new Media(item));
                                        playlist.SaveAsync();
                                        Utils.toast(FeedMediasActivity.this, "Successfully added to playlist.");
                                    }
                                });
                                builder.show();
                                stopProgressBar();
                            }
                        };
                        pickPlaylistTask.execute();
                        break;
                    case R.id.action_add_to_new_playlist:
                        // Asks for a name in a text field; an empty name only shows a toast,
                        // otherwise a playlist holding just this item is created in storage and
                        // its slim form added to the cache.
                        AlertDialog.Builder addToBuilder = new AlertDialog.Builder(FeedMediasActivity.this);
                        addToBuilder.setTitle("new playlist name:");

                        final EditText input = new EditText(FeedMediasActivity.this);
                        addToBuilder.setView(input);

                        addToBuilder.setPositiveButton("ok", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                String playlistName = input.getText().toString();
                                if (playlistName == null || playlistName.equals("")) {
                                    Utils.toast(FeedMediasActivity.this, "No playlist entered.");
                                } else {
                                    try {
                                        Playlist playlist = Storage.CreatePlaylist(playlistName, new Media(item));
                                        Cache.AddPlaylist(playlist.ToSlim());
                                        Utils.toast(FeedMediasActivity.this, String.format("Added: %s to new playlist.", item.title));
                                    } catch (Exception ex) {
                                        // A failure in either the create or the cache step is
                                        // shown as a toast and printed.
                                        Utils.toast(FeedMediasActivity.this, "Error while adding.");
                                        ex.printStackTrace();
                                    }
                                }
                            }
                        });

                        addToBuilder.setNegativeButton("cancel", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });

                        addToBuilder.show();
                        break;
                }
                // Returning true marks the click as handled for every entry, including ids not
                // matched above.
                return true;
            }
        };

        // The listener is attached to each menu item in turn rather than to the popup as a whole.
        final int length = popupMenu.getMenu().size();
        for (int i = 0; i < length; i++) {
            popupMenu.getMenu().getItem(i).setOnMenuItemClickListener(popUpMenuClickListener);
        }
        popupMenu.show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.add_feed, menu);

        // alter subscribe button depending if feed is already subscribed
        if (_playlist != null) {
            // Index 1 assumes the subscribe action is the second item of the add_feed menu; ic_x
            // marks a feed already stored locally, ic_add one that is not.
            MenuItem subscribeButton = menu.getItem(1);
            subscribeButton.setIcon(Storage.PlaylistExists(_playlist.GetId())
                    ? getResources().getDrawable(R.drawable.ic_x)
                    : getResources().getDrawable(R.drawable.ic_add));
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        int id = item.getItemId();
        // Subscribe acts as a toggle based on whether the feed id is already in storage.
        if (id == R.id.action_subscribe) {
            if (_playlist != null) {
                if (!Storage.PlaylistExists(_playlist.GetId())) {
                    // Subscribing stores the whole feed, adds its slim form to the cache and bumps
                    // the server's subscriber count; the icon is switched directly instead of
                    // rebuilding the menu.
                    Storage.SavePlaylist(_playlist); // save feed locally
                    Cache.AddPlaylist(_playlist.ToSlim()); // add to cache
                    Server.IncrementSubscriber(_playlist.id); // add +1 to feed source
                    item.setIcon(getResources().getDrawable(R.drawable.ic_x));

                    Utils.toast(this, "feed is now subscribed in playlists");
                } else {
                    // unsubscribe
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage("already subscribe to this feed, unsubscribe?");
                    builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        // Unsubscribing happens only after confirmation and removes the local copy
                        // and cache entry; no server call is made here.
                        public void onClick(DialogInterface dialog, int which) {
                            Storage.RemovePlaylist(_playlist.GetId());
                            Cache.RemovePlaylistSlim(_playlist.GetId());
                            item.setIcon(getResources().getDrawable(R.drawable.ic_add));
                        }
                    });
                    builder.setNegativeButton("cancel", null);
                    builder.show();
                }
            }

            return true;
        }

        // play the feed as current playlist and close with an OK result
        if (id == R.id.action_play) {
            if (_playlist != null) {
                App.SetCurrentPlaylist(_playlist);
                // Playback starts at the feed's first media.
                PlayerService.PlayInList(0);

                // RESULT_OK tells the caller the feed became the current playlist before the
                // screen closes.
                setResult(RESULT_OK, null);
                finish();
            }
        }

        // Items not handled above, and action_play after it finishes the activity, reach the
        // superclass handler.
        return super.onOptionsItemSelected(item);
    }
}
