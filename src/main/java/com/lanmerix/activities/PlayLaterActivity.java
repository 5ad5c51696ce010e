/*
 * Shows the stored play-later list and lets the user play, remove or clear its items, or queue the
 * whole list. Every change rereads the list from Storage through loadList and swaps in a new
 * PlayLaterFragment, so the screen is rebuilt rather than patched. The _playlist field is shared
 * state: the fragment is given the same object, and the context menu indexes into its Medias by
 * the tapped row. Queuing hands the list to the app as the current playlist and closes the screen.
 */
package com.lanmerix.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBarActivity;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.lanmerix.App;
import com.lanmerix.R;
import com.lanmerix.adapters.PlaylistMediasAdapter;
import com.lanmerix.fragments.PlaylistMediasFragment;
import com.lanmerix.objects.PlayLater;
import com.lanmerix.objects.Playlist;
import com.lanmerix.utils.Alerts;
import com.lanmerix.utils.Downloader;
import com.lanmerix.utils.Storage;

import lib.player.MediaBase;
import lib.player.Player;
import lib.player.PlayerService;

public class PlayLaterActivity extends ActionBarActivity {

    ListView _listView;
    PlaylistMediasAdapter _adapter;
    /**
     * Set by loadList from Storage. Both menus read it, so it must exist before either runs, which
     * the loadList call in onCreate ensures.
     */
    Playlist _playlist;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_history);

        _listView = (ListView) findViewById(R.id.listView);
        // Long-press on a row builds the context menu from R.menu.play_later. The chosen item is
        // handled in onContextItemSelected.
        _listView.setOnCreateContextMenuListener(this);

        loadList();

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Replaces whatever fragment is in fragment1 with a new one bound to a freshly read list,
     * discarding the previous one. This is how removals and clears become visible.
     */
    final void loadList() {

        _playlist = Storage.GetPlayLater();

        PlaylistMediasFragment frag = new PlayLaterFragment();

        frag._playlist = _playlist;

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.fragment1, frag);
        transaction.commit();
    }

    /**
     * Play-later items always start from the beginning and play alone, not as part of the queue.
     * Public and static, as the fragment manager takes only such fragment classes.
     */
    public static class PlayLaterFragment extends PlaylistMediasFragment {
        @Override public void onPlay(MediaBase media) {
            media.Position = 0;
            PlayerService.PlaySingle(media);
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

        super.onCreateContextMenu(menu, v, menuInfo);

        getMenuInflater().inflate(R.menu.play_later, menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        // info.position is used directly as an index into _playlist.Medias, so rows must map
        // one-to-one, in order, onto that list.
        MediaBase media = _playlist.Medias.get(info.position);

        switch(item.getItemId()) {
            case R.id.action_play:
                // Same as PlayLaterFragment.onPlay: the item restarts at position 0 and plays
                // alone, then the list is reloaded.
                media.Position = 0;
                PlayerService.PlaySingle(media);
                loadList();
                break;

            case R.id.action_remove:
                // Order of removal: drop the stored entry, clear the PlayLater cache so later
                // reads see the change, update the in-memory list, rebuild the view, then delete
                // the download kept under media.id.
                Storage.RemovePlayLater(media.GetUri());
                PlayLater.clearCache();
                _playlist.RemoveMedia(media);
                loadList();
                Downloader.Delete(media.id);
                break;

            default:
                break;
        }

        // Reports every item as handled, unknown ones included.
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.play_later_action, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean success = true;
        item.getMenuInfo();
        int id = item.getItemId();

        if (id == R.id.action_clear) {

            // Clearing runs only after the user confirms. It empties both the in-memory list and
            // Storage, then reloads.
            Alerts.show(this, "clear all play-later?", new DialogInterface.OnClickListener() {

                @Override public void onClick(DialogInterface dialog, int which) {
                    _playlist.Medias.clear();
                    Storage.ClearPlayLater();
                    loadList();
                }
            });
        }

        else if (id == R.id.action_play) {

            // An empty list makes Play do nothing. If the player is already playing, the user must
            // confirm before the current playlist is replaced; otherwise the list is queued at
            // once.
            if (_playlist.Medias.size() > 0) {

                if (Player.IsPlaying()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage("queue play-later?");
                    builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface dialog, int id) {
                            queuePlaylist();
                        }
                    });
                    builder.show();
                }
                else {
                    queuePlaylist();
                }
            }
        }

        else if (id == android.R.id.home) {
            finish();
        }

        else {
            // Anything else, including unhandled ids, falls back to the base class result.
            success = super.onOptionsItemSelected(item);
        }

        return success;
    }

    /**
     * Installs _playlist as the app's current playlist, then closes this screen.
     */
    final void queuePlaylist() {

        App.SetCurrentPlaylist(_playlist);
        finish();
    }
}
