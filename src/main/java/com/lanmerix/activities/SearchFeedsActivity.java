/*
 * Runs a playlist feed search on the server and shows the results in a FeedsFragment. A search
 * intent, arriving at creation or through onNewIntent, stores the query in the static _query and
 * fetches the first page. The fragment's load-more callback then fetches later pages with the same
 * query through loadMore. Both fetch paths write the shared _feeds field in the background and
 * hand it to the fragment afterwards. Each page holds up to LOAD_LIMIT items.
 */
package com.lanmerix.activities;

import android.app.SearchManager;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.lanmerix.R;
import com.lanmerix.fragments.FeedsFragment;
import com.lanmerix.objects.Playlist;
import com.lanmerix.utils.Server;
import com.lanmerix.utils.Utils;

import java.util.List;

public class SearchFeedsActivity extends ActionBarActivity implements View.OnClickListener {

	/**
	 * Page size sent with every server request; the start offset comes from the caller.
	 */
	final int LOAD_LIMIT = 25;
	FeedsFragment _feedsFragment;
	List<Playlist> _feeds;
	/**
	 * Static, so it is shared by every instance; it keeps the last search query so loadMore and
	 * the menu can reuse it.
	 */
	static String _query;
	TextView _textView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.activity_search_feeds);
		Button button = (Button) findViewById(R.id.button_search);
		button.setOnClickListener(this);
		_textView = (TextView) findViewById(R.id.text_search);
		handleIntent(getIntent());
		// Opens the search UI straight after the launching intent has been handled.
		onSearchRequested();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// Calling setIntent makes later getIntent calls return this newest search rather than the
		// launching intent.
		setIntent(intent);
		handleIntent(intent);
	}

	private void handleIntent(Intent intent) {
		// Intents with any other action leave the current query and results untouched.
		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			_query = intent.getStringExtra(SearchManager.QUERY);
			loadList(0);
			setTitle(_query);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.search, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every menu item reopens the search with the current query.
		item.getItemId();
		onSearchRequested();
		// Reopens the search box prefilled with the stored query, without preselecting it and
		// without app data or global search.
		startSearch(_query, false, null, false);

		return true;
	}

	@Override
	public void onClick(View v) {
		// Empty text shows a toast instead of fetching; otherwise the typed text becomes _query and
		// the list reloads from offset 0.
		if (_textView.getText().toString() != null && !_textView.getText().toString().equals("")) {
			_query = _textView.getText().toString();
			loadList(0);
		} else
			Utils.toast(this, "Please enter a search criteria");
	}

	public void loadList(final int start) {
		new AsyncTask<String, Object, List<Playlist>>() {
			@Override
			protected void onPreExecute() {
				Utils.loading(SearchFeedsActivity.this, true);
			}

			@Override
			protected List<Playlist> doInBackground(String[] params) {
				_feeds = Server.SearchFeedsInfo(_query, start, LOAD_LIMIT);
				return _feeds;
			}

			@Override
			protected void onPostExecute(List<Playlist> result) {
				// A null result leaves the shown list as it is, but the loading indicator is still
				// switched off below.
				if (result != null) {
					// The first successful load creates the fragment and attaches it to fragment1;
					// later loads push the new list into the existing fragment.
					if (_feedsFragment == null) {
						_feedsFragment = FeedsFragment.newInstance(result);
						_feedsFragment.setOnLoadMoreListeners(new FeedsFragment.OnLoadMoreListener() {
							@Override
							public void OnLoadMore(int skip) {
								// The skip count reported by the fragment becomes the server
								// offset for the next page.
								loadMore(skip);
							}
						});
						FragmentManager fm = getSupportFragmentManager();
						FragmentTransaction ft = fm.beginTransaction();
						ft.replace(R.id.fragment1, _feedsFragment);
						ft.commit();
					} else _feedsFragment.loadList(_feeds);
				}
				Utils.loading(SearchFeedsActivity.this, false);
			}
		}.execute(_textView.getText().toString());
	}

	/**
	 * Its only caller is the fragment's listener, so _feedsFragment already exists here; the page
	 * is appended through notifyDataChanged rather than replacing the list.
	 */
	final void loadMore(final int start) {
		new AsyncTask() {
			@Override
			protected void onPreExecute() {
				Utils.loading(SearchFeedsActivity.this, true);
			}

			@Override
			protected Object doInBackground(Object[] params) {
				_feeds = Server.SearchFeedsInfo(_query, start, LOAD_LIMIT);
				return null;
			}

			@Override
			protected void onPostExecute(Object result) {
				_feedsFragment.notifyDataChanged(_feeds);
				Utils.loading(SearchFeedsActivity.this, false);
			}
		}.execute();
	}
}
