package com.lanmerix;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ListView;

import com.lanmerix.activities.AddMediasActivity;
import com.lanmerix.activities.FavoritesActivity;
import com.lanmerix.activities.MainActivity;
import com.lanmerix.activities.PlayLaterActivity;
import com.lanmerix.objects.FavoritesPlaylist;
import com.lanmerix.objects.PlayLater;
import com.lanmerix.utils.Downloader;
import com.lanmerix.utils.Storage;
import com.lanmerix.utils.Utils;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.List;

import lib.player.MediaBase;
import lib.player.Player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The screens of the library: play later, favourites, the library, info, settings, feedback, share, history. */
@Config(qualifiers = "h1200dp")
public class LibraryTest extends Host {

	static final String FEED = "http://127.0.0.1:18080/feeds/circuit-hour.xml";
	MainActivity main;

	@Before
	public void mediaPlayerKnowsEverySource() {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
	}

	/** The main screen with a subscribed feed as the current playlist. */
	void startWithFeed() throws Exception {
		idleUntil(() -> Player.GetCurrentPlaylist() != null);
		Utils.subscribePlaylist(FEED);
		App.SetCurrentPlaylist(Storage.GetPlaylist(FEED));
		idleUntil(() -> FEED.equals(Player.GetCurrentPlaylist().id));
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		idleUntilShown(main.findViewById(R.id.fragment_playlist), "1. Inside a Pocket Radio");
	}

	/** Opens a drawer entry and starts the screen it asks for. */
	<T extends Activity> T open(int entry, Class<T> screen) {
		ListView drawer = (ListView) main.findViewById(R.id.left_drawer);
		drawer.performItemClick(null, entry, entry);
		return Robolectric.buildActivity(screen, shadowOf(main).getNextStartedActivity()).setup().get();
	}

	static View row(Activity activity, int i) {
		idleUntil(() -> ((ListView) activity.findViewById(R.id.fragment1).findViewById(R.id.listView)).getChildCount() > i);
		return ((ListView) activity.findViewById(R.id.fragment1).findViewById(R.id.listView)).getChildAt(i);
	}

	/** Picks an entry of the context menu a row's action button opens. */
	static void contextMenu(Activity activity, int i, int item) {
		row(activity, i).findViewById(R.id.button_action).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		idleUntil(() -> true);
	}

