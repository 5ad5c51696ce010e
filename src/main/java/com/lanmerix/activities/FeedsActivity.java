/*
 * Shows a list of playlist feeds that can be filtered by tag or replaced by search results.
 * onCreate fills the action bar's drop-down with a fixed first entry plus tags fetched in the
 * background. Picking an entry calls loadList, which fetches the first page and creates or
 * refreshes a FeedsFragment; that fragment's load-more callback then pages on through loadMore. A
 * search intent takes the parallel path through search and searchMore, with a separate fragment.
 * Both paths share _feeds, _query, _position and LOAD_LIMIT, and every background task brackets
 * its work with startProgressBar and stopProgressBar.
 */
package com.lanmerix.activities;

import android.app.SearchManager;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ArrayAdapter;

import com.lanmerix.R;
import com.lanmerix.fragments.FeedsFragment;
import com.lanmerix.objects.Playlist;
import com.lanmerix.utils.Server;
import com.lanmerix.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FeedsActivity
        extends ToolbarActivityBase
        implements
        ActionBar.OnNavigationListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_feeds);

        // Index 0 is this fixed label, and loadList and loadMore map position 0 to the category
        // "all" instead of looking the label up, so the fetched tags must come after it.
        _categories.add("Popular Feeds");

        final ActionBar actionBar = getSupportActionBar();

        actionBar.setDisplayShowTitleEnabled(false);

        // List mode turns the action bar's title area into a drop-down, which only gets entries
        // once the tag fetch below finishes.
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);

        new AsyncTask() {
            @Override
            protected void onPreExecute() {
                startProgressBar();
            }

            @Override
            protected Object doInBackground(Object[] params) {
                String[] tags = Server.GetTags();

                if(tags != null) {
                    // Tags are appended after "Popular Feeds", so the tag at drop-down position 3
                    // is _categories.get(3). A null result leaves only the fixed entry.
                    Collections.addAll(_categories, tags);
                }

                return null;
            }

            @Override
            protected void onPostExecute(Object tags) {
                // More than one entry means at least one tag arrived. With only the fixed entry
                // the drop-down is never wired, so no feeds load through navigation and a toast is
                // shown instead.
                if (_categories.size() > 1) {
                    ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(
                            actionBar.getThemedContext(),
                            android.R.layout.simple_list_item_1,
                            android.R.id.text1,
                            _categories);

                    // From here on each drop-down choice reaches onNavigationItemSelected, which
                    // loads that category from the start.
                    actionBar.setListNavigationCallbacks(spinnerArrayAdapter, FeedsActivity.this);

                } else{
                    Utils.toast(FeedsActivity.this, "could not get tags");
                }

                stopProgressBar();

            }
        }.execute();

    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Stores the new intent so that later getIntent calls see the search rather than the
        // intent that first launched the activity.
        setIntent(intent);

        handleIntent(intent);
    }

    /**
     * Called only from onNewIntent, so a search is handled only when it is delivered to an
     * instance that is already running; onCreate never reads its launching intent. Intents with
     * other actions are ignored.
     */
    private void handleIntent(Intent intent) {
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            _query =
                    intent.getStringExtra(SearchManager.QUERY);

            search(0);

            setTitle(_query);

            ActionBar actionBar = getSupportActionBar();

            actionBar.setDisplayShowTitleEnabled(true);

            // Standard mode hides the category drop-down while results are shown; the fallback
            // branch of onOptionsItemSelected switches it back.
            actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        }
    }

    /**
     * Fetches up to LOAD_LIMIT results for _query beginning at start. The first non-null result
     * creates the search fragment and places it in R.id.fragment1; later calls reuse that fragment
     * and hand it the new list through loadList. A null result leaves the screen unchanged.
     */
    public void search(final int start) {
        new AsyncTask<String, Object, List<Playlist>>() {
            @Override
            protected void onPreExecute() {
                startProgressBar();
            }

            @Override
            protected List<Playlist> doInBackground(String[] params) {
                _feeds = Server.SearchFeedsInfo(_query, start, LOAD_LIMIT);

                return _feeds;
            }

            @Override
            protected void onPostExecute(List<Playlist> feeds) {
                if (feeds != null) {
                    if (_searchFeedsFragment == null) {
                        _searchFeedsFragment = FeedsFragment.newInstance(feeds);

                        // Paging within search results goes to searchMore with the offset the
                        // fragment supplies, so it keeps using _query.
                        _searchFeedsFragment.setOnLoadMoreListeners(new FeedsFragment.OnLoadMoreListener() {
                            @Override
                            public void OnLoadMore(int start) {
                                searchMore(start);
                            }
                        });

                        FragmentTransaction ft =
                                getSupportFragmentManager().beginTransaction();

                        ft.replace(R.id.fragment1, _searchFeedsFragment);

                        // The results may arrive after the screen has saved its state.
                        ft.commitAllowingStateLoss();
                    } else {
                        _searchFeedsFragment.loadList(feeds);
                    }
                }

                stopProgressBar();
            }
        }.execute(_query);
    }

    /**
     * Fetches the search page at start and passes it to the search fragment, if one is still
     * shown, through notifyDataChanged.
     */
    final void searchMore(final int start) {
        new AsyncTask() {
            @Override
            protected void onPreExecute() {
                startProgressBar();
            }

            @Override
            protected Object doInBackground(Object[] params) {
                _feeds = Server.SearchFeedsInfo(_query, start, LOAD_LIMIT);

                return _feeds;
            }

            @Override
            protected void onPostExecute(Object o) {
                if (o != null && _searchFeedsFragment != null) {
                    _searchFeedsFragment.notifyDataChanged((List<Playlist>) o);
                }

                stopProgressBar();
            }
        }.execute();
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // Reselects the drop-down entry that onSaveInstanceState stored under the same key, once
        // the drop-down holds it.
        int selected = savedInstanceState.getInt("selected_navigation_item", -1);
        if (selected >= 0 && selected < getSupportActionBar().getNavigationItemCount()) {
            getSupportActionBar().setSelectedNavigationItem(selected);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt("selected_navigation_item",
                getSupportActionBar().getSelectedNavigationIndex());

        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onNavigationItemSelected(int position, long itemId) {
        // Kept so that loadMore pages through the same category the user picked.
        _position = position;

        loadList(0, position);

        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.feeds_action, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_search) {
            // Opens the search UI prefilled with the current query. Clearing _feedsFragment makes
            // the next category load build a fresh fragment and replace whatever R.id.fragment1
            // holds, such as search results.
            onSearchRequested();

            startSearch(_query, false, null, false);

            _feedsFragment = null;

        } else if (id == R.id.action_add_feed) {

            startActivity(new Intent(this, AddFeedUrlActivity.class));

        } else if(id == android.R.id.home) {
            finish();

        } else {
            // Any other menu item returns to browsing. The search fragment is dropped so that a
            // later search creates a new one, the drop-down is restored, and loadList(0, 0) loads
            // "all" from the first page, which loadMore then pages on.
            _searchFeedsFragment = null;

            _position = 0;

            ActionBar actionBar = getSupportActionBar();

            actionBar.setDisplayShowTitleEnabled(true);

            actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);

            loadList(0, 0);
            
            setTitle("");
        }

        return true;
    }

    @Override
    protected void onPause() {
        // Only the category load is tracked and cancelled; search and load-more tasks keep
        // running.
        if(_loadListTask != null) {
            _loadListTask.cancel(true);
        }

        super.onPause();
    }

    /**
     * Holds the most recent category load so that onPause can cancel it and onPostExecute can
     * check whether it was cancelled.
     */
    AsyncTask _loadListTask;

    public void loadList(final int start, int position) {
        // Position 0 is the fixed first entry and asks for "all". Position 2, for example, asks
        // for the second fetched tag.
        final String category = position == 0 ? "all" : _categories.get(position);

        _loadListTask = new AsyncTask<Object, Object, List<Playlist>>() {
            @Override
            protected void onPreExecute() {
                startProgressBar();
            }

            @Override
            protected List<Playlist> doInBackground(Object[] params) {
                _feeds = Server.GetFeedsSlim(category, start, LOAD_LIMIT);

                return _feeds;
            }

            @Override
            protected void onPostExecute(List<Playlist> feeds) {
                if (feeds != null) {
                    // The fragment is built once and then refreshed in place. It is null at first
                    // and again after a search has been started from the menu.
                    if (_feedsFragment == null) {
                        _feedsFragment = FeedsFragment.newInstance(feeds);

                        _feedsFragment.setOnLoadMoreListeners(new FeedsFragment.OnLoadMoreListener() {
                            @Override
                            public void OnLoadMore(int start) {
                                loadMore(start);
                            }
                        });

                        FragmentTransaction ft =
                                getSupportFragmentManager().beginTransaction();

                        ft.replace(R.id.fragment1, _feedsFragment);

                        // Skips the commit once the task held in _loadListTask has been cancelled,
                        // as onPause does, so no fragment is committed after the activity pauses.
                        if(!_loadListTask.isCancelled()) {
                            ft.commit();
                        }

                    } else {
                        _feedsFragment.loadList(feeds);
                    }
                }

                stopProgressBar();
            }
        };

        _loadListTask.execute();
    }

    final void loadMore(final int start) {
        // The category is read from _position at call time, so it follows the latest drop-down
        // choice.
        final String category = _position == 0 ? "all" : _categories.get(_position);

        new AsyncTask() {
            @Override
            protected void onPreExecute() {
                startProgressBar();
            }

            @Override
            protected Object doInBackground(Object[] params) {
                _feeds = Server.GetFeedsSlim(category, start, LOAD_LIMIT);

                return _feeds;
            }

            @Override
            protected void onPostExecute(Object o) {
                // The fragment check covers a page arriving after starting a search has cleared
                // _feedsFragment.
                if (o != null && _feedsFragment != null) {
                    _feedsFragment.notifyDataChanged((List<Playlist>) o);
                }

                stopProgressBar();
            }
        }.execute();
    }

    FeedsFragment _feedsFragment;

    FeedsFragment _searchFeedsFragment;

    /**
     * Written by every background fetch; each task shows the page that it fetched itself.
     */
    List<Playlist> _feeds;

    List<String> _categories = new ArrayList<>();

    String _query;

    int _position;

    /**
     * The page size sent with every server fetch, for both category and search requests.
     */
    final int LOAD_LIMIT = 25;
}
