/*
 * Searches a server for media matching a typed keyword and shows the results in a RecyclerView
 * list that grows page by page as the user scrolls. Each result row has a popup menu to share the
 * item or add it to the current playlist, an existing one or a new one. The static query outlives
 * each activity instance, so a newly created instance reruns the last search. Player listeners are
 * registered in onResume and removed in onPause; they enable or disable play buttons and swap the
 * play/pause icons of visible rows. The one result list is shared with the adapter, so every
 * change to it is followed by notifyDataSetChanged.
 */
package com.lanmerix.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.lanmerix.App;
import com.lanmerix.R;
import com.lanmerix.adapters.SearchAdapter;
import com.lanmerix.fragments.FeedsFragment;
import com.lanmerix.objects.Media;
import com.lanmerix.objects.Playlist;
import com.lanmerix.utils.Cache;
import com.lanmerix.utils.Searcher;
import com.lanmerix.utils.Storage;
import com.lanmerix.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import lib.external.EndlessRecyclerOnScrollListener;
import lib.player.Item;
import lib.player.MediaBase;
import lib.player.Player;
import lib.player.PlayerBase;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class SearchActivity extends ProgressActivityBase
{
	/**
	 * Static, so it is shared by all instances. search sets it to the trimmed keyword, the clear
	 * button empties it, and onCreate reruns the search when it is non-empty.
	 */
	static String _query;
	Toolbar _toolbar;
	ImageButton _backButton;
	EditText _searchEditText;
	ImageButton _clearButton;
	LinearLayoutManager _linearLayoutManager;
	SearchAdapter _searchAdapter;
	RecyclerView _recyclerView;
	FeedsFragment _feedsFragment;
	/**
	 * Page size passed as the limit to searchServer for the first page and for every later page.
	 */
	final int LOAD_LIMIT = 25;
	/**
	 * The same list instance is handed to SearchAdapter, so it is only cleared or appended to and
	 * never replaced.
	 */
	List<MediaBase> _resultItems = new ArrayList<>();
	
	@Override protected void onResume()
	{
		super.onResume();
		// These listeners are added here and removed in onPause, so player callbacks reach this
		// activity only while it is in the foreground.
		Player.addOnPreparingListener(_onPreparingListener);
		Player.addOnPreparedListener(_onPreparedListener);
		Player.addOnErrorListener(_onErrorListener);
		Player.addOnStateChangedListener(_onStateChangedListener);
		Player.addOnCanceledListener(_onCanceledListener);
		// An OnPreparing event before the pause may have disabled the buttons, and the matching
		// OnPrepared may have fired while no listener was attached, so the buttons are re-enabled
		// on return.
		setEnablePlayButtons(true);
	}
	
	@Override protected void onPause()
	{
		super.onPause();
		Player.removeOnErrorListener(_onErrorListener);
		Player.removeOnPreparedListener(_onPreparedListener);
		Player.removeOnPreparingListener(_onPreparingListener);
		Player.removeOnStateChangedListener(_onStateChangedListener);
		Player.removeOnCanceledListener(_onCanceledListener);
		stopProgressBar();
	}
	
	@Override protected void onCreate(Bundle savedInstance)
	{
		super.onCreate(savedInstance);
		setContentView(R.layout.activity_search);
		_recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
		_toolbar = (Toolbar) findViewById(R.id.search_bar);
		_backButton = (ImageButton) findViewById(R.id.button_rew);
		_backButton.setOnClickListener(new View.OnClickListener()
		                               {
			                               @Override public void onClick(View v) { finish(); }
		                               });
		_searchEditText = (EditText) findViewById(R.id.edittext_search);
		_searchEditText.setSingleLine(true);
		_searchEditText.setImeActionLabel("Search", EditorInfo.IME_NULL);
		_searchEditText.setHint("search");
		_searchEditText.setBackgroundDrawable(null);
		_searchEditText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		_searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
			@Override public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent)
			{
				// The keyboard's search action comes with a null keyEvent; a key starts a search only
				// when it is Enter. Returning false leaves further handling of the action to the system.
				if (keyEvent == null || keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER)
				{
					// search appends to the list, so old results are cleared first, and the list
					// is told so; the new search then starts at 0 with LOAD_LIMIT items.
					_resultItems.clear();
					_searchAdapter.notifyDataSetChanged();
					search(textView.getText() + "", 0, LOAD_LIMIT);
				}
				return false;
			}
		});
		
		_clearButton = (ImageButton) findViewById(R.id.button_clear);
		_clearButton.setOnClickListener(new View.OnClickListener()
		                                {
			                                @Override public void onClick(View v)
			                                {
				                                _searchEditText.setText("");
				                                _resultItems.clear();
				                                // Emptying the static query stops a newly created
				                                // activity from rerunning the old search.
				                                _query = "";
				                                // Notifying the adapter shows the now-empty list.
				                                _searchAdapter.notifyDataSetChanged();
				                                ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
			                                }
		                                });
		
		_recyclerView.setLayoutManager(_linearLayoutManager = new LinearLayoutManager(this));
		_searchAdapter = new SearchAdapter(_resultItems);
		_searchAdapter.onCreateItemPopupMenu.subscribe(new Action1<Integer>()
		{
			@Override public void call(Integer position)
			{
				createPopupMenu(position);
			}
		});
		
		_recyclerView.setAdapter(_searchAdapter);
		
		// Restores the last query into the field and reruns its first page when the activity is
		// created again.
		if (_query != null && !_query.equals(""))
		{
			_searchEditText.setText(_query);
			search(_query, 0, LOAD_LIMIT);
		}
	}
	
	final void createPopupMenu(int index)
	{
		// The popup is anchored to the action button inside the row view that Utils.getItemView
		// returns for this position.
		View view =
		Utils.getItemView(_linearLayoutManager, index)
		     .findViewById(R.id.button_action);
		
		// Captured as final so the menu listener and the nested dialog callbacks can use the
		// tapped item after this method returns.
		final Item item = _resultItems.get(index);
		
		PopupMenu popupMenu = new PopupMenu(this, view);
		popupMenu.getMenuInflater().inflate(R.menu.feed_media, popupMenu.getMenu());
		
		MenuItem.OnMenuItemClickListener onClickListener = new MenuItem.OnMenuItemClickListener()
		{
			@Override public boolean onMenuItemClick(MenuItem menuItem)
			{
				switch (menuItem.getItemId())
				{
					case R.id.action_share:
						startActivity(Utils.createShareIntent(item));
						break;
					
					case R.id.action_add_to_current_playlist:
					{
						App.AddMediaToCurrentPlaylist(new Media(item));
						App.ReloadCurrentPlaylistUI();
						Utils.toast(SearchActivity.this, String.format("added: %s to current playlist.", item.title));
					}
					break;
					
					case R.id.action_add_to_existing_playlist:
					{
						// let user choose playlist.
						new AsyncTask()
						{
							@Override protected void onPreExecute()
							{
								startProgressBar();
							}
							
							// Playlist names are fetched off the main thread while the progress
							// bar runs, and onPostExecute builds the dialog afterwards.
							@Override protected Object doInBackground(Object[] objects)
							{
								return Cache.GetPlaylistNames();
							}
							
							@Override protected void onPostExecute(Object o)
							{
								AlertDialog.Builder alert = new AlertDialog.Builder(SearchActivity.this);
								
								// The dialog rows are the map's values. The clicked index i later
								// selects the key at the same position in keySet, so rows are
								// matched to keys by iteration order.
								alert.setTitle("playlists")
								     .setItems(Cache.GetPlaylistNames()
								                    .values()
								                    .toArray(new String[Cache.GetPlaylistNames()
								                                             .size()]), new DialogInterface.OnClickListener()
								     {
									     @Override public void onClick(DialogInterface dialogInterface, int i)
									     {
										     // load object and add.
										     Playlist playlist = Storage.GetPlaylist(Cache.GetPlaylistNames().keySet().toArray()[i].toString());
										     // The media is added to the loaded playlist, which is
										     // then saved with SaveAsync.
										     playlist.AddMedia(new Media(item));
										     playlist.SaveAsync();
										     Utils.toast(SearchActivity.this, "Successfully added to playlist.");
									     }
								     });
								
								alert.show();
								stopProgressBar();
							}
						}.execute();
					}
					break;
					
					
					case R.id.action_add_to_new_playlist:
					{
						// let user type playlist name.
						AlertDialog.Builder alert = new AlertDialog.Builder(SearchActivity.this);
						
						alert.setTitle("new playlist name:");
						
						final EditText input = new EditText(SearchActivity.this);
						alert.setView(input);
						
						alert.setPositiveButton("ok", new DialogInterface.OnClickListener()
						{
							public void onClick(
							  DialogInterface dialog,
							  int whichButton)
							{
								String value = input.getText()
								                    .toString();
								// An empty name only shows a toast; the dialog still closes
								// because the button click dismisses it.
								if (value == null || value.equals(""))
								{
									Utils.toast(SearchActivity.this, "No playlist entered.");
									return;
								}
								
								// create the playlist with the item and cache it.
								try
								{
									// Creates a playlist that already holds the item and caches
									// its slim form. Any exception from either step ends in an
									// error toast.
									Cache.AddPlaylist(Storage.CreatePlaylist(value, new Media(item))
									                         .ToSlim()
									);
									Utils.toast(SearchActivity.this, String.format("Added: %s to new playlist.", item.title));
								}
								catch (Exception ex)
								{
									Utils.toast(SearchActivity.this, "Error while adding.");
									ex.printStackTrace();
								}
							}
						});
						
						alert.setNegativeButton("cancel", new DialogInterface.OnClickListener()
						{
							public void onClick(
							  DialogInterface dialog,
							  int whichButton)
							{
								// Canceled.
							}
						});
						
						alert.show();
					}
					break;
				}
				// Returns true for every menu item, so the click counts as handled even when its
				// id matches no case.
				return true;
			}
		};
		
		
		// The one listener is attached to every menu item and tells them apart by item id in its
		// switch.
		for (int i = 0, size = popupMenu.getMenu()
		                                .size(); i < size; ++i)
			popupMenu.getMenu()
			         .getItem(i)
			         .setOnMenuItemClickListener(onClickListener);
		
		popupMenu.show();
	}
	
	public void search(String keyword, int start, int limit)
	{
		// A keyword of spaces alone counts as empty.
		if (keyword == null || keyword.trim().equals(""))
		{
			Utils.toast(this, "enter a query to search...");
			return;
		}
		
		startProgressBar();
		
		keyword = keyword.trim();
		// The trimmed keyword is kept in the static query for a later recreate and also handed to
		// the adapter.
		_query = keyword;
		_searchAdapter.keyword = keyword;
		
		// Load further pages when scrolling to the end.
		_recyclerView.setOnScrollListener(new EndlessRecyclerOnScrollListener(_linearLayoutManager)
		{
			@Override public void onLoadMore(int current_page)
			{
				// The page number from the scroll listener is passed unchanged as the start
				// argument of searchMore.
				searchMore(current_page);
			}
			
			@Override public void onScrolled(RecyclerView view, int dx, int dy)
			{
				super.onScrolled(view, dx, dy);
			}
		});
		
		// searchServer is called on the current thread, and its result is wrapped by
		// Observable.from. subscribeOn(io) does the waiting off the main thread, and
		// observeOn(mainThread) keeps all list and adapter updates on the UI thread.
		Observable
		  .from(new Searcher().searchServer(keyword, start, limit))
		  .subscribeOn(Schedulers.io())
		  .observeOn(AndroidSchedulers.mainThread())
		  .subscribe(new Action1<MediaBase[]>()
		  {
			  @Override public void call(MediaBase[] mediaBases)
			  {
				  // Results are appended, which is why a new search clears the list first.
				  for (MediaBase mediaBase : mediaBases)
					  _resultItems.add(mediaBase);
				  _searchAdapter.notifyDataSetChanged();
			  }
		  },
		    new Action1<Throwable>()
		    {
			    @Override public void call(Throwable throwable)
			    {
				    // The progress bar is stopped on error as well as on completion, so it never
				    // stays running after a failed request.
				    stopProgressBar();
				    Utils.toast(SearchActivity.this, throwable.getMessage());
			    }
		    },
		    new Action0()
		    {
			    @Override public void call()
			    {
				    stopProgressBar();
			    }
		    });
	}
	
	final void searchMore(int page)
	{
		startProgressBar();
		// Later pages use the current text of the field rather than _query, so an edit made after
		// the last search changes what is loaded next.
		String keyword = _searchEditText.getText() +
		                 "";
		Observable
		  .from(new Searcher().searchServer(keyword, page, LOAD_LIMIT))
		  .subscribeOn(Schedulers.io())
		  .observeOn(AndroidSchedulers.mainThread())
		  .subscribe(new Action1<MediaBase[]>()
		  {
			  @Override public void call(MediaBase[] mediaBases)
			  {
				  for (MediaBase mediaBase : mediaBases)
					  _resultItems.add(mediaBase);
				  _searchAdapter.notifyDataSetChanged();
			  }
		  },
		    new Action1<Throwable>()
		    {
			    @Override public void call(Throwable throwable)
			    {
				    stopProgressBar();
				    Utils.toast(SearchActivity.this, throwable.getMessage());
			    }
		    },
		    new Action0()
		    {
			    @Override public void call()
			    {
				    stopProgressBar();
				    // Keyword highlighting runs only after a further page has loaded, not after
				    // the first page.
				    highlightKeywords();
			    }
		    });
	}
	
	@Override public boolean onCreateOptionsMenu(Menu menu)
	{
		// Returns true without inflating any menu.
		return true;
	}
	
	@Override public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean result;
		int id = item.getItemId();
		
		if (id == R.id.action_search)
		{
			onSearchRequested();
			// Opens the system search with the last query as its initial text.
			startSearch(_query, false, null, false);
			_feedsFragment = null;
			result = true;
		}
		else
			result = super.onOptionsItemSelected(item);
		
		return result;
	}
	
	@Override public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);
	}
	
	@Override public boolean onContextItemSelected(MenuItem item)
	{
		return super.onContextItemSelected(item);
	}
	
	/**
	 * Show/Hide play/pause buttons.
	 */
	public void updateItemViews()
	{
		runOnUiThread(new Runnable()
		{
			@Override public void run()
			{
				// Only the rows on screen are updated. childIndex walks the layout's children in
				// step with the positions, taking child 0 as the first visible row.
				int first = _linearLayoutManager.findFirstVisibleItemPosition();
				int last = _linearLayoutManager.findLastVisibleItemPosition();
				int childIndex = 0;
				for (int index = first; index <= last; ++index)
				{
					// Stops once a visible position runs past the end of the result list.
					if (index >= _resultItems.size())
						break;
					
					View view = _linearLayoutManager.getChildAt(childIndex++);
					if (view == null)
						continue;
					
					final MediaBase media = _resultItems.get(index);
					
					// Update play/pause icons.
					TextView tv = (TextView) view.findViewById(R.id.title);
					ImageButton play = (ImageButton) view.findViewById(R.id.button_play);
					ImageButton pause = (ImageButton) view.findViewById(R.id.button_pause);
					
					// The player is asked by media id, so the row of the media that is playing
					// shows pause and every other row shows play.
					if (Player.IsPlaying(media.id))
					{
						play.setVisibility(View.INVISIBLE);
						pause.setVisibility(View.VISIBLE);
					}
					else
					{
						play.setVisibility(View.VISIBLE);
						pause.setVisibility(View.INVISIBLE);
					}
				}
			}
		});
	}
	
	/**
	 * Disable play buttons while preparing.
	 */
	PlayerBase.OnPreparingListener _onPreparingListener = new PlayerBase.OnPreparingListener()
	{
		@Override public void OnPreparing()
		{
			// Play buttons stay disabled while the player prepares and are enabled again by the
			// prepared, error or canceled listeners.
			setEnablePlayButtons(false);
		}
	};
	
	/**
	 * Re-enable play buttons.
	 */
	PlayerBase.OnPreparedListener _onPreparedListener = new PlayerBase.OnPreparedListener()
	{
		@Override public void OnPrepared(MediaBase mediaBase)
		{
			setEnablePlayButtons(true);
		}
	};
	
	/**
	 * Show the error and re-enable play buttons.
	 */
	PlayerBase.OnErrorListener _onErrorListener = new PlayerBase.OnErrorListener()
	{
		@Override public void OnError(Exception e)
		{
			Utils.toast(SearchActivity.this, e.getMessage());
			setEnablePlayButtons(true);
		}
	};
	
	PlayerBase.OnCanceledListener _onCanceledListener = new PlayerBase.OnCanceledListener()
	{
		@Override public void OnCanceled()
		{
			setEnablePlayButtons(true);
			// After a cancel the icons are refreshed too, since no state change may follow.
			updateItemViews();
		}
	};
	
	PlayerBase.OnStateChangedListener _onStateChangedListener = new PlayerBase.OnStateChangedListener()
	{
		@Override public void OnStateChanged()
		{
			updateItemViews();
		}
	};
	
	/**
	 * Highlights currently typed keywords.
	 */
	final void highlightKeywords()
	{
		runOnUiThread(new Runnable()
		{
			@Override public void run()
			{
				String keyword = _searchEditText.getText() +
				                 "";
				// Only the first match in each title is colored, and matching ignores case. For
				// example, title "Hello World" and keyword "world" give begin 6 and a blue span
				// from 6 to 11.
				for (int i = 0; i < _linearLayoutManager.getChildCount(); ++i)
				{
					TextView tv = (TextView) _linearLayoutManager.getChildAt(i)
					                                             .findViewById(R.id.title);
					String text = tv.getText() + "";
					int begin = text.toLowerCase()
					                .indexOf(keyword.toLowerCase());
					if (begin < 0)
						continue;
					Spannable spannable = new SpannableString(text);
					spannable.setSpan(new ForegroundColorSpan(Color.BLUE), begin, begin + keyword.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					tv.setText(spannable);
				}
			}
		});
	}
	
	final void setEnablePlayButtons(final boolean enable)
	{
		// runOnUiThread lets player callbacks call this from any thread while the views are still
		// changed only on the UI thread.
		runOnUiThread(new Runnable()
		{
			@Override public void run()
			{
				for (int i = 0; i < _linearLayoutManager.getChildCount(); ++i)
				{
					View view = _linearLayoutManager.getChildAt(i);
					ImageButton play = (ImageButton) view.findViewById(R.id.button_play);
					// Only the play buttons of rows currently laid out are changed; rows bound
					// later keep whatever state the adapter gives them.
					play.setEnabled(enable);
				}
			}
		});
	}
}
