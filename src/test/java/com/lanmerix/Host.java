package com.lanmerix;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.lanmerix.activities.MainActivity;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.ThreadPoolExecutor;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the tests: the app runs in Robolectric, its host, which starts App before each test. A
 * process holds the app's static state once; after each test it is set back as a new process has
 * it, so the next test starts the app afresh.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.ShadowPlatformDependent.class, instrumentedPackages = "rx.internal.util")
public abstract class Host {

	/**
	 * rx's schedulers ask the system class loader for android.os.Build$VERSION, whose copy outside
	 * Robolectric's sandbox cannot initialize (it calls a native method): the host answers "no Android".
	 */
	@Implements(className = "rx.internal.util.PlatformDependent", isInAndroidSdk = false)
	public static class ShadowPlatformDependent {
		@Implementation
		protected static int resolveAndroidApiVersion() {
			return 0;
		}
	}

	static final String[] PROCESS_STATE = {
			"lib.player.Player#_currentPlaylist", "lib.player.Player#_currentMedia", "lib.player.Player#MediaPlayer",
			"lib.player.Player#VideoView", "lib.player.Player#IsSinglePlayMode", "lib.player.Player#_state",
			"lib.player.Player#_isHeadsetPlugged", "lib.player.Player#_playingInterupted",
			"lib.player.PlayerNotification#Instance", "lib.player.PlayerService#Instance",
			"lib.player.PlayerService#_foregroundStarted", "lib.player.PlayerService#_sleepTimer",
			"lib.player.PlayerService#_thread", "lib.player.PlayerService#_serviceHandler", "lib.player.PlayerService#_messageRunnable",
			"lib.player.PlayerService#SleepMinutes", "com.lanmerix.utils.Cache#_allPlaylists",
			"com.lanmerix.utils.Cache#_playlistNames", "com.lanmerix.objects.PlayLater#_playLater",
			"com.lanmerix.receivers.BootCompletedReceiver#isFeedsUpdateRegistered",
			"com.lanmerix.utils.FeedsUpdater#UPDATING", "com.lanmerix.activities.MainActivity#currentPlaylistFragment",
			"com.lanmerix.fragments.PlaylistsFragment#_autoPlaylistsCreated",
			"com.lanmerix.activities.SearchActivity#_query", "com.lanmerix.activities.SearchFeedsActivity#_query",
			"com.lanmerix.utils.Downloader#QueuedDownloads", "com.lanmerix.utils.Downloader#_onDownloadingListeners"};

	@After
	public void resetProcessState() throws Exception {
		// the test's background work ends first, so that none of it lands in the next test
		try {
			idleUntil(() -> idle(AsyncTask.THREAD_POOL_EXECUTOR) && idle(bolts.Task.BACKGROUND_EXECUTOR));
		} catch (AssertionError stillBusy) {
		}
		for (Field field : Class.forName("lib.player.PlayerBase").getDeclaredFields())
			if (Modifier.isStatic(field.getModifiers()) && List.class.isAssignableFrom(field.getType()))
				clear(field);
		for (String name : PROCESS_STATE) {
			String[] parts = name.split("#");
			clear(Class.forName(parts[0]).getDeclaredField(parts[1]));
		}
	}

	static boolean idle(Executor executor) {
		ThreadPoolExecutor pool = (ThreadPoolExecutor) executor;
		return pool.getActiveCount() == 0 && pool.getQueue().isEmpty();
	}

	static void clear(Field field) throws Exception {
		field.setAccessible(true);
		Object value = field.get(null);
		if (value instanceof Collection)
			((Collection<?>) value).clear();
		else if (value instanceof Map)
			((Map<?, ?>) value).clear();
		else if (field.getType() == boolean.class)
			field.setBoolean(null, false);
		else if (field.getType() == int.class)
			field.setInt(null, 0);
		else
			field.set(null, null);
	}

	/**
	 * Runs the main looper until the condition holds, while the app's background threads go on; a
	 * condition that throws (a file being written, a view not there yet) does not hold yet.
	 */
	public static void idleUntil(Callable<Boolean> condition) {
		long end = System.currentTimeMillis() + 15000;
		Exception last = null;
		shadowOf(Looper.getMainLooper()).idle();
		while (true) {
			try {
				if (condition.call())
					return;
			} catch (Exception e) {
				last = e;
			}
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting", last);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Starts MainActivity, opens its drawer entry and starts the screen it asks for. */
	public static <T extends Activity> ActivityController<T> fromDrawer(int entry, Class<T> screen) {
		return fromDrawer(Robolectric.buildActivity(MainActivity.class).setup().get(), entry, screen);
	}

	/** Opens the drawer entry of main and starts the screen it asks for, as the device would. */
	public static <T extends Activity> ActivityController<T> fromDrawer(MainActivity main, int entry, Class<T> screen) {
		((ListView) main.findViewById(R.id.left_drawer)).performItemClick(null, entry, entry);
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(screen, intent).setup();
	}

	/** A feed host elsewhere than the media server, answering the rss to any request; its address. */
	static String feedHost(String rss) throws IOException {
		HttpServer host = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		host.createContext("/", exchange -> {
			exchange.sendResponseHeaders(200, rss.getBytes().length);
			exchange.getResponseBody().write(rss.getBytes());
			exchange.close();
		});
		host.start();
		return "http://127.0.0.1:" + host.getAddress().getPort();
	}

	/** Runs the main looper until the view shows the text. */
	public static void idleUntilShown(final View view, final String text) {
		idleUntil(() -> texts(view).contains(text));
	}

	/** The texts of the shown TextViews under view, in order. */
	public static List<String> texts(View view) {
		List<String> texts = new ArrayList<String>();
		collect(view, texts);
		return texts;
	}

	static void collect(View view, List<String> texts) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			texts.add(((TextView) view).getText().toString());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				collect(((ViewGroup) view).getChildAt(i), texts);
	}
}
