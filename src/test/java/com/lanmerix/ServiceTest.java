package com.lanmerix;

import android.app.Notification;
import android.content.Intent;

import com.lanmerix.activities.MainActivity;
import com.lanmerix.services.TestService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import lib.player.PlayerService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The crash handler App installs, and the manifest's TestService. */
public class ServiceTest extends Host {

	// an uncaught exception saves the log where there is logcat, stops the player service, then reaches the default handler.
	@Test
	public void anUncaughtExceptionStopsThePlayerServiceAndReachesTheDefaultHandler() throws Exception {
		App app = (App) RuntimeEnvironment.getApplication();
		List<Throwable> handed = new ArrayList<Throwable>();
		// A device's runtime has a default handler before App is made; it stands here in its place.
		app._defaultUncaughtHandler = (thread, e) -> handed.add(e);
		crash();
		assertEquals(1, handed.size());

		PlayerService.Play();
		PlayerService service = Robolectric.buildService(PlayerService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1).get();
		crash();
		assertEquals(2, handed.size());
		assertNull(PlayerService.Instance);
		assertTrue(shadowOf(service).isStoppedBySelf());

		// the process is gone; the system creates the sticky service again, then a play is asked for
		resetProcessState();
		Robolectric.buildService(PlayerService.class).create().startCommand(0, 1);
		PlayerService.Play();
	}

	static void crash() throws InterruptedException {
		Thread thread = new Thread(() -> {
			throw new IllegalStateException("crash");
		});
		thread.start();
		thread.join();
	}

	// started through the manifest, TestService posts an ongoing notification that opens MainActivity.
	@Test
	public void testServicePostsAnOngoingNotificationThatOpensMainActivity() {
		App app = (App) RuntimeEnvironment.getApplication();
		app.startService(new Intent(app, TestService.class));
		TestService service = Robolectric.buildService(TestService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1).get();
		Notification notification = shadowOf(service).getLastForegroundNotification();
		assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
		assertEquals("MusicPlayerSample", notification.extras.getString(Notification.EXTRA_TITLE));
		assertEquals(MainActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
		assertTrue(shadowOf(notification.contentIntent).isActivityIntent());
	}
}
