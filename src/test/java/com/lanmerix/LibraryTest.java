/*
 * Tests that drive the library screens in Robolectric, on top of Host's looper helpers and its
 * per-test reset of static state. startWithFeed subscribes FEED, makes it the current playlist and
 * builds MainActivity into main and screen. Each test then reaches its screen through open, which
 * clicks a drawer entry and builds the activity from the intent it started. The helpers row,
 * contextMenu and confirm run the main looper before and after touching views, because lists fill
 * and dialog clicks take effect through posted work. The tall h1200dp screen lets every row of a
 * three-media list be laid out, so getChildAt can reach it.
 */
package com.lanmerix;

import android.app.Activity;
import android.app.DownloadManager;
import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.preference.Preference;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.lanmerix.activities.AddMediasActivity;
import com.lanmerix.activities.FavoritesActivity;
import com.lanmerix.activities.FeedbackActivity;
import com.lanmerix.activities.MainActivity;
import com.lanmerix.activities.MediaInfoActivity;
import com.lanmerix.activities.PlayLaterActivity;
import com.lanmerix.activities.PlaylistInfoFullActivity;
import com.lanmerix.activities.PlaylistInfoSlimActivity;
import com.lanmerix.activities.PlaylistMediasActivity;
import com.lanmerix.activities.SettingsActivity;
import com.lanmerix.objects.FavoritesPlaylist;
import com.lanmerix.objects.PlayLater;
import com.lanmerix.utils.Downloader;
import com.lanmerix.utils.Settings;
import com.lanmerix.utils.Storage;
import com.lanmerix.utils.Utils;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import lib.player.MediaBase;
import lib.player.Player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The screens of the library: play later, favourites, the library, info, settings, feedback, share, history. */
@Config(qualifiers = "h1200dp")
public class LibraryTest extends Host {

	/**
	 * The tests' assertions show this feed's three medias in order: "Inside a Pocket Radio",
	 * "Batteries, Briefly", "The Humble Switch".
	 */
	static final String FEED = "http://127.0.0.1:18080/feeds/circuit-hour.xml";
	/**
	 * Set by startWithFeed, or by the feedback test, which needs no feed; drawer entries and
	 * playlist rows are read from it.
	 */
	MainActivity main;
	/**
	 * Kept so that mediaInfoAndPlaylistInfo can recreate the activity as a screen rotation would.
	 */
	ActivityController<MainActivity> screen;

	@Before
	public void mediaPlayerKnowsEverySource() {
		// Every data source reports a 60000 ms duration, so a started media ends after 60 s of
		// looper time; the play-all test idles 61 s to pass that end.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
	}

	/** The main screen with a subscribed feed as the current playlist. */
	void startWithFeed() throws Exception {
		// Waits until the app has some current playlist before subscribing and replacing it with
		// the feed.
		idleUntil(() -> Player.GetCurrentPlaylist() != null);
		Utils.subscribePlaylist(FEED);
		App.SetCurrentPlaylist(Storage.GetPlaylist(FEED));
		// The switch is awaited rather than assumed, so that MainActivity is built only once the
		// feed is current and its playlist fragment shows the feed.
		idleUntil(() -> FEED.equals(Player.GetCurrentPlaylist().id));
		main = (screen = Robolectric.buildActivity(MainActivity.class).setup()).get();
		// Returns once the first media is listed with its number, so rows can be read right away.
		idleUntilShown(main.findViewById(R.id.fragment_playlist), "1. Inside a Pocket Radio");
	}

	/** Opens a drawer entry and starts the screen it asks for. */
	<T extends Activity> T open(int entry, Class<T> screen) {
		// Builds on Host.fromDrawer, which asserts that the started intent names the screen's
		// class before building it.
		return fromDrawer(main, entry, screen).get();
	}

	/**
	 * Waits until the list holds more than i child views, because the adapter fills the ListView
	 * after layout. getChildAt counts only laid-out rows, so i must lie within the visible rows.
	 */
	static View row(Activity activity, int i) {
		idleUntil(() -> ((ListView) activity.findViewById(R.id.fragment1).findViewById(R.id.listView)).getChildCount() > i);
		return ((ListView) activity.findViewById(R.id.fragment1).findViewById(R.id.listView)).getChildAt(i);
	}

