/*
 * Hosts the PlaylistsFragment and adds a menu to create a playlist or switch to the feeds screen.
 * The fragment reports loading through its onLoadingSubject: each onNext starts the progress bar
 * and completion stops it. The fragment also asks the activity to close through its
 * OnFinishListener. New playlists are stored with the entered name as both title and id, added to
 * Cache, and the fragment is then refreshed.
 */
package com.lanmerix.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

import com.lanmerix.R;
import com.lanmerix.fragments.PlaylistsFragment;
import com.lanmerix.objects.Playlist;
import com.lanmerix.utils.Cache;
import com.lanmerix.utils.Storage;
import com.lanmerix.utils.Utils;

import rx.Observer;

public class PlaylistsActivity extends ToolbarActivityBase {

    PlaylistsFragment _playlistsFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_playlists);

        // The progress bar is started and stopped within onCreate. After that, only the fragment's
        // loading events drive it.
        startProgressBar();

        _playlistsFragment = PlaylistsFragment.newInstance();

        _playlistsFragment.setOnFinishListener(new PlaylistsFragment.OnFinishListener() {
            @Override public void onFinish() {
                finish();
            }
        });

        // Errors from the subject are ignored here.
        _playlistsFragment.onLoadingSubject.subscribe(new Observer() {
            @Override public void onCompleted() {
                stopProgressBar();
            }

            @Override public void onError(Throwable e) {

            }

            @Override public void onNext(Object o) {
                startProgressBar();
            }
        });

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.fragment1, _playlistsFragment);
        transaction.commit();

        stopProgressBar();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.playlists_action, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean success = true;
        int id = item.getItemId();

        if (id == R.id.action_create_playlist) {
            alertCreatePlaylist();
        }
        else if (id == R.id.action_feeds) {
            startActivity(new Intent(this, FeedsActivity.class));
            // The feeds screen replaces this one instead of stacking on top of it.
            finish();
        }
        else {
            success = super.onOptionsItemSelected(item);
        }

        return success;
    }

    private void alertCreatePlaylist() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Enter new playlist name");

        final EditText text = new EditText(this);
        builder.setView(text);

        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

            @Override public void onClick(DialogInterface dialog, int which) {

                try {

                    String title = text.getText().toString();

                    // Because the title doubles as the id, a name already used as a playlist id is
                    // rejected.
                    if (Storage.PlaylistExists(title)) {
                        Utils.toast(PlaylistsActivity.this, String.format("%s already exists", title));
                    }
                    else if (title == null || title.equals("")) {
                        Utils.toast(PlaylistsActivity.this, "No playlist entered.");
                    }
                    else {
                        // Example: entering "Road trip" saves a playlist whose id and title are
                        // both "Road trip".
                        Playlist playlist = new Playlist();
                        playlist.title = title;
                        playlist.id = title;
                        Storage.SavePlaylist(playlist);

                        // Besides Storage, a slim copy goes into Cache before the fragment is told
                        // to refresh.
                        Cache.AddPlaylist(playlist.ToSlim());
                        _playlistsFragment.refresh();

                        Utils.toast(PlaylistsActivity.this, String.format("%s playlist added successfully.", title));
                    }
                }
                catch (Exception ex) {
                    // Any exception while checking or saving is shown as a toast instead of
                    // propagating out of the dialog handler.
                    Utils.toast(PlaylistsActivity.this, ex.getMessage());
                }
            }
        });

        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) {

            }
        });

        builder.show();
    }
}
