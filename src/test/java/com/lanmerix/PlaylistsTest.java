/*
 * Drives the playlists screen in Robolectric. Each test opens the screen from MainActivity's
 * drawer and waits until the grid holds the expected number of tiles. It then acts through the
 * options menu, tile taps and each tile's action dialog, and checks toasts, the tile texts,
 * Storage and the player's current playlist. All helpers share the one MainActivity kept in main,
 * so every openPlaylists call after the first reuses that activity and its playlist fragment.
 */
package com.lanmerix;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.lanmerix.activities.MainActivity;
import com.lanmerix.activities.PlaylistInfoFullActivity;
import com.lanmerix.activities.PlaylistsActivity;
import com.lanmerix.objects.Playlist;
import com.lanmerix.utils.Storage;
import com.lanmerix.utils.Utils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import lib.player.Player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The playlists screen. */
@Config(qualifiers = "h1200dp")
public class PlaylistsTest extends Host {

	static final String FEED = LibraryTest.FEED, NOTES = "http://127.0.0.1:18080/feeds/lab-notes.xml";
	MainActivity main;

	/**
	 * Builds MainActivity only on the first call; every call then opens drawer entry 0, the
	 * playlists screen, as a new activity.
	 */
	PlaylistsActivity openPlaylists() {
		if (main == null)
			main = Robolectric.buildActivity(MainActivity.class).setup().get();
		return fromDrawer(main, 0, PlaylistsActivity.class).get();
	}

	static GridView grid(PlaylistsActivity playlists, int count) {
		GridView grid = (GridView) playlists.findViewById(R.id.gridview);
		// Waits until exactly count tiles exist, so texts(grid) and getChildAt read every playlist
		// and not a grid that is still filling.
		idleUntil(() -> grid.getChildCount() == count);
		return grid;
	}

	static void create(PlaylistsActivity playlists, String name) {
		// The dialog's view is cast straight to EditText, so the create dialog's content must be
		// the text field itself; idling after the positive button lets the toast and the grid
		// update before the test asserts.
		playlists.onOptionsItemSelected(new RoboMenuItem(R.id.action_create_playlist));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText(name);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idleUntil(() -> true);
	}

	/** The grid's position of the playlist with this title. */
	static int at(GridView grid, String title) {
		// The loop's only exit is a match, so the title must be in the adapter.
		for (int i = 0; ; i++)
			if (title.equals(((Playlist) grid.getAdapter().getItem(i)).title))
				return i;
	}

	static void tap(GridView grid, String title) {
		// The adapter position from at also serves as the child index, which holds only while the
		// grid's first child is item 0.
		grid.performItemClick(grid.getChildAt(at(grid, title)), at(grid, title), 0);
	}

	static void contextMenu(GridView grid, String title, int item) {
		// The tile's action dialog lists, by index, 0 play, 1 queue, 2 details and 3 remove, as
		// the second test uses them.
		grid.getChildAt(at(grid, title)).findViewById(R.id.button_action).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		idleUntil(() -> true);
	}

	// on first run the media store's albums become playlists; the grid shows them; a new playlist is created, an empty or existing name refused.
	@Test
	public void firstRunBuildsAlbumPlaylistsAndCreateRefusesEmptyAndExistingNames() {
		// Registered before MainActivity is first built, so the first run reads this provider's
		// albums; each tile reads as initial, title and media count, e.g. "A", "Album A", "3".
		Robolectric.setupContentProvider(LibraryTest.MediaStoreProvider.class, MediaStore.AUTHORITY);
		PlaylistsActivity playlists = openPlaylists();
		GridView grid = grid(playlists, 1);
		assertEquals(Arrays.asList("A", "Album A", "3"), texts(grid)); // its two songs and the video

		create(playlists, "");
		assertEquals("No playlist entered.", ShadowToast.getTextOfLatestToast());
		create(playlists, "Album A");
		assertEquals("Album A already exists", ShadowToast.getTextOfLatestToast());
		create(playlists, "Road");
		assertEquals("Road playlist added successfully.", ShadowToast.getTextOfLatestToast());
		grid(playlists, 2);
		assertEquals(Arrays.asList("A", "Album A", "3", "R", "Road", "0"), texts(grid));
		assertEquals("Road", Storage.GetPlaylist("Road").title);
	}

	// a tap makes a playlist current (asking while one plays); the context menu plays, queues, opens details and removes.
	@Test
	public void tapQueuesAskingWhilePlayingAndTheContextMenuPlaysQueuesShowsAndRemoves() throws Exception {
		// Every data source reports 60 s and no preparation delay, so any media plays as soon as
		// it is asked for.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		Playlist notes = Utils.subscribePlaylist(NOTES);
		// Stored at index 2 so the later menu play can be seen to start Lab Notes at its first
		// media anyway.
		notes.SetMediaIndex(2); // left at its third media
		notes.Save();
		Utils.subscribePlaylist(FEED);
		PlaylistsActivity playlists = openPlaylists();
		GridView grid = grid(playlists, 2);
		// Nothing plays yet, so the tap queues without asking: a toast shows and the screen
		// finishes.
		tap(grid, "The Circuit Hour");
		assertEquals("queuing playlist", ShadowToast.getTextOfLatestToast());
		assertTrue(playlists.isFinishing());
		idleUntil(() -> FEED.equals(Player.GetCurrentPlaylist().id));
		// its third media plays; then the menu's play starts Lab Notes at its first
		idleUntilShown(main.findViewById(R.id.fragment_playlist), "3. The Humble Switch");
		((ListView) main.findViewById(R.id.fragment_playlist).findViewById(R.id.listView)).getChildAt(2).findViewById(R.id.button_play).performClick();
		// A playing media makes the next tap on a tile ask before queuing.
		idleUntil(() -> Player.IsPlaying() && Player.GetMediaIx() == 2);

		playlists = openPlaylists();
		grid = grid(playlists, 2);
		contextMenu(grid, "Lab Notes", 0);
		idleUntil(() -> Player.IsPlaying() && NOTES.equals(Player.GetCurrentPlaylist().id));
		assertEquals(Player.GetCurrentPlaylist().Medias.get(0), Player.GetCurrentMedia());
		tap(grid, "The Circuit Hour");
		// While a media plays, the tap only opens the confirm dialog; the screen finishes after
		// its positive button.
		assertTrue(!playlists.isFinishing());
		assertEquals("queue this playlist?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idleUntil(() -> FEED.equals(Player.GetCurrentPlaylist().id));
		assertTrue(playlists.isFinishing());

		PlaylistsActivity third = openPlaylists();
		grid = grid(third, 2);
		contextMenu(grid, "Lab Notes", 1);
		idleUntil(() -> NOTES.equals(Player.GetCurrentPlaylist().id));
		contextMenu(grid, "The Circuit Hour", 2);
		// The details screen starts only after pending work runs, so the test waits before taking
		// the intent.
		idleUntil(() -> shadowOf(third).peekNextStartedActivity() != null);
		Intent details = shadowOf(third).getNextStartedActivity();
		assertEquals(PlaylistInfoFullActivity.class.getName(), details.getComponent().getClassName());
		assertEquals(FEED, details.getStringExtra("playlistId"));
		contextMenu(grid, "The Circuit Hour", 3);
		// Removing a tile leaves one, "L", "Lab Notes", "3", and the feed's playlist is gone from
		// Storage.
		grid(third, 1);
		assertEquals(Arrays.asList("L", "Lab Notes", "3"), texts(grid));
		assertTrue(!Storage.PlaylistExists(FEED));
	}
}
