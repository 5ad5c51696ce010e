/*
 * Looks up a typed feed URL and offers to subscribe to it. GO sends the URL to the server lookup
 * on a background task, shows a progress dialog and lists the returned medias. The subscribe menu
 * item only works after a GO that found at least one media, because only then is _playlist set.
 * Subscribing saves the playlist, caches a slim copy, makes it current and increments its server
 * subscriber count.
 */
package com.lanmerix.activities;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.lanmerix.App;
import com.lanmerix.R;
import com.lanmerix.adapters.SimpleMediaAdapter;
import com.lanmerix.objects.Playlist;
import com.lanmerix.utils.Cache;
import com.lanmerix.utils.Server;
import com.lanmerix.utils.Storage;
import com.lanmerix.utils.Utils;

import java.net.URLEncoder;

public class AddFeedUrlActivity extends ToolbarActivityBase {

	ListView _listView;
	Playlist _playlist;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_feed_url);

		_listView = (ListView) findViewById(R.id.listView);

		Button btn = (Button) findViewById(R.id.button_go);
		btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				GO();
			}
		});
	}

	final void GO() {
		String url = ((EditText) findViewById(R.id.text_url)).getText().toString();
		if (!url.toLowerCase().startsWith("http")) {
			url = "http://" + url;
		}

		final String url2 = url;
		AsyncTask<String, Object, Playlist> worker = new AsyncTask<String, Object, Playlist>() {

			ProgressDialog _progressDialog;

			@Override
			protected void onPreExecute() {
				_progressDialog = ProgressDialog.show(AddFeedUrlActivity.this, "Searching...", "This may take a while...");
			}

			@Override
			protected Playlist doInBackground(String... params) {

				// Any failure, whether in the request or in parsing, leaves the result null, which
				// onPostExecute reports as a server error.
				Playlist result = null;
				try {
					// The feed URL is appended, encoded, to the server lookup URL.
					String url = getResources().getString(R.string.server_find_medias_url) + URLEncoder.encode(params[0]);
					String str = Utils.requestString(url);
					result = new Playlist(str);

				} catch (Exception e) {
					e.printStackTrace();
				}

				return result;
			}

			@Override
			protected void onPostExecute(Playlist playlist) {

				// Null means the request failed, and an empty list means the feed had no media.
				// Only a non-empty result replaces _playlist.
				if (playlist != null) {
					if (playlist.Medias.size() > 0) {
						_playlist = playlist;

						// assign medias adapter to listView
						SimpleMediaAdapter adapter = new SimpleMediaAdapter(AddFeedUrlActivity.this, R.layout.item_simple_media, _playlist.Medias);
						_listView.setAdapter(adapter);
					} else {
						Utils.toast(AddFeedUrlActivity.this, "No media found for this url");
					}
				} else {
					Utils.toast(AddFeedUrlActivity.this, "Server Error");
				}

				// The dialog is dismissed on all three outcomes.
				_progressDialog.dismiss();
			}
		};
		worker.execute(url2);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// Inflate menu items
		getMenuInflater().inflate(R.menu.add_feed, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean result = false;
		switch (item.getItemId()) {
		case R.id.action_subscribe:

			if (_playlist != null) {
				// Duplicates are detected by playlist id, so an existing subscription is never
				// saved again.
				if (!Storage.PlaylistExists(_playlist.GetId())) {
					Storage.SavePlaylist(_playlist);
					Cache.AddPlaylist(_playlist.ToSlim());

					App.SetCurrentPlaylist(_playlist);
					Server.IncrementSubscriber(_playlist.id);

					Utils.toast(this, "Feed is now subscribed");
					finish();
				} else {
					Utils.toast(this, "Already subscribed to this feed");
				}
			} else {
				Utils.toast(this, "Enter a feed url then tap GO");
			}

			result = true;
			break;
		case android.R.id.home:
			finish();
			result = true;
			break;
		}

		// Menu items not handled here fall through to the superclass.
		if (!result)
			result = super.onOptionsItemSelected(item);

		return result;
	}
}
