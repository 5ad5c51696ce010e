/*
 * Shows saved playlists in a grid and lets the user make one current, play it, open its details or
 * delete it. On the first app open it writes auto playlists from the media store, once per
 * process. LoadList then reads slim playlists from the cache on a worker thread, binds them to the
 * grid on the UI thread, and signals start and end through onLoadingSubject. Item taps and the
 * context menu index into the same _playlists list the adapter was built from, so grid positions
 * match list indexes. Switching playlists saves the outgoing one first, and a tap also tells the
 * finish listener.
 */
package com.lanmerix.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.lanmerix.App;
import com.lanmerix.R;
import com.lanmerix.activities.PlaylistInfoFullActivity;
import com.lanmerix.adapters.PlaylistsAdapter;
import com.lanmerix.objects.Playlist;
import com.lanmerix.utils.Alerts;
import com.lanmerix.utils.Cache;
import com.lanmerix.utils.MediaStoreMgr;
import com.lanmerix.utils.Storage;
import com.lanmerix.utils.Utils;

import java.util.List;

import lib.player.Player;
import lib.player.PlayerService;
import lib.player.PlaylistBase;

import rx.subjects.PublishSubject;

public class PlaylistsFragment extends Fragment implements AdapterView.OnItemClickListener {

    private OnFragmentInteractionListener mListener;
    private String mParam1;
    private String mParam2;
    View _rootView;
    GridView _gridView;
    /**
     * Static, so it guards auto playlist creation across every instance of this fragment for the
     * life of the process, not just this one.
     */
    static boolean _autoPlaylistsCreated;
    OnFinishListener _onFinishListener;

    /**
     * Receives onNext(null) when a load starts and onCompleted when it ends; a completed
     * PublishSubject emits nothing more, so a second LoadList on the same fragment reaches no
     * subscriber.
     */
    public PublishSubject onLoadingSubject = PublishSubject.create();

    public PlaylistsFragment() {
    }

    public void setOnFinishListener(OnFinishListener onFinishListener) {
        _onFinishListener = onFinishListener;
    }

    /**
     * With no listener set, taps still switch playlists but nothing is told.
     */
    protected void notifyOnFinishListener() {
        if (_onFinishListener != null)
            _onFinishListener.onFinish();
    }

    public static PlaylistsFragment newInstance() {
        PlaylistsFragment fragment = new PlaylistsFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString("param1");
            mParam2 = getArguments().getString("param2");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        _rootView = inflater.inflate(R.layout.fragment_playlists, container, false);
        _gridView = (GridView)_rootView.findViewById(R.id.gridview);

        // Counts of 0 or 1 both count as a first launch, so the auto playlists are written before
        // the first load reads them.
        if (Storage.GetAppOpenCount() <= 1) {
            createAutoPlaylists();
        }

        LoadList();
        _gridView.setOnItemClickListener(this);
        registerForContextMenu(_gridView);

        return _rootView;
    }

    public void createAutoPlaylists() {
        if (!_autoPlaylistsCreated) {
            _autoPlaylistsCreated = true;
            Utils.toast(getActivity(), "Creating playlists for first time, This may take a while...");
            // Runs on the calling thread; onCreateView calls it, so a large media store delays the
            // first layout. The files are written before LoadList reads the folder.
            List<Playlist> autoPlaylists = MediaStoreMgr.GetAutoPlaylists();
            if (autoPlaylists != null)
                for (Playlist autoPlaylist : autoPlaylists) {
                    Storage.SavePlaylist(autoPlaylist);
                }
        }
    }