	/** Picks an entry of the context menu a row's action button opens. */
	static void contextMenu(Activity activity, int i, int item) {
		// On the list screens the action button opens an AlertDialog whose items are picked by
		// index; in these tests item 0 plays the row and item 1 removes it.
		row(activity, i).findViewById(R.id.button_action).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		// A condition that is already true makes idleUntil run the main looper exactly once, so
		// the work posted by the click takes effect before the caller checks.
		idleUntil(() -> true);
	}

	static void confirm() {
		// Accepts the question the latest dialog asked, such as clear or play all, then runs the
		// looper so that the change lands.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idleUntil(() -> true);
	}

	/**
	 * Gives the titles in list order, so a stored playlist can be compared with an expected list.
	 */
	static List<String> titles(List<MediaBase> medias) {
		List<String> titles = new ArrayList<String>();
		for (MediaBase media : medias)
			titles.add(media.title);
		return titles;
	}

	// the paperclip adds a media (download queued), a second add is refused; the screen plays, removes, clears and plays all.
	@Test
	public void playLaterAddListPlayRemoveClearPlayAll() throws Exception {
		startWithFeed();
		// Row 1 is "Batteries, Briefly"; its paperclip adds it to play-later.
		View paperclip = row(main, 1).findViewById(R.id.button_play_later);
		paperclip.performClick();
		idleUntil(() -> true);
		assertEquals("downloading will begin when on WIFI", ShadowToast.getTextOfLatestToast());
		DownloadManager downloads = (DownloadManager) RuntimeEnvironment.getApplication().getSystemService(Context.DOWNLOAD_SERVICE);
		// The first add queues exactly one request with the DownloadManager shadow.
		assertEquals(1, shadowOf(downloads).getRequestCount());
		// Clicking the same row again only gives the refusal toast.
		paperclip.performClick();
		idleUntil(() -> true);
		assertEquals("already in play-later", ShadowToast.getTextOfLatestToast());
		// Adding rows 2 and 0 leaves play-later ordered Batteries, The Humble Switch, Inside a
		// Pocket Radio.
		row(main, 2).findViewById(R.id.button_play_later).performClick();
		row(main, 0).findViewById(R.id.button_play_later).performClick();

		// Drawer entry 6 is play-later.
		PlayLaterActivity later = open(6, PlayLaterActivity.class);
		idleUntilShown(later.findViewById(R.id.fragment1), "1. Batteries, Briefly");
		contextMenu(later, 0, 0);
		idleUntil(() -> Player.IsPlaying() && "Batteries, Briefly".equals(Player.GetCurrentMedia().title));
		// Item 1 removes row 1, The Humble Switch, leaving the two titles that the next line
		// asserts.
		contextMenu(later, 1, 1);
		assertEquals(Arrays.asList("Batteries, Briefly", "Inside a Pocket Radio"), titles(Storage.GetPlayLater().Medias));
		idleUntil(() -> !texts(later.findViewById(R.id.fragment1)).contains("2. The Humble Switch"));
		// Once removed, The Humble Switch can be added again, which queues a new download and
		// shows the same toast.
		row(main, 2).findViewById(R.id.button_play_later).performClick();
		idleUntil(() -> true);
		assertEquals("downloading will begin when on WIFI", ShadowToast.getTextOfLatestToast());

		// Clear asks first; only the confirmation empties the stored list.
		later.onOptionsItemSelected(new RoboMenuItem(R.id.action_clear));
		confirm();
		assertEquals(0, Storage.GetPlayLater().Medias.size());

		// played as the current playlist, a removal before the paused media keeps that media current
		for (int i = 0; i < 3; i++)
			row(main, i).findViewById(R.id.button_play_later).performClick();
		// After the clear, rows 0 to 2 were added in order: Inside, Batteries, Humble Switch. Play
		// all asks first, then makes play-later current, so Batteries shows as entry "2." in
		// main's playlist.
		open(6, PlayLaterActivity.class).onOptionsItemSelected(new RoboMenuItem(R.id.action_play));
		confirm();
		idleUntilShown(main.findViewById(R.id.fragment_playlist), "2. Batteries, Briefly");
		row(main, 1).findViewById(R.id.button_play).performClick();
		// Playing row 1 makes Batteries current at index 1 of play-later.
		idleUntil(() -> Player.IsPlaying() && Player.GetCurrentPlaylist() instanceof PlayLater && Player.GetMediaIx() == 1);
		main.findViewById(R.id.fragment_player).findViewById(R.id.button_pause).performClick();
		idleUntil(() -> !Player.IsPlaying());
		// Removes row 0, Inside a Pocket Radio, which comes before the paused media at index 1.
		// The current media must stay Batteries even though its index drops from 1 to 0.
		contextMenu(open(6, PlayLaterActivity.class), 0, 1);
		assertEquals("Batteries, Briefly", Storage.GetPlayLater().GetCurrentMedia().title);
	}

