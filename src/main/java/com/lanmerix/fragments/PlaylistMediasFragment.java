package com.lanmerix.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.lanmerix.App;
import com.lanmerix.R;
import com.lanmerix.adapters.PlaylistMediasAdapter;
import com.lanmerix.utils.PopupMenuBuilder;
import com.lanmerix.utils.Storage;

import java.util.concurrent.FutureTask;

import lib.player.MediaBase;
import lib.player.Player;
import lib.player.PlayerBase;
import lib.player.PlayerService;
import lib.player.PlaylistBase;

import rx.functions.Action1;

/**
 * The medias of one playlist; a row's action button opens the popupMenuBuilder's menu when one is
 * set, else the hosting activity's context menu.
 */
public class PlaylistMediasFragment extends Fragment {

	public PlaylistBase _playlist;
	public boolean EnableSwipeRefresh;
	public PopupMenuBuilder popupMenuBuilder;
	PlaylistBase _bound;
	ListView _listView;
	SwipeRefreshLayout _swipeRefresh;
	PlaylistMediasAdapter _adapter;

	public static PlaylistMediasFragment newInstance(String playlistId) {
		PlaylistMediasFragment fragment = new PlaylistMediasFragment();
		Bundle args = new Bundle();
		args.putString("playlistId", playlistId);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_playlist_medias, container, false);
		_listView = (ListView) rootView.findViewById(R.id.listView);
		registerForContextMenu(_listView);
		_swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh);
		_swipeRefresh.setEnabled(EnableSwipeRefresh);
		_swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				if (_bound != null)
					_bound.Refresh();
				else
					_swipeRefresh.setRefreshing(false);
			}
		});

		if (_playlist == null && getArguments() != null) {
			String id = getArguments().getString("playlistId");
			_playlist = App.IsCurrentPlaylist(id) ? Player.GetCurrentPlaylist() : Storage.GetPlaylist(id);
		}
		bind();
		return rootView;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		listen(_bound, false);
		_bound = null;
	}

	@Override
	public void onResume() {
		super.onResume();
		Player.addOnStateChangedListener(_onStateChangedListener);
		notifyDataSetChanged();
	}

	@Override
	public void onPause() {
		super.onPause();
		Player.removeOnStateChangedListener(_onStateChangedListener);
	}

	public void LoadList(PlaylistBase playlist) {
		_playlist = playlist;
		Activity activity = getActivity();
		if (activity != null)
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					bind();
				}
			});
	}

	final void bind() {
		if (_listView == null || _playlist == null)
			return;
		if (_bound != _playlist) {
			listen(_bound, false);
			listen(_playlist, true);
			_bound = _playlist;
		}
		_adapter = new PlaylistMediasAdapter(getActivity(), R.layout.item_playlist_media, _playlist);
		_adapter.setOnPlayClickListener(new PlaylistMediasAdapter.OnPlayClickListener() {
			@Override
			public void onPlayClick(View view, MediaBase media) {
				onPlay(media);
			}
		});
		_listView.setAdapter(_adapter);
	}

	final void listen(PlaylistBase playlist, boolean on) {
		if (playlist == null)
			return;
		if (on) {
			playlist.addNewMediaFoundListeners(_onNewMediaFoundListener);
			playlist.addOnRefreshedListeners(_onRefreshedListener);
		} else {
			playlist.removeNewMediaFoundListeners(_onNewMediaFoundListener);
			playlist.removeOnRefreshedListeners(_onRefreshedListener);
		}
	}

	public void notifyDataSetChanged() {
		if (_listView != null)
			_listView.post(new Runnable() {
				@Override
				public void run() {
					if (_adapter != null)
						_adapter.notifyDataSetChanged();
				}
			});
	}

	/** Plays the current playlist in list; a media of another list plays alone. */
	public void onPlay(MediaBase media) {
		if (App.IsCurrentPlaylist(_playlist.GetId()))
			PlayerService.PlayInList(_playlist.GetMediaIndex(media));
		else
			PlayerService.PlaySingle(media);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		if (popupMenuBuilder == null) {
			super.onCreateContextMenu(menu, v, menuInfo);
			return;
		}
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		popupMenuBuilder.onCreateContextMenu(info.targetView.findViewById(R.id.button_action), _playlist.Medias.get(info.position));
		popupMenuBuilder.onItemChanged.subscribe(new Action1<MediaBase>() {
			@Override
			public void call(MediaBase media) {
				_playlist.SaveAsync();
				notifyDataSetChanged();
			}
		});
		popupMenuBuilder.onItemRemoved.subscribe(new Action1<MediaBase>() {
			@Override
			public void call(MediaBase media) {
				_playlist.RemoveMedia(media);
				_playlist.SaveAsync();
				notifyDataSetChanged();
			}
		});
	}

	final PlaylistBase.OnNewMediaFoundListener _onNewMediaFoundListener = new PlaylistBase.OnNewMediaFoundListener() {
		@Override
		public void OnNewMediaFound(final MediaBase media) {
			// A refresh reports from its own thread, holding the playlist, and saves it once done:
			// the shown list changes on the UI thread while the refresh lets go of it and waits.
			final PlaylistBase playlist = _bound;
			FutureTask<Void> insert = new FutureTask<Void>(new Runnable() {
				@Override
				public void run() {
					playlist.InsertMedia(media, 0);
					_adapter.notifyDataSetChanged();
				}
			}, null);
			if (Looper.myLooper() == Looper.getMainLooper()) {
				insert.run();
				return;
			}
			new Handler(Looper.getMainLooper()).post(insert);
			synchronized (playlist) {
				try {
					while (!insert.isDone())
						playlist.wait(20);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	};

	final PlaylistBase.OnRefreshedListener _onRefreshedListener = new PlaylistBase.OnRefreshedListener() {
		@Override
		public void OnRefreshed(PlaylistBase playlist) {
			_swipeRefresh.post(new Runnable() {
				@Override
				public void run() {
					_swipeRefresh.setRefreshing(false);
				}
			});
			notifyDataSetChanged();
		}
	};

	final PlayerBase.OnStateChangedListener _onStateChangedListener = new PlayerBase.OnStateChangedListener() {
		@Override
		public void OnStateChanged() {
			notifyDataSetChanged();
		}
	};
}
