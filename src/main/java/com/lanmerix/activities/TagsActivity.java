/*
 * Shows the server's tag list in a grid where each cell toggles the user's subscription to that
 * tag, kept in Storage. Loading runs in an AsyncTask. Its background step seeds two default
 * subscriptions on first launch, fetches the tags and builds the adapter. Its post step binds the
 * adapter and stops the inherited progress bar. Each cell reads its subscription state from
 * Storage when drawn, so notifyDataSetChanged after a change redraws the icons. The activity
 * reports TAGS_REQUEST_CODE as its result both on done and on destroy.
 */
package com.lanmerix.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanmerix.R;
import com.lanmerix.utils.Server;
import com.lanmerix.utils.Storage;
import com.lanmerix.utils.Utils;

import java.util.HashMap;

public class TagsActivity extends ToolbarActivityBase {
	/**
	 * Keys must match the tag text exactly, lowercase and with the ampersand, as received from the
	 * server; tags missing from the map keep the layout's default thumbnail.
	 */
	static HashMap<String, Integer> ICONS;

	static {
		// The static initializer fills the map once, when the class loads, before any cell is
		// drawn.
		initIcons();
	}

	static void initIcons() {
		ICONS = new HashMap<>();
		ICONS.put("news & politics", R.drawable.ic_earth);
		ICONS.put("technology", R.drawable.ic_tech);
		ICONS.put("arts", R.drawable.ic_picture);
		ICONS.put("music", R.drawable.ic_music);
		ICONS.put("society & culture", R.drawable.ic_person);
		ICONS.put("tv & film", R.drawable.ic_film);
		ICONS.put("business", R.drawable.ic_dollar);
		ICONS.put("sports & recreation", R.drawable.ic_soccer);
		ICONS.put("science & medicine", R.drawable.ic_science);
		ICONS.put("health", R.drawable.ic_dna);
		ICONS.put("games & hobbies", R.drawable.ic_puzzle);
		ICONS.put("comedy", R.drawable.ic_icon);
		ICONS.put("religion & spirituality", R.drawable.ic_book);
		ICONS.put("programming", R.drawable.ic_pc);
		ICONS.put("education", R.drawable.ic_graduation);
	}

	/**
	 * Passed to setResult as a result code, not used here as a request code.
	 */
	public static final int TAGS_REQUEST_CODE = 23452;
	LinearLayout _root;
	GridView _gridView;
	String[] _tags = null;
	ArrayAdapter<String> _adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tags);
		_root = (LinearLayout) findViewById(R.id.root);
		_gridView = (GridView) findViewById(R.id.gridView);
		// Set from the start, as a result set in onDestroy comes after finish has passed it on.
		setResult(TAGS_REQUEST_CODE);
		loadList();
	}

	private void loadList() {
		new AsyncTask() {
			@Override
			protected void onPreExecute() {
				startProgressBar();
			}

			@Override
			protected Object doInBackground(Object[] params) {
				// Default subscriptions on first launch
				if (Storage.GetAppOpenCount() <= 1) {
					if (Storage.GetTagsSubscription().size() == 0) {
						Storage.SaveTagSubscription("technology");
						Storage.SaveTagSubscription("news & politics");
					}
				}
				// A null tag array means the fetch failed; _adapter then stays unset and the grid
				// receives it as it is.
				_tags = Server.GetTags();
				if (_tags != null) {
					_adapter = new ArrayAdapter<String>(TagsActivity.this, R.layout.item_tag, _tags) {
						@Override
						public View getView(int position, View convertView, ViewGroup parent) {
							// A fresh view is inflated on every call, so the subscribe icon always
							// reflects the current Storage state.
							View itemView = getLayoutInflater().inflate(R.layout.item_tag, parent, false);
							final String tag = _tags[position];
							TextView tv = (TextView) itemView.findViewById(R.id.text_tag);
							tv.setText(tag);
							if (ICONS.containsKey(tag)) {
								ImageView imageView = (ImageView) itemView.findViewById(R.id.thumbnail);
								imageView.setImageResource(ICONS.get(tag));
							}
							ImageButton imageButton = (ImageButton) itemView.findViewById(R.id.button_subscribe);
							// The RSS icon marks a subscribed tag and the add icon an unsubscribed
							// one.
							if (Storage.IsTagSubscribed(tag))
								imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_rss));
							else
								imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_add));
							imageButton.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									// Removing a subscription needs confirmation in a dialog,
									// while subscribing happens at once with a toast.
									if (Storage.IsTagSubscribed(tag)) {
										AlertDialog.Builder builder = new AlertDialog.Builder(TagsActivity.this);
										builder.setMessage("already subscribe to this tag, unsubscribe?");
										builder.setPositiveButton("yes", new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												Storage.RemoveTagSubscription(tag);
												// Forces getView to run again so the button switches
												// back to the add icon.
												_adapter.notifyDataSetChanged();
											}
										});
										builder.setNegativeButton("cancel", null);
										builder.show();
									} else {
										Storage.SaveTagSubscription(tag);
										Utils.toast(TagsActivity.this, "tag subscribed");
										_adapter.notifyDataSetChanged();
									}
								}
							});
							return itemView;
						}
					};
				} else Utils.toast(TagsActivity.this, "could not connect to server");
				return null;
			}

			@Override
			protected void onPostExecute(Object result) {
				// Runs on the UI thread after the background step, so the grid is only touched
				// there.
				_gridView.setAdapter(_adapter);
				stopProgressBar();
			}
		}.execute();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.tags, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.action_done) {
			// Sets the result code again before closing, as onCreate and onDestroy do.
			setResult(TAGS_REQUEST_CODE);
			finish();
		}
		// Passes on to the base class, which finishes the activity for the home button.
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onDestroy() {
		setResult(TAGS_REQUEST_CODE);
		super.onDestroy();
	}
}