	// play all makes play-later the current playlist; a media played to its end leaves it and its file is deleted.
	@Test
	public void playLaterPlayAllThenAFinishedMediaLeavesWithItsFile() throws Exception {
		startWithFeed();
		// Adds row 1, Batteries, Briefly, as play-later's only media.
		row(main, 1).findViewById(R.id.button_play_later).performClick();
		MediaBase media = Storage.GetPlayLater().Medias.get(0);
		// A one-byte file in the completed-downloads folder, under the media's id, stands for its
		// finished download; Downloader.Exists later checks that it was deleted.
		Storage.SaveFile(new byte[] {1}, Downloader.COMPLETE_FOLDER, media.id);
		PlayLaterActivity later = open(6, PlayLaterActivity.class);
		later.onOptionsItemSelected(new RoboMenuItem(R.id.action_play));
		idleUntil(() -> Player.GetCurrentPlaylist() instanceof PlayLater);
		// Play all closes the play-later screen.
		assertTrue(later.isFinishing());

		idleUntilShown(main.findViewById(R.id.fragment_playlist), "1. Batteries, Briefly");
		row(main, 0).findViewById(R.id.button_play).performClick();
		idleUntil(() -> Player.IsPlaying());
		// Advances past the 60000 ms duration set in mediaPlayerKnowsEverySource, so the media
		// plays to its end.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
		// The file's deletion is awaited first; then both the current playlist and stored
		// play-later have dropped the media.
		idleUntil(() -> !Downloader.Exists(media.id));
		assertEquals(0, Player.GetCurrentPlaylist().Medias.size());
		assertEquals(0, Storage.GetPlayLater().Medias.size());
	}

	// the star adds favourites; the screen plays one, removes one, plays all as the current playlist and clears after the question.
	@Test
	public void favouritesFromTheStarPlayRemovePlayAllClear() throws Exception {
		startWithFeed();
		// The star on the player stars the current media, which is the feed's first media at this
		// point.
		View star = main.findViewById(R.id.fragment_player).findViewById(R.id.button_star);
		star.performClick();
		idleUntil(() -> true);
		assertEquals("added to favorites", ShadowToast.getTextOfLatestToast());
		// Plays Batteries, Briefly, so the second star click adds it; favourites become Inside a
		// Pocket Radio, then Batteries, Briefly.
		row(main, 1).findViewById(R.id.button_play).performClick();
		idleUntil(() -> Player.IsPlaying() && "Batteries, Briefly".equals(Player.GetCurrentMedia().title));
		star.performClick();

		// Drawer entry 7 is favourites.
		FavoritesActivity favorites = open(7, FavoritesActivity.class);
		idleUntilShown(favorites.findViewById(R.id.fragment1), "2. Batteries, Briefly");
		contextMenu(favorites, 0, 0);
		idleUntil(() -> Player.IsPlaying() && "Inside a Pocket Radio".equals(Player.GetCurrentMedia().title));
		// Removes row 1, Batteries, so only Inside a Pocket Radio remains stored.
		contextMenu(favorites, 1, 1);
		assertEquals(Arrays.asList("Inside a Pocket Radio"), titles(Storage.GetFavoritesPlaylist().Medias));
		// Play all asks first; once confirmed, the favourites playlist becomes current with its
		// single media.
		favorites.onOptionsItemSelected(new RoboMenuItem(R.id.action_play));
		confirm();
		idleUntil(() -> Player.GetCurrentPlaylist() instanceof FavoritesPlaylist);
		assertEquals(1, Player.GetCurrentPlaylist().Medias.size());

		// A new favourites screen is started from the drawer before the clear.
		favorites = open(7, FavoritesActivity.class);
		favorites.onOptionsItemSelected(new RoboMenuItem(R.id.action_clear));
		confirm();
		assertEquals(0, Storage.GetFavoritesPlaylist().Medias.size());
	}