    /**
     * Only redraws from the list the adapter already holds; it does not reread the cache.
     */
    public void refresh() {
        _adapter.notifyDataSetChanged();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Filled once by LoadList and shared with the adapter and every click and menu handler, which
     * index it by grid position.
     */
    List<Playlist> _playlists;
    PlaylistsAdapter _adapter;

    public void LoadList() {
        AsyncTask<Object, Object, List<Playlist>> task = new AsyncTask<Object, Object, List<Playlist>>() {
            @Override
            protected void onPreExecute() {
                onLoadingSubject.onNext(null);
            }

            @Override
            protected List<Playlist> doInBackground(Object... params) {
                // Only the first load reads the cache; later calls return the list already held
                // without rereading it.
                if (_playlists == null) {
                    _playlists = Cache.GetAllPlaylistsSlim();
                }

                return _playlists;
            }

            @Override
            protected void onPostExecute(List<Playlist> playlists) {
                // Skips binding when the fragment is detached or the cache returned null, but the
                // loading subject is still completed below.
                if (getActivity() != null && _playlists != null) {
                    // Posted to the root view's message queue, so the adapter is built and set on
                    // the UI thread in a later pass.
                    _rootView.post(new Runnable() {
                        @Override
                        public void run() {
                            _adapter = new PlaylistsAdapter(_rootView.getContext(), R.layout.fragment_playlists, _playlists);
                            _gridView.setAdapter(_adapter);
                        }
                    });
                }

                onLoadingSubject.onCompleted();
            }
        };

        // On API 11 and later plain execute() would queue this load behind every other AsyncTask
        // on the serial executor.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            task.execute();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
        // While something plays in list mode the switch asks for confirmation; otherwise it
        // switches at once on a worker thread.
        if (Player.IsPlaying() && Player.IsSinglePlayMode == false) {
            Alerts.show(getActivity(), "queue this playlist?", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    PlaylistBase playlistBase = _playlists.get(position);
                    // Tapping the playlist that is already current leaves it untouched but still
                    // fires the finish listener.
                    if (!App.IsCurrentPlaylist(playlistBase.id)) {
                        if (Player.GetCurrentPlaylist() != null) {
                            Player.GetCurrentPlaylist().Save();
                        }
                        App.SetCurrentPlaylist(Storage.GetPlaylist(playlistBase.id));
                    }
                    notifyOnFinishListener();
                }
            });

        } else {
            Utils.toast(getActivity(), "queuing playlist");
            (new AsyncTask() {
                @Override
                protected Object doInBackground(Object[] params) {
                    // Storage.GetPlaylist runs here on a worker thread, and notifyOnFinishListener
                    // at the end of this branch does not wait for it, so the switch may still be
                    // in progress when the listener runs.
                    PlaylistBase playlistBase = _playlists.get(position);
                    if (!App.IsCurrentPlaylist(playlistBase.GetId())) {
                        if (Player.GetCurrentPlaylist() != null) {
                            Player.GetCurrentPlaylist().Save();
                        }
                        App.SetCurrentPlaylist(Storage.GetPlaylist(playlistBase.GetId()));
                    }
                    return null;
                }
            }).execute();

            notifyOnFinishListener();
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        MenuInflater inflater = getActivity().getMenuInflater();
        inflater.inflate(R.menu.playlist, menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // info.position is the grid position, which equals the index in _playlists because the
        // adapter was built from that list.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

        switch (item.getItemId()) {
            case R.id.action_playlist_play:
                // Unlike queuing, this does not save the outgoing playlist and replaces it even
                // when it is already current.
                App.SetCurrentPlaylist(Storage.GetPlaylist(_playlists.get(info.position).id));
                // Starts at the new list's first media.
                PlayerService.PlayInList(0);
                return true;
            case R.id.action_queue_playlist: {
                PlaylistBase playlistBase = _playlists.get(info.position);
                if (!App.IsCurrentPlaylist(playlistBase.id)) {
                    if (Player.GetCurrentPlaylist() != null) {
                        Player.GetCurrentPlaylist().Save();
                    }
                    App.SetCurrentPlaylist(Storage.GetPlaylist(playlistBase.id));
                }
                return true;
            }
            case R.id.action_playlist_details:
                openPlaylist(_playlists.get(info.position).id);
                return true;
            case R.id.action_playlist_remove: {
                try {
                    PlaylistBase playlistBase = _playlists.get(info.position);
                    Storage.RemovePlaylist(playlistBase.id);
                    Cache.RemovePlaylistSlim(playlistBase.id);
                    PlaylistsAdapter adapter = (PlaylistsAdapter) _gridView.getAdapter();

                    adapter.notifyDataSetChanged();
                } catch (Exception e) {
                    // Any failure in the removal is shown as a toast with its message instead of
                    // propagating, and the item still counts as handled.
                    Utils.toast(getActivity(), e.getMessage());
                    e.printStackTrace();
                }
                return true;
            }
            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * Loads the full playlist behind a modal progress dialog and opens the details screen with its
     * id; a null result only closes the dialog.
     */
    private void openPlaylist(final String playlistId) {
        (new AsyncTask<Integer, Object, Playlist>() {
            ProgressDialog _progressDialog;

            @Override
            protected void onPreExecute() {
                _progressDialog = ProgressDialog.show(getActivity(), "Loading...", "Please wait...");
            }

            @Override
            protected Playlist doInBackground(Integer... params) {
                return Storage.GetPlaylist(playlistId);
            }

            @Override
            protected void onPostExecute(Playlist playlist) {
                if (playlist != null) {
                    Intent intent = new Intent(getActivity(), PlaylistInfoFullActivity.class);
                    intent.putExtra("playlistId", playlist.GetId());
                    startActivity(intent);
                }
                // Dismissed whether or not the playlist was found, so the dialog never stays up
                // after the load.
                _progressDialog.dismiss();
            }
        }).execute();
    }


    public interface OnFragmentInteractionListener {
    }

    public interface OnFinishListener {
        public void onFinish();
    }
}
