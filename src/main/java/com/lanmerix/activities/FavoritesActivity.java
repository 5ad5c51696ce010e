/*
 * Shows the stored favorites in a PlaylistMediasFragment subclass. Favorites play one at a time
 * and start from the beginning. The context menu plays or removes one favorite. The options menu
 * clears them all after confirmation or makes them the current playlist. Each change calls
 * loadList, which reads the favorites from Storage again and replaces the fragment.
 */
package com.lanmerix.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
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
import com.lanmerix.fragments.PlaylistMediasFragment;
import com.lanmerix.utils.Alerts;
import com.lanmerix.utils.Storage;

import lib.player.MediaBase;
import lib.player.Player;
import lib.player.PlayerService;
import lib.player.PlaylistBase;

public class FavoritesActivity extends ActionBarActivity {

	ListView _listView;
	PlaylistBase _favorites;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_favorites);

		_listView = (ListView) findViewById(R.id.listView);
		_listView.setOnCreateContextMenuListener(this);

		loadList();
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	final void loadList() {
		// show playlist medias
		_favorites = Storage.GetFavoritesPlaylist();

		PlaylistMediasFragment fragment = new FavoritesFragment();

		// The playlist is assigned before the transaction, so the fragment already has it when it
		// is attached.
		fragment._playlist = _favorites;
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		transaction.replace(R.id.fragment1, fragment);
		transaction.commit();
	}

	/**
	 * Favorites always start from the beginning and play alone, not as part of a playlist. Public
	 * and static, as the fragment manager takes only such fragment classes.
	 */
	public static class FavoritesFragment extends PlaylistMediasFragment {

		@Override
		public void onPlay(MediaBase media) {

			// start again
			media.Position = 0;
			
			// play medias
			PlayerService.PlaySingle(media);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// Inflate menu items
		getMenuInflater().inflate(R.menu.play_later_action, menu);
		return true;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		getMenuInflater().inflate(R.menu.favorites, menu);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {

		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

		switch (item.getItemId()) {
		case R.id.action_play:
			// The position is reset as in FavoritesFragment.onPlay, so the favorite starts from
			// the beginning.
			_favorites.Medias.get(info.position).Position = 0;
			PlayerService.PlaySingle(_favorites.Medias.get(info.position));
			loadList();
			break;
		case R.id.action_remove:
			// Removed by URI, the same key the player screen uses for its star.
			Storage.RemoveFavorite(_favorites.Medias.get(info.position).GetUri());
			loadList();
			break;
		}

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		item.getMenuInfo();
		switch (item.getItemId()) {

		case R.id.action_clear:
			Alerts.show(this, "clear all favorites?", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The in-memory list is cleared as well as storage, so _favorites is empty
					// before loadList reads it again.
					_favorites.Medias.clear();
					Storage.ClearFavorites();
					loadList();
				}
			});
			result = true;
			break;
		case R.id.action_play:

			// Does nothing when there are no favorites.
			if (_favorites.Medias.size() > 0) {

				// Confirmation is asked only while something plays. The dialog has only a "Yes"
				// button, so dismissing it leaves playback as it is.
				if (Player.IsPlaying()) {
					// ask to play or queue
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setMessage("queue all and play?");
					builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							queuePlaylist();
						}
					});

					builder.show();
				} else {
					queuePlaylist();
				}
			}

			result = true;
			break;
		case android.R.id.home:
			finish();
			result = true;
			break;
		}

		if (!result)
			result = super.onOptionsItemSelected(item);

		return result;
	}

	/**
	 * Queuing means making the favorites the current playlist, which App.SetCurrentPlaylist also
	 * saves, and then closing this screen.
	 */
	final void queuePlaylist() {

		App.SetCurrentPlaylist(_favorites);
		finish();
	}
}