	/** The device's media store: two songs of one album and a video. */
	public static class MediaStoreProvider extends ContentProvider {
		/**
		 * Each row holds a type path segment, an _id, a title and a _data path.
		 */
		static final String[][] ROWS = {{"audio", "1", "Song One", "/sdcard/Music/one.mp3"},
				{"audio", "2", "Song Two", "/sdcard/Music/two.mp3"}, {"video", "3", "Clip", "/sdcard/Movies/clip.mp4"}};

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// The cursor has exactly the caller's projection columns, filled column by column
			// below.
			MatrixCursor cursor = new MatrixCursor(projection);
			for (String[] row : ROWS)
				if (uri.getPathSegments().get(1).equals(row[0]) && uri.getPathSegments().size() == 3 || uri.getLastPathSegment().equals(row[1])) {
					List<Object> values = new ArrayList<Object>();
					// _id, title and _data come from the row; album is "Album A" for every row,
					// duration is "60000", and any other column reads "1".
					for (String column : projection)
						values.add(column.equals("_id") ? row[1] : column.equals("title") ? row[2] : column.equals("_data")
								? row[3] : column.equals("album") ? "Album A" : column.equals("duration") ? "60000" : "1");
					cursor.addRow(values);
				}
			return cursor;
		}

		/**
		 * onCreate returns true so the provider counts as started; the write operations change
		 * nothing and report no rows.
		 */
		@Override public boolean onCreate() { return true; }
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String selection, String[] args) { return 0; }
		@Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	// the library lists the device's audio and video (or every playlist's medias), filters by a search, and hands the ticked medias to the current playlist.
	@Test
	public void libraryFiltersAndHandsTheTickedMediasToTheCurrentPlaylist() throws Exception {
		// Registers the provider under MediaStore.AUTHORITY, so media store queries from the app
		// reach ROWS.
		Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
		startWithFeed();
		ListView drawer = (ListView) main.findViewById(R.id.left_drawer);
		// Drawer entry 8 asks for a source: item 1 lists the medias of every playlist (the feed's
		// three), and item 0 lists the device's media store.
		drawer.performItemClick(null, 8, 8);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent request = shadowOf(main).getNextStartedActivity();
		ListView library = (ListView) Robolectric.buildActivity(AddMediasActivity.class, request).setup().get().findViewById(R.id.listView);
		idleUntil(() -> library.getChildCount() == 3);
		assertEquals("The Humble Switch", texts(library).get(2));

		drawer.performItemClick(null, 8, 8);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		request = shadowOf(main).getNextStartedActivity();
		ActivityController<AddMediasActivity> controller = Robolectric.buildActivity(AddMediasActivity.class, request).setup();
		AddMediasActivity device = controller.get();
		ListView list = (ListView) device.findViewById(R.id.listView);
		// The device gives three rows: two songs and the clip.
		idleUntil(() -> list.getChildCount() == 3);
		// A search intent sent to the running screen filters it. "SONG" keeps both songs, so
		// matching ignores case.
		controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "SONG"));
		idleUntil(() -> list.getChildCount() == 2);
		// Ticks row 1, Song Two, before the select action returns the ticked medias.
		list.getChildAt(1).findViewById(R.id.check).performClick();
		device.onOptionsItemSelected(new RoboMenuItem(R.id.action_select));
		assertTrue(device.isFinishing());
		// Hands the screen's result back to main, as the platform would deliver onActivityResult.
		shadowOf(main).receiveResult(request, shadowOf(device).getResultCode(), shadowOf(device).getResultIntent());
		// The feed already holds three medias at indexes 0 to 2, so the added one is appended at
		// 3, and its id is the _data path.
		MediaBase added = Player.GetCurrentPlaylist().Medias.get(3);
		assertEquals("Song Two", added.title);
		assertEquals("/sdcard/Music/two.mp3", added.id);
	}

	// a row's thumbnail opens the media's info, whose button opens its playlist; the current playlist header opens the playlist's info.
	@Test
	public void mediaInfoAndPlaylistInfo() throws Exception {
		startWithFeed();
		// Row 1's thumbnail starts MediaInfoActivity for Batteries, Briefly.
		row(main, 1).findViewById(R.id.thumbnail).performClick();
		Activity info = Robolectric.buildActivity(MediaInfoActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		MediaBase media = Player.GetCurrentPlaylist().Medias.get(1);
		// The info screen shows, in this order: title, formatted date, description, id and the
		// playlist's title.
		assertEquals(Arrays.asList("Batteries, Briefly", Utils.dateToString(media.date), media.description, media.id, "The Circuit Hour"),
				texts(info.findViewById(R.id.root)));
		info.findViewById(R.id.button_playlist).performClick();
		Intent playlist = shadowOf(info).getNextStartedActivity();
		assertEquals(PlaylistInfoFullActivity.class.getName(), playlist.getComponent().getClassName());
		// The playlist button names its playlist through the "playlistId" extra.
		assertEquals(FEED, playlist.getStringExtra("playlistId"));

		// The old activity is destroyed, so main is taken from the recreated one.
		main = screen.recreate().get(); // the screen turns
		idleUntilShown(main.findViewById(R.id.fragment_playlist), "1. Inside a Pocket Radio");
		main.findViewById(R.id.layout_playlist).performClick();
		info = Robolectric.buildActivity(PlaylistInfoSlimActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		// The slim playlist info shows the title, the description and the feed's id.
		assertEquals(Arrays.asList("The Circuit Hour", "Two friends take apart gadgets and explain how they work.", FEED),
				texts(info.findViewById(R.id.root)));
	}

	// sharing a media from its row's menu sends its title and link.
	@Test
	public void shareSendsTheTitleAndLink() throws Exception {
		startWithFeed();
		// On main, the action button opens a popup window of MenuItems rather than a dialog.
		row(main, 1).findViewById(R.id.button_action).performClick();
		idleUntil(() -> true);
		ListView menu = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		// Finds the share entry by title, since its position in the popup is not fixed by the
		// test.
		for (int i = 0; i < menu.getAdapter().getCount(); i++)
			if ("share".equals(((MenuItem) menu.getAdapter().getItem(i)).getTitle().toString()))
				menu.performItemClick(null, i, i);
		// The started activity wraps the ACTION_SEND intent in EXTRA_INTENT.
		Intent send = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		// The text is the title, a newline, then the media's link.
		assertEquals("Batteries, Briefly\nhttp://127.0.0.1:18080/media/circuit-hour-2.mp3", send.getStringExtra(Intent.EXTRA_TEXT));
	}

	// the drawer's history lists the played medias with their sizes; a stored playlist shows by its id.
	@Test
	public void historyAndAPlaylistById() throws Exception {
		startWithFeed();
		row(main, 1).findViewById(R.id.button_play).performClick();
		// Playing a media records it in the history.
		idleUntil(() -> Storage.GetHistory().size() == 1);
		// Drawer entry 9 is the history.
		PlaylistMediasActivity history = open(9, PlaylistMediasActivity.class);
		idleUntilShown(history.findViewById(R.id.fragment1), "1. Batteries, Briefly");
		assertEquals("(history)", history.getTitle());
		assertTrue(texts(row(history, 0)).contains("1.8 MB")); // its size in the feed, read back with its duration

		// Started directly with a "playlistId" extra instead of from the drawer; the screen then
		// shows the stored feed under its title.
		Intent byId = new Intent(main, PlaylistMediasActivity.class).putExtra("playlistId", FEED);
		PlaylistMediasActivity feed = Robolectric.buildActivity(PlaylistMediasActivity.class, byId).setup().get();
		idleUntilShown(feed.findViewById(R.id.fragment1), "3. The Humble Switch");
		assertEquals("The Circuit Hour", feed.getTitle());
	}

	/**
	 * Scans the preference list for the Preference with this key and clicks its position; other
	 * items are skipped, and a missing key clicks nothing.
	 */
	static void clickPreference(SettingsActivity settings, String key) {
		ListView list = settings.getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (list.getAdapter().getItem(i) instanceof Preference && key.equals(((Preference) list.getAdapter().getItem(i)).getKey()))
				list.performItemClick(null, i, i);
		idleUntil(() -> true);
	}

	// the settings screen stores what Settings reads (an unticked download of play-later queues none), and each Reset empties its folder after the question.
	@Test
	public void settingsChangeTheAppAndResetsEmptyTheirFolders() throws Exception {
		startWithFeed();
		// Drawer entry 10 is settings.
		SettingsActivity settings = open(10, SettingsActivity.class);
		idleUntil(() -> true);
		// Toggles the download-play-later preference off, so adding to play-later now shows only
		// the add toast and queues no download.
		clickPreference(settings, App.string(R.string.pref_download_play_later));
		row(main, 1).findViewById(R.id.button_play_later).performClick();
		idleUntil(() -> true);
		assertEquals("added to play-later", ShadowToast.getTextOfLatestToast());
		DownloadManager downloads = (DownloadManager) RuntimeEnvironment.getApplication().getSystemService(Context.DOWNLOAD_SERVICE);
		assertEquals(0, shadowOf(downloads).getRequestCount());
		// Each of the three list preferences takes its item 1; Settings then reads 3 latest
		// medias, 1 to download and a 60-minute update interval.
		for (int key : new int[] {R.string.pref_latest_max_medias, R.string.pref_latest_max_downloads, R.string.pref_update_feeds_interval}) {
			clickPreference(settings, App.string(key));
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		}
		idleUntil(() -> true);
		assertEquals(Arrays.asList(3, 1, 60), Arrays.asList(Settings.latestMaxMedias(), Settings.latestMediasToDownload(),
				Settings.feedsUpdateIntervalMinutes()));

		// Puts one file in the cache folder and one in the completed-downloads folder, so that
		// each reset has something to empty.
		Storage.SaveFile(new byte[] {1}, App.string(R.string.folder_cache), "page");
		Storage.SaveFile(new byte[] {1}, Downloader.COMPLETE_FOLDER, "song.mp3");
		System.gc();
		// Each key maps to its folder string; after the reset's question is confirmed, that folder
		// under the app location is empty.
		for (String key : new String[] {"playlists", "cache", "downloads"}) {
			clickPreference(settings, key);
			confirm();
			assertEquals(0, new File(Storage.GetAppLocationFolder(), App.string(key.equals("playlists") ? R.string.folder_playlists
					: key.equals("cache") ? R.string.folder_cache : R.string.folder_downloads)).list().length);
		}
		// After the resets no playlist is current, and the last toast comes from the downloads
		// reset.
		idleUntil(() -> Player.GetCurrentPlaylist() == null);
		assertEquals("Downloads deleted", ShadowToast.getTextOfLatestToast());
	}

	// feedback goes to a mail chooser carrying the typed text; without a mail app a message says so.
	@Test
	public void feedbackMailCarriesTheTextOrSaysThereIsNoMailApp() throws Exception {
		// Built without a feed, since the feedback screen needs none.
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Drawer entry 11 is feedback.
		FeedbackActivity feedback = open(11, FeedbackActivity.class);
		((EditText) feedback.findViewById(R.id.edit_feedback)).setText("more feeds please");
		// With no activity for a mail send intent, the button shows the toast and starts nothing.
		feedback.findViewById(R.id.button_send).performClick();
		idleUntil(() -> true);
		assertEquals("There are no email clients installed.", ShadowToast.getTextOfLatestToast());
		assertEquals(null, shadowOf(feedback).getNextStartedActivity());

		// Registers an activity that answers ACTION_SEND of message/rfc822 in the default
		// category, so the package manager finds a mail app.
		ComponentName mail = new ComponentName("org.example.mail", "org.example.mail.Compose");
		IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
		filter.addDataType("message/rfc822");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(feedback.getPackageManager()).addActivityIfNotPresent(mail);
		shadowOf(feedback.getPackageManager()).addIntentFilterForActivity(mail, filter);
		feedback.findViewById(R.id.button_send).performClick();
		// The button now starts a chooser whose wrapped send intent carries the typed text.
		Intent chooser = shadowOf(feedback).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals("more feeds please", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
	}
}
