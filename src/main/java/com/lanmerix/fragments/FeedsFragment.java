/*
 * Grid of playlist feeds taken from the newInstance arguments. Tapping one opens
 * PlaylistInfoFullActivity for its id under REQUEST_CODE, and a RESULT_OK return finishes the host
 * activity. Scrolling forwards page numbers to one registered OnLoadMoreListener, whose owner can
 * append results with notifyDataChanged or replace the list with loadList. _allfeeds is the list
 * the adapter shows, so the grid stays in step only when it changes through those two methods.
 */
package com.lanmerix.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.lanmerix.R;
import com.lanmerix.activities.PlaylistInfoFullActivity;
import com.lanmerix.adapters.FeedsAdapter;
import com.lanmerix.objects.Playlist;

import lib.external.EndlessScrollListener;

import java.util.ArrayList;
import java.util.List;

public class FeedsFragment extends Fragment implements AdapterView.OnItemClickListener {

    View _rootView;
    GridView _gridView;
    FeedsAdapter _adapter;
    AsyncTask<String, String, List<Playlist>> _task;
    /**
     * Request code matched in onActivityResult; being static, it is shared by every instance.
     */
    public static int REQUEST_CODE = 54654;

    List<Playlist> _allfeeds = new ArrayList<Playlist>();

    public static FeedsFragment newInstance(List<Playlist> feeds) {
        FeedsFragment fragment = new FeedsFragment();

        Bundle args = new Bundle();
        // The cast requires the caller to pass an ArrayList; any other List type throws
        // ClassCastException here.
        args.putParcelableArrayList("playlists", (ArrayList<Playlist>) feeds);
        fragment.setArguments(args);

        return fragment;
    }
    public FeedsFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        _rootView = inflater.inflate(R.layout.feeds_fragment, container, false);

        // Arguments must come from newInstance, otherwise getArguments is null. They fill the list
        // once; a view made again shows the list as it stands.
        ArrayList<Playlist> feeds = getArguments().getParcelableArrayList("playlists");
        if(_adapter == null)
            _allfeeds.addAll(feeds);
        _gridView = (GridView)_rootView.findViewById(R.id.gridview);
        _gridView.setOnItemClickListener(this);

        _adapter = new FeedsAdapter(getActivity(), R.layout.item_feed, _allfeeds);
        _gridView.setAdapter(_adapter);

        // Page numbers from EndlessScrollListener are only forwarded to the registered listener;
        // nothing is fetched here.
        _gridView.setOnScrollListener(new EndlessScrollListener() {
            @Override
            public void onLoadMore(int page) {
                notifyOnLoadMoreListener(page);
            }
        });

        return _rootView;
    }

    /**
     * Replaces the shown list with the caller's own list object and builds a fresh adapter; null
     * is ignored. With no activity attached only _allfeeds changes; otherwise _gridView must
     * already exist, so this must come after onCreateView.
     */
    public void loadList(List<Playlist> feeds) {
        if(feeds != null) {
            _allfeeds = feeds;
            FragmentActivity activity = getActivity();
            if(activity != null) {
                _adapter = new FeedsAdapter(activity, R.layout.item_feed, _allfeeds);
                _gridView.setAdapter(_adapter);
                // Posted to the grid so that loadThumbnails runs on the UI thread after the
                // current pass.
                _gridView.post(new Runnable() {
                    @Override
                    public void run() {
                        loadThumbnails();
                    }
                });
            }
        }
    }

    List<AsyncTask> _thumbnailTasks = new ArrayList<>();
    final void loadThumbnails(){
    }

    @Override
    public void onPause(){
        super.onPause();
        if(_task != null) _task.cancel(true);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Copied into a final local so that the anonymous task can read the tapped position.
        final int ps = position;
        new AsyncTask<Object, Object, Object>(){
            ProgressDialog _progressDialog;
            @Override
            protected void onPreExecute(){
                // Shown on the UI thread before the background step and dismissed in
                // onPostExecute.
                _progressDialog = ProgressDialog.show(getActivity(), "Loading playlist", "Wait while loading...");
            }
            @Override
            protected Object doInBackground(Object... params) {
                Intent intent = new Intent(getActivity(), PlaylistInfoFullActivity.class);
                // The extra named url carries the feed's id.
                intent.putExtra("url", _allfeeds.get(ps).id);
                startActivityForResult(intent, REQUEST_CODE);

                return intent;
            }

            @Override
            protected void onPostExecute(Object result) {
                _progressDialog.dismiss();
            }

        }.execute();
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only results for REQUEST_CODE are handled; any result other than RESULT_OK keeps the
        // grid open.
        if (requestCode == REQUEST_CODE) {
                if (resultCode == Activity.RESULT_OK)
                    getActivity().finish();

        }
    }

    /**
     * Appends to the current list and refreshes the same adapter. It uses _adapter and _gridView
     * without null checks, so onCreateView must have run, and infos must not be null.
     */
    public void notifyDataChanged(List<Playlist> infos){
        _allfeeds.addAll(infos);
        _adapter.notifyDataSetChanged();
        _gridView.post(new Runnable() {
            @Override
            public void run() {
                loadThumbnails();
            }
        });
    }

    public interface OnLoadMoreListener {
        public void OnLoadMore(int page);
    }

    /**
     * Holds only one listener: setting another replaces it, and null stops forwarding.
     */
    OnLoadMoreListener _onLoadMoreListeners;
    public void setOnLoadMoreListeners(OnLoadMoreListener value){
        _onLoadMoreListeners = value;
    }
    protected void notifyOnLoadMoreListener(int page) {
        if (_onLoadMoreListeners != null)
            _onLoadMoreListeners.OnLoadMore(page);
    }
    final int LOAD_LIMIT = 25;
}
