/*
 * Tests the download flow end to end under Robolectric. A media is queued for download from the
 * list popup. The test then does the device's part by writing the destination file and
 * broadcasting completion, and checks that the file moves into the complete folder, plays from
 * there and is deleted. The later steps reuse the same shadow DownloadManager, so its request
 * count adds up across the whole test.
 */
package com.lanmerix;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.net.Uri;
import android.widget.ListView;

import com.lanmerix.utils.Downloader;
import com.lanmerix.utils.Storage;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;

import lib.player.Player;

import static com.lanmerix.MediaItemTest.pick;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** Downloads through the device's DownloadManager. */
@Config(shadows = DownloadTest.DeviceDownloadManager.class)
public class DownloadTest extends Host {

	/** Robolectric's DownloadManager, with the local file name a device gives (the shadow leaves it out). */
	@Implements(DownloadManager.class)
	public static class DeviceDownloadManager extends ShadowDownloadManager {
		@Implementation
		@Override
		protected Cursor query(DownloadManager.Query query) {
			return new CursorWrapper(super.query(query)) {
				@Override
				public String getString(int column) {
					return column != getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME) ? super.getString(column)
							: Uri.parse(super.getString(getColumnIndex(DownloadManager.COLUMN_LOCAL_URI))).getPath();
				}
			};
		}
	}

	// a download queued from the popup completes into downloads, then plays from its file; delete removes it.
	@Test
	public void aCompletedDownloadMovesIntoDownloadsPlaysFromItsFileAndIsDeleted() throws Exception {
		// Gives every data source an empty MediaInfo, so the shadow player accepts the downloaded
		// file's path.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
		ListView list = MediaItemTest.start();
		pick(list, 1, "download");

		// The device's part: DownloadManager writes the file, then broadcasts the completion.
		long id = Downloader.QueuedDownloads.keySet().iterator().next();
		// Fetches the request the app handed to DownloadManager to learn where the device would
		// write the file.
		DownloadManager.Request request = shadowOf((DownloadManager) App.Context().getSystemService(Context.DOWNLOAD_SERVICE)).getRequest(id);
		File partial = new File(shadowOf(request).getDestination().getPath());
		// Creates an empty file at that destination, as the device would on finishing.
		new FileOutputStream(partial).close();
		shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
		App.Context().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
		// The completed file keeps the partial file's name inside the complete folder, and the
		// wait gives the broadcast's handling time to move it there.
		File file = Storage.GetFile(Downloader.COMPLETE_FOLDER, partial.getName());
		idleUntil(() -> file.exists());
		assertFalse(partial.exists());

		list.getChildAt(1).findViewById(R.id.button_play).performClick();
		// Playback starts asynchronously, so this waits for the static player to exist and reach
		// STARTED before its source is checked.
		idleUntil(() -> Player.MediaPlayer != null && shadowOf(Player.MediaPlayer).getState() == ShadowMediaPlayer.State.STARTED);
		assertEquals(DataSource.toDataSource(file.getAbsolutePath()), shadowOf(Player.MediaPlayer).getDataSource());

		pick(list, 1, "delete download");
		assertFalse(file.exists());

		// a failed download can be queued again; after a restart a running one is not queued twice
		ShadowDownloadManager downloads = shadowOf((DownloadManager) App.Context().getSystemService(Context.DOWNLOAD_SERVICE));
		pick(list, 1, "download");
		long failed = Downloader.QueuedDownloads.keySet().iterator().next();
		shadowOf(downloads.getRequest(failed)).setStatus(DownloadManager.STATUS_FAILED);
		App.Context().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, failed));
		idleUntil(() -> true);
		pick(list, 1, "download");
		// Three requests: the first download, the failed one and the one queued again after the
		// failure.
		assertEquals(3, downloads.getRequestCount());
		shadowOf(downloads.getRequest(Downloader.QueuedDownloads.keySet().iterator().next())).setStatus(DownloadManager.STATUS_RUNNING);
		// Emptying the in-memory queue acts like a restart, so the next pick must find the running
		// request in DownloadManager and must not add a fourth.
		Downloader.QueuedDownloads.clear();
		pick(list, 1, "download");
		assertEquals(3, downloads.getRequestCount());
	}
}
