/*
 * Builds MainActivity on fresh storage and expects "(smart-list)" as the current playlist. It
 * opens the full player from the bar and drags its seek bar with nothing loaded, then clicks each
 * drawer entry in order and checks which activity starts. Last, it stores a media in the smart
 * list, resets the process state, runs App.onCreate again and builds a new MainActivity, which
 * must show the kept media.
 */
package com.lanmerix;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;

import com.lanmerix.activities.AddMediasActivity;
import com.lanmerix.activities.CustomPlayerActivity;
import com.lanmerix.activities.FavoritesActivity;
import com.lanmerix.activities.FeedbackActivity;
import com.lanmerix.activities.FeedsActivity;
import com.lanmerix.activities.LatestFromFeedsActivity;
import com.lanmerix.activities.MainActivity;
import com.lanmerix.activities.PlayLaterActivity;
import com.lanmerix.activities.PlaylistMediasActivity;
import com.lanmerix.activities.PlaylistsActivity;
import com.lanmerix.activities.SearchActivity;
import com.lanmerix.activities.SearchFeedsActivity;
import com.lanmerix.activities.SettingsActivity;
import com.lanmerix.activities.TagsActivity;

import com.lanmerix.objects.Media;
import com.lanmerix.objects.SmartList;
import com.lanmerix.utils.Storage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import lib.player.Player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** App then MainActivity show the current playlist, the player bar and a drawer to every screen, again after a restart. */
public class StartTest extends Host {

	@Test
	public void mainScreenShowsTheSmartListThePlayerBarAndADrawerToEachScreen() throws Exception {
		final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		idleUntilShown(main.findViewById(R.id.fragment_playlist), "(smart-list)");
		assertEquals("(smart-list)", Player.GetCurrentPlaylist().title);
		assertNotNull(main.findViewById(R.id.fragment_player).findViewById(R.id.seekBar));
		// the full player, opened from the bar with nothing to play yet, takes a drag of its seek bar
		((ViewGroup) main.findViewById(R.id.fragment_player)).getChildAt(0).performClick();
		CustomPlayerActivity player = Robolectric.buildActivity(CustomPlayerActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		SeekBar seek = (SeekBar) player.findViewById(R.id.seekBar);
		// Down and up at half the width with no media; only a progress above 0 is checked, so
		// padding does not matter here.
		seek.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, seek.getWidth() / 2f, 1, 0));
		seek.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, seek.getWidth() / 2f, 1, 0));
		assertTrue(seek.getProgress() > 0);

		// The order must match the drawer adapter's, and the count is checked against this array,
		// so a new drawer entry needs its class at the same position.
		Class<?>[] screens = {PlaylistsActivity.class, FeedsActivity.class, SearchActivity.class,
				SearchFeedsActivity.class, TagsActivity.class, LatestFromFeedsActivity.class, PlayLaterActivity.class,
				FavoritesActivity.class, AddMediasActivity.class, PlaylistMediasActivity.class, SettingsActivity.class,
				FeedbackActivity.class};
		ListView drawer = (ListView) main.findViewById(R.id.left_drawer);
		assertEquals(screens.length, drawer.getAdapter().getCount());
		for (int i = 0; i < screens.length; i++) {
			// A row view made by getView serves as the clicked view, so each entry is clicked
			// without depending on which rows the list has laid out.
			drawer.performItemClick(drawer.getAdapter().getView(i, null, drawer), i, i);
			// This entry first asks for a source in a dialog; its item 0 is what starts
			// AddMediasActivity.
			if (screens[i] == AddMediasActivity.class) {
				AlertDialog library = ShadowAlertDialog.getLatestAlertDialog();
				shadowOf(library).clickOnItem(0);
			}
			// getNextStartedActivity removes the intent it returns, so each pass sees only the
			// start its own click caused.
			Intent started = shadowOf(main).getNextStartedActivity();
			assertEquals(screens[i].getName(), started.getComponent().getClassName());
		}

		// the app started again, on the storage kept, shows the smart list with its stored medias
		SmartList smart = SmartList.Get();
		smart.AddMedia(new Media("{\"id\":\"http://127.0.0.1:18080/media/lab-notes-1.mp3\",\"title\":\"Kept\"}"));
		smart.Save();
		// Waits until the first run has stored its app-open count, so the restart begins on
		// storage that holds it.
		idleUntil(() -> Storage.GetAppOpenCount() > 0);
		resetProcessState();
		// After the reset, App.onCreate runs again as in a new process, before a fresh
		// MainActivity is built.
		RuntimeEnvironment.getApplication().onCreate();
		MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
		// A row reads as its position and title, so the one kept media shows as "1. Kept".
		idleUntilShown(again.findViewById(R.id.fragment_playlist), "1. Kept");
		assertEquals("(smart-list)", Player.GetCurrentPlaylist().title);
	}
}
