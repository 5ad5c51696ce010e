/*
 * Lets the user pick medias and returns them to the caller as JSON. The "libraryOrPaylists" intent
 * extra chooses the source: device audio and video from the media store, or every media in all
 * saved playlists. A search intent filters the loaded list by title and rebinds it. The select
 * action returns the checked items as a JSON array string in the "medias" extra with RESULT_OK.
 */
package com.lanmerix.activities;

import android.app.SearchManager;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;

import com.lanmerix.R;
import com.lanmerix.adapters.SimpleMediaAdapter;
import com.lanmerix.objects.Playlist;
import com.lanmerix.utils.MediaStoreMgr;
import com.lanmerix.utils.Storage;
import com.lanmerix.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import lib.player.MediaBase;

import org.json.JSONArray;

public class AddMediasActivity extends ActionBarActivity {

	/**
	 * Request code under which callers can start this picker for a result.
	 */
	public static int REQUEST_CODE = 60659;

	ListView _listView;
	SimpleMediaAdapter _adapter;
	boolean _libraryOrPaylists;
	List<MediaBase> _medias = new ArrayList<MediaBase>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_medias);

		_listView = (ListView) findViewById(R.id.listView);
		// When the extra is missing it defaults to false, which means the saved playlists are
		// used.
		_libraryOrPaylists = getIntent().getBooleanExtra("libraryOrPaylists", false);

		loadList();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		setIntent(intent);
		handleIntent(intent);
	}

	String _query;

	private void handleIntent(Intent intent) {
		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			_query = intent.getStringExtra(SearchManager.QUERY);

			List<MediaBase> medias = new ArrayList<MediaBase>();

			// search local
			for (MediaBase media : _medias) {
				// Matches a case-insensitive substring, so "live" finds "Live at Home".
				if (media.title.toLowerCase().contains(_query.toLowerCase())) {
					medias.add(media);
				}
			}

			// _medias is replaced by the filtered list. Selection positions then refer to what is
			// shown, and a later search narrows these results further.
			_medias = medias;
			// rebind playlist adapter
			_adapter = new SimpleMediaAdapter(this, R.layout.item_simple_media_select, medias);
			_listView.setAdapter(_adapter);

			setTitle(_query);
		}
	}

	void loadList() {
		AsyncTask<Object, Object, Object> worker = new AsyncTask<Object, Object, Object>() {

			@Override
			protected void onPreExecute() {
				Utils.loading(AddMediasActivity.this, true);
			}

			@Override
			protected Object doInBackground(Object... params) {

				// Runs off the UI thread and appends to the shared _medias list, which is bound to
				// the adapter only in onPostExecute.
				if (_libraryOrPaylists) {
					_medias.addAll(MediaStoreMgr.GetAudios());
					_medias.addAll(MediaStoreMgr.GetVideos());
				} else {
					List<Playlist> playlists = Storage.GetAllPlaylists();
					for (Playlist l : playlists) {
						_medias.addAll(l.Medias);
					}
				}
				return null;
			}

			@Override
			protected void onPostExecute(Object m) {

				if (_medias != null) {
					// rebind playlist adapter
					_adapter = new SimpleMediaAdapter(AddMediasActivity.this, R.layout.item_simple_media_select, _medias);
					_listView.setAdapter(_adapter);
				}

				Utils.loading(AddMediasActivity.this, false);
			}
		};
		worker.execute();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// Inflate the menu; this adds items to the action bar if it
		// is present.
		getMenuInflater().inflate(R.menu.add_medias, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean result = false;
		switch (item.getItemId()) {
		case R.id.action_select:
			Intent returnIntent = new Intent();
			returnIntent.putExtra("medias", getSelections().toString());
			setResult(RESULT_OK, returnIntent);
			finish();
			result = true;
			break;
		case R.id.action_search:
			onSearchRequested();
			// The search box opens with the previous query filled in.
			startSearch(_query, false, null, false);
			result = true;
			break;
		}

		if (!result)
			result = super.onOptionsItemSelected(item);

		return result;
	}

	/**
	 * Builds the JSON array of selected medias. It is empty when nothing has loaded yet.
	 */
	private JSONArray getSelections() {
		JSONArray medias = new JSONArray();
		List<MediaBase> selected = new ArrayList<MediaBase>();

		if (_adapter != null && _medias != null) {
			for (int i = 0; i < _adapter.Selections.size(); i++) {
				// Selections holds positions in the adapter's list, which is the same list as
				// _medias, so each position is looked up there.
				selected.add(_medias.get(_adapter.Selections.get(i)));
			}
			for (MediaBase m : selected) {
				medias.put(m.toJSONObject());
			}
		}

		return medias;
	}
}
