/*
 * Tests each entry of a row's popup on MainActivity's current playlist, using the server feed.
 * start waits for the app's first playlist, fetches the feed from the server_host resource, saves
 * it, makes it current and returns the playlist ListView. pick opens a row's popup and clicks an
 * entry by its title. idleUntilSaved polls the stored copy until a change has been written, and
 * startedActivity polls for the next started intent and checks that it targets
 * VideoPlayerActivity.
 */
package com.lanmerix;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.MenuItem;
import android.widget.ListView;

import com.lanmerix.activities.MainActivity;
import com.lanmerix.objects.Playlist;
import com.lanmerix.utils.Downloader;
import com.lanmerix.utils.Server;
import com.lanmerix.utils.Storage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.function.Predicate;

import lib.player.MediaBase;
import lib.player.Player;
import lib.player.activities.VideoPlayerActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The current playlist item popup on MainActivity, with a feed of the media server made current. */
public class MediaItemTest extends Host {

	/** MainActivity, then the feed with the video stored and made current as the app does it; its list. */
	static ListView start() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Waits for the playlist the app shows first, "(smart-list)", before replacing it.
		idleUntilShown(main.findViewById(R.id.fragment_playlist), "(smart-list)");
		Playlist feed = Server.GetPlaylist(App.string(R.string.server_host) + "/feeds/circuit-hour.xml");
		// The feed is saved before being made current, so idleUntilSaved can read it back by id.
		Storage.SavePlaylist(feed);
		App.SetCurrentPlaylist(feed);
		idleUntilShown(main.findViewById(R.id.fragment_playlist), "1. " + feed.Medias.get(0).title);
		return (ListView) main.findViewById(R.id.fragment_playlist).findViewById(R.id.listView);
	}

	/** Opens the popup from the row's action button and picks the entry with the title, as the user does. */
	static void pick(ListView list, int row, String title) {
		list.getChildAt(row).findViewById(R.id.button_action).performClick();
		idleUntil(() -> true);
		// The popup's content view is a ListView whose adapter items are MenuItems.
		ListView items = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		for (int i = 0; i < items.getAdapter().getCount(); i++)
			if (title.equals(((MenuItem) items.getAdapter().getItem(i)).getTitle().toString())) {
				items.performItemClick(items.getChildAt(i), i, i);
				idleUntil(() -> true);
				return;
			}
		// Fails with the missing title when no entry matches.
		throw new AssertionError(title + " is not in the popup");
	}

	// a downloaded video plays by descriptor; once its download is deleted it plays as a stream by uri.
	@Test
	public void playVideoPlaysTheDownloadedFileByDescriptorElseTheStreamByUri() {
		// Every data source gets a MediaInfo, so the player can prepare any uri this test plays.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
		String uri = App.string(R.string.server_host) + "/media/circuit-hour-3.mp4";
		// 100 bytes stored under the video's uri in the completed-downloads folder make row 0's
		// video count as downloaded.
		Storage.SaveFile(new byte[100], Downloader.COMPLETE_FOLDER, uri);
		ListView list = start();
		pick(list, 0, "play video");
		VideoPlayerActivity video = Robolectric.buildActivity(VideoPlayerActivity.class, startedActivity()).setup().get();
		idleUntil(() -> Player.MediaPlayer != null);
		// The downloaded file is played by the MediaPlayer, which reaches STARTED, while the
		// VideoView gets no uri.
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(Player.MediaPlayer).getState());
		assertNull(shadowOf(VideoPlayerActivity.VideoView).getVideoURIString());
		video.finish();

		// Deleting the download means the next play must stream.
		pick(list, 0, "delete download");
		// played while an audio media plays for 5 s, the video keeps its own position and duration
		String audio = App.string(R.string.server_host) + "/media/circuit-hour-2.mp3";
		// Only the audio uri gets a 60000 ms duration, so it keeps playing through the 5 s below.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(audio), new ShadowMediaPlayer.MediaInfo(60000, 0));
		list.getChildAt(1).findViewById(R.id.button_play).performClick();
		idleUntil(() -> Player.IsPlaying() && audio.equals(Player.GetCurrentMedia().GetUri()));
		shadowOf(RuntimeEnvironment.getApplication().getMainLooper()).idleFor(Duration.ofSeconds(5));
		// Row 0's video media is captured with its position and duration before it is played as a
		// stream.
		MediaBase media = Player.GetCurrentPlaylist().Medias.get(0);
		int position = media.Position, duration = media.duration;
		pick(list, 0, "play video");
		Robolectric.buildActivity(VideoPlayerActivity.class, startedActivity()).setup();
		// Without the file, the VideoView is given the uri and told to start.
		assertEquals(uri, shadowOf(VideoPlayerActivity.VideoView).getVideoURIString());
		assertEquals(ShadowVideoView.START, shadowOf(VideoPlayerActivity.VideoView).getCurrentVideoState());
		// Waits for the background executor to drain, so that any update to the media would have
		// landed before the unchanged values are checked.
		idleUntil(() -> idle(bolts.Task.BACKGROUND_EXECUTOR));
		assertEquals(position, media.Position);
		assertEquals(duration, media.duration);
	}

	// set played and unplayed are saved, download queues the file, share offers it, remove drops it from list and store.
	@Test
	public void popupSetsPlayedAndUnplayedDownloadsSharesAndRemoves() {
		ListView list = start();
		Playlist feed = (Playlist) Player.GetCurrentPlaylist();
		MediaBase media = feed.Medias.get(1);
		pick(list, 1, "set played");
		// set played and set unplayed are each awaited in the stored copy, not only in memory.
		idleUntilSaved(feed.id, saved -> saved.Medias.get(1).Played);
		pick(list, 1, "set unplayed");
		idleUntilSaved(feed.id, saved -> !saved.Medias.get(1).Played);

		pick(list, 1, "download");
		DownloadManager downloads = (DownloadManager) App.Context().getSystemService(Context.DOWNLOAD_SERVICE);
		assertEquals(1, shadowOf(downloads).getRequestCount());
		// The only queued download is the first key.
		long id = Downloader.QueuedDownloads.keySet().iterator().next();
		// The request writes into the partials folder, under the encoded form of the media id.
		assertEquals(Uri.fromFile(Storage.GetFile(Downloader.PARTIALS_FOLDER, Storage.EncodeFileName(media.id))),
				shadowOf(shadowOf(downloads).getRequest(id)).getDestination());
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("download will begin when on WIFI"));
		idleUntilShown(list.getChildAt(1), "dl queued...");

		pick(list, 1, "share");
		Intent share = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, share.getAction());
		// The shared text inside the chooser contains the media's id.
		assertTrue(share.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT).contains(media.id));

		pick(list, 1, "remove");
		// The stored feed drops from three medias to two and no longer holds the removed one.
		idleUntilSaved(feed.id, saved -> saved.Medias.size() == 2 && saved.GetMediaIndex(media) == -1);
		idleUntil(() -> list.getAdapter().getCount() == 2);
		assertFalse(texts(list).contains("2. " + media.title));
	}

	/** Runs the looper until the playlist's saved copy meets the condition. */
	static void idleUntilSaved(String id, Predicate<Playlist> condition) {
		// Reads the stored copy on every poll; a read or test that throws counts as not met yet,
		// as idleUntil treats it.
		idleUntil(() -> condition.test(Storage.GetPlaylist(id)));
	}

	static Intent startedActivity() {
		// A one-element array lets the lambda keep the intent; each poll consumes the next started
		// activity until one is found.
		final Intent[] started = new Intent[1];
		idleUntil(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
		assertEquals(VideoPlayerActivity.class.getName(), started[0].getComponent().getClassName());
		return started[0];
	}
}