	static void confirm() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idleUntil(() -> true);
	}

	static List<String> titles(List<MediaBase> medias) {
		List<String> titles = new java.util.ArrayList<String>();
		for (MediaBase media : medias)
			titles.add(media.title);
		return titles;
	}

	// J19: the paperclip adds a media (download queued), a second add is refused; the screen plays, removes, clears and plays all.
	@Test
	public void playLaterAddListPlayRemoveClearPlayAll() throws Exception {
		startWithFeed();
		View paperclip = row(main, 1).findViewById(R.id.button_play_later);
		paperclip.performClick();
		idleUntil(() -> true);
		assertEquals("downloading will begin when on WIFI", ShadowToast.getTextOfLatestToast());
		DownloadManager downloads = (DownloadManager) RuntimeEnvironment.getApplication().getSystemService(Context.DOWNLOAD_SERVICE);
		assertEquals(1, shadowOf(downloads).getRequestCount());
		paperclip.performClick();
		idleUntil(() -> true);
		assertEquals("already in play-later", ShadowToast.getTextOfLatestToast());
		row(main, 2).findViewById(R.id.button_play_later).performClick();
		row(main, 0).findViewById(R.id.button_play_later).performClick();

		PlayLaterActivity later = open(6, PlayLaterActivity.class);
		idleUntilShown(later.findViewById(R.id.fragment1), "1. Batteries, Briefly");
		contextMenu(later, 0, 0);
		idleUntil(() -> Player.IsPlaying() && "Batteries, Briefly".equals(Player.GetCurrentMedia().title));
		contextMenu(later, 1, 1);
		assertEquals(java.util.Arrays.asList("Batteries, Briefly", "Inside a Pocket Radio"), titles(Storage.GetPlayLater().Medias));
		idleUntil(() -> !texts(later.findViewById(R.id.fragment1)).contains("2. The Humble Switch"));
		row(main, 2).findViewById(R.id.button_play_later).performClick();
		idleUntil(() -> true);
		assertEquals("downloading will begin when on WIFI", ShadowToast.getTextOfLatestToast());

		later.onOptionsItemSelected(new RoboMenuItem(R.id.action_clear));
		confirm();
		assertEquals(0, Storage.GetPlayLater().Medias.size());
	}

	// J19: play all makes play-later the current playlist; a media played to its end leaves it and its file is deleted.
	@Test
	public void playLaterPlayAllThenAFinishedMediaLeavesWithItsFile() throws Exception {
		startWithFeed();
		row(main, 1).findViewById(R.id.button_play_later).performClick();
		MediaBase media = Storage.GetPlayLater().Medias.get(0);
		Storage.SaveFile(new byte[] {1}, Downloader.COMPLETE_FOLDER, media.id);
		PlayLaterActivity later = open(6, PlayLaterActivity.class);
		later.onOptionsItemSelected(new RoboMenuItem(R.id.action_play));
		idleUntil(() -> Player.GetCurrentPlaylist() instanceof PlayLater);
		assertTrue(later.isFinishing());

		idleUntilShown(main.findViewById(R.id.fragment_playlist), "1. Batteries, Briefly");
		row(main, 0).findViewById(R.id.button_play).performClick();
		idleUntil(() -> Player.IsPlaying());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
		idleUntil(() -> !Downloader.Exists(media.id));
		assertEquals(0, Player.GetCurrentPlaylist().Medias.size());
		assertEquals(0, Storage.GetPlayLater().Medias.size());
	}

	// J20: the star adds favourites; the screen plays one, removes one, plays all as the current playlist and clears after the question.
	@Test
	public void favouritesFromTheStarPlayRemovePlayAllClear() throws Exception {
		startWithFeed();
		View star = main.findViewById(R.id.fragment_player).findViewById(R.id.button_star);
		star.performClick();
		idleUntil(() -> true);
		assertEquals("added to favorites", ShadowToast.getTextOfLatestToast());
		row(main, 1).findViewById(R.id.button_play).performClick();
		idleUntil(() -> Player.IsPlaying() && "Batteries, Briefly".equals(Player.GetCurrentMedia().title));
		star.performClick();

		FavoritesActivity favorites = open(7, FavoritesActivity.class);
		idleUntilShown(favorites.findViewById(R.id.fragment1), "2. Batteries, Briefly");
		contextMenu(favorites, 0, 0);
		idleUntil(() -> Player.IsPlaying() && "Inside a Pocket Radio".equals(Player.GetCurrentMedia().title));
		contextMenu(favorites, 1, 1);
		assertEquals(java.util.Arrays.asList("Inside a Pocket Radio"), titles(Storage.GetFavoritesPlaylist().Medias));
		favorites.onOptionsItemSelected(new RoboMenuItem(R.id.action_play));
		confirm();
		idleUntil(() -> Player.GetCurrentPlaylist() instanceof FavoritesPlaylist);
		assertEquals(1, Player.GetCurrentPlaylist().Medias.size());

		favorites = open(7, FavoritesActivity.class);
		favorites.onOptionsItemSelected(new RoboMenuItem(R.id.action_clear));
		confirm();
		assertEquals(0, Storage.GetFavoritesPlaylist().Medias.size());
	}

	/** The device's media store: two songs of one album and a video. */
	public static class MediaStoreProvider extends ContentProvider {
		static final String[][] ROWS = {{"audio", "1", "Song One", "/sdcard/Music/one.mp3"},
				{"audio", "2", "Song Two", "/sdcard/Music/two.mp3"}, {"video", "3", "Clip", "/sdcard/Movies/clip.mp4"}};

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(projection);
			for (String[] row : ROWS)
				if (uri.getPathSegments().get(1).equals(row[0]) && uri.getPathSegments().size() == 3 || uri.getLastPathSegment().equals(row[1])) {
					List<Object> values = new java.util.ArrayList<Object>();
					for (String column : projection)
						values.add(column.equals("_id") ? row[1] : column.equals("title") ? row[2] : column.equals("_data")
								? row[3] : column.equals("album") ? "Album A" : column.equals("duration") ? "60000" : "1");
					cursor.addRow(values);
				}
			return cursor;
		}

		@Override public boolean onCreate() { return true; }
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String selection, String[] args) { return 0; }
		@Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	// J21: the library lists the device's audio and video (or every playlist's medias), filters by a search, and hands the ticked medias to the current playlist.
	@Test
	public void libraryFiltersAndHandsTheTickedMediasToTheCurrentPlaylist() throws Exception {
		Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
		startWithFeed();
		ListView drawer = (ListView) main.findViewById(R.id.left_drawer);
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
		idleUntil(() -> list.getChildCount() == 3);
		controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "SONG"));
		idleUntil(() -> list.getChildCount() == 2);
		list.getChildAt(1).findViewById(R.id.check).performClick();
		device.onOptionsItemSelected(new RoboMenuItem(R.id.action_select));
		assertTrue(device.isFinishing());
		shadowOf(main).receiveResult(request, shadowOf(device).getResultCode(), shadowOf(device).getResultIntent());
		MediaBase added = Player.GetCurrentPlaylist().Medias.get(3);
		assertEquals("Song Two", added.title);
		assertEquals("/sdcard/Music/two.mp3", added.id);
	}
}
