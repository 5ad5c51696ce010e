/*
 * Shows a header bar for the player's current playlist (thumbnail, title, description, played
 * count and media count) and hosts a PlaylistMediasFragment in R.id.fragment1 that lists its
 * media. onCreateView fills the bar and calls LoadList, which copies Player.GetCurrentPlaylist
 * into _playlist and then either creates the child fragment or reloads it. From onResume to
 * onPause a change listener on _playlist refreshes the bar. UpdatePlaylistInfoBar reads the
 * current playlist from Player each time rather than using _playlist.
 */
package com.lanmerix.fragments;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanmerix.R;
import com.lanmerix.objects.PlayLater;
import com.lanmerix.objects.Playlist;
import com.lanmerix.objects.SmartList;
import com.lanmerix.utils.CurrentPlaylistItemPopupMenu;
import com.lanmerix.utils.Utils;
import com.squareup.picasso.Picasso;

import lib.player.Player;
import lib.player.PlayerBase;
import lib.player.PlaylistBase;

public class CurrentPlaylistFragment extends Fragment {

	View _rootView;
	PlaylistBase _playlist;
	AsyncTask _task;
	/**
	 * Child list fragment: created once by LoadList and reloaded in place afterwards, or recovered
	 * in onCreateView after re-creation.
	 */
	public PlaylistMediasFragment playlistMediasFragment;

	/**
	 * Attached to _playlist in onResume and detached in onPause, so the bar follows playlist edits
	 * while the fragment is resumed.
	 */
	PlaylistBase.OnChangedListener _onPlaylistChangedListener = new PlaylistBase.OnChangedListener() {
		@Override
		public void OnChanged() {
			UpdatePlaylistInfoBar();
		}
	};

	public static CurrentPlaylistFragment newInstance() {
		CurrentPlaylistFragment fragment = new CurrentPlaylistFragment();
		return fragment;
	}

	@Override
	public void onResume(){
		super.onResume();
		// _playlist is set by LoadList, which onCreateView runs; with no current playlist then, no
		// listener is attached.
		if(_playlist != null) _playlist.addOnChangedListeners(_onPlaylistChangedListener);
	}
	@Override
	public void onPause(){
		super.onPause();
		if(_task != null) _task.cancel(true);
		if(_playlist != null) _playlist.removeOnChangedListeners(_onPlaylistChangedListener);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		_rootView = inflater.inflate(R.layout.fragment_current_playlist, container, false);

		// Fills the bar before the list loads; with no current playlist, the else branch shows
		// empty text and zero counts.
		UpdatePlaylistInfoBar();
		// On re-creation the fragment manager restores the child list fragment itself: it is taken
		// up again with its swipe refresh and popup menu, which are not restored, and LoadList
		// reloads it rather than adding a second one.
		if(savedInstanceState != null) {
			playlistMediasFragment = (PlaylistMediasFragment) getActivity().getSupportFragmentManager().findFragmentById(R.id.fragment1);
			if(playlistMediasFragment != null) {
				playlistMediasFragment.EnableSwipeRefresh = true;
				playlistMediasFragment.popupMenuBuilder = new CurrentPlaylistItemPopupMenu(playlistMediasFragment);
			}
		}
		LoadList();

		return _rootView;
	}

	PlayerBase.OnPlaylistChangedListener _onPlayerPlaylistChangedListener = new PlayerBase.OnPlaylistChangedListener() {
		@Override
		public void OnPlaylistChanged() {
			UpdatePlaylistInfoBar();
		}
	};
	/**
	 * With no current playlist, returns without setting a click handler or touching the list. The
	 * first call adds a new child fragment with swipe refresh and the current-playlist popup menu;
	 * later calls hand the playlist object to the existing one.
	 */
	public void LoadList(){

		_playlist= Player.GetCurrentPlaylist();
		if(_playlist != null) {

			// The SmartList test comes first, so a SmartList gets no handler even if it is also a
			// Playlist, and neither does any other PlaylistBase kind.
			if(!(_playlist instanceof SmartList) && _playlist instanceof Playlist) {
				_rootView.findViewById(R.id.layout_playlist).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						getActivity().startActivity(Utils.createPlaylistInfoIntent(getActivity(), _playlist));
					}
				});
			}

			FragmentActivity activity = getActivity();
			if(playlistMediasFragment == null) {
				playlistMediasFragment = PlaylistMediasFragment.newInstance(_playlist == null ? null : _playlist.GetId());
				playlistMediasFragment.EnableSwipeRefresh = true;
				playlistMediasFragment.popupMenuBuilder = new CurrentPlaylistItemPopupMenu(playlistMediasFragment);
				FragmentTransaction trans = activity.getSupportFragmentManager().beginTransaction();
				// replace swaps out whatever fragment sits in R.id.fragment1; commit is
				// asynchronous, so the child is attached later.
				trans.replace(R.id.fragment1, playlistMediasFragment);
				trans.commit();
			}else
				playlistMediasFragment.LoadList(_playlist);
		}
	}

	/**
	 * Fetches the current playlist from Player at call time, then does every view update inside
	 * runOnUiThread, so listener callbacks can call it from any thread. With no activity attached
	 * it does nothing.
	 */
	public void UpdatePlaylistInfoBar() {

		final Activity activity = getActivity();
		if(activity!= null) {
			final PlaylistBase base = Player.GetCurrentPlaylist();
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// isAdded is checked again inside the runnable because the fragment can detach
					// between posting and running, and getResources would then throw.
					if(isAdded()) {
						if (base != null) {
							try {
								((ImageView) _rootView.findViewById(R.id.thumbnail)).setImageDrawable(getResources().getDrawable(R.drawable.ic_playlist));
								Picasso.with(activity).load(base.thumbnail).fit().placeholder(R.drawable.ic_playlist).into((ImageView) _rootView.findViewById(R.id.thumbnail));
								((TextView) _rootView.findViewById(R.id.text_name)).setText(base.title);

								TextView desc = (TextView) _rootView.findViewById(R.id.text_description);
								// SmartList and PlayLater show no description; other kinds show
								// the trimmed text, or empty when it is null.
								if(base instanceof SmartList)
									desc.setText("");
								else if(base instanceof PlayLater)
									desc.setText("");
								else
									desc.setText(base.description == null ? "" : base.description.trim());

								((TextView) _rootView.findViewById(R.id.text_played)).setText("" + base.GetPlayedCount(false));
								((TextView) _rootView.findViewById(R.id.text_count)).setText("" + base.Medias.size());
							} catch (Exception e) {
								// A failure while filling the bar is printed and shown as a toast
								// with the exception message instead of crashing.
								e.printStackTrace();
								Utils.toast(activity, e.getMessage());
							}
						} else {
							((ImageView) _rootView.findViewById(R.id.thumbnail)).setImageDrawable(getResources().getDrawable(R.drawable.ic_playlist));
							((TextView) _rootView.findViewById(R.id.text_name)).setText("");
							((TextView) _rootView.findViewById(R.id.text_played)).setText("0");
							((TextView) _rootView.findViewById(R.id.text_count)).setText("0");
							((TextView) _rootView.findViewById(R.id.text_description)).setText("");
						}
					}
				}
			});
		}
	}
}
