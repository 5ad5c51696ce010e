/*
 * Opens a playlist's media list. A background task builds the Playlist, either from Storage by a
 * "playlistId" extra or from a "playlist" string extra. It then shows the result in a
 * PlaylistMediasFragment and sets the screen title. When neither extra is present, nothing is
 * shown.
 */
package com.lanmerix.activities;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.lanmerix.R;
import com.lanmerix.fragments.PlaylistMediasFragment;
import com.lanmerix.objects.Playlist;
import com.lanmerix.utils.Storage;

public class PlaylistMediasActivity extends ToolbarActivityBase {

    /**
     * Kept as a field so onPostExecute can ask whether the task was cancelled.
     */
    AsyncTask _task;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_playlist_medias);

        _task = new AsyncTask<Object, Object, Playlist>() {

            @Override protected Playlist doInBackground(Object... params) {

                Playlist playlist = null;

                if (getIntent().hasExtra("playlistId")) {
                    playlist = Storage.GetPlaylist(getIntent().getStringExtra("playlistId"));
                }
                else if (getIntent().hasExtra("playlist")) {
                    // The "playlist" extra is a string passed straight to the Playlist
                    // constructor.
                    playlist = new Playlist(getIntent().getStringExtra("playlist"));
                }

                return playlist;
            }

            @Override
            protected void onPostExecute(Playlist playlist) {

                // A cancelled task or a missing playlist leaves the fragment container and the
                // title unchanged.
                if (_task.isCancelled()) return;
                if (playlist == null) return;

                PlaylistMediasFragment frag = new PlaylistMediasFragment();
                frag._playlist = playlist;

                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.replace(R.id.fragment1, frag);
                transaction.commit();

                setTitle(playlist.title);
            }
        };

        _task.execute();
    }

}
