package com.lanmerix;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.app.AlarmManager;
import android.app.Application;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.GridView;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanmerix.activities.LatestFromFeedsActivity;
import com.lanmerix.activities.MainActivity;
import com.lanmerix.activities.PlaylistInfoFullActivity;
import com.lanmerix.activities.SearchActivity;
import com.lanmerix.activities.TagsActivity;
import com.lanmerix.fragments.PlaylistMediasFragment;
import com.lanmerix.notifications.FeedsUpdateNotification;
import com.lanmerix.objects.LatestPlaylist;
import com.lanmerix.objects.PlayLater;
import com.lanmerix.objects.Playlist;
import com.lanmerix.objects.SmartList;
import com.lanmerix.utils.Cache;
import com.lanmerix.utils.Downloader;
import com.lanmerix.utils.FeedsUpdater;
import com.lanmerix.utils.Storage;
import com.lanmerix.utils.Utils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import lib.player.MediaBase;
import lib.player.Player;
import lib.player.PlayerService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DiscoveryTest extends Host {

	static final String FEEDS = "http://127.0.0.1:18080/feeds/", MEDIA = "http://127.0.0.1:18080/media/";

	static View cell(GridView grid, String text) {
		for (int i = 0; i < grid.getChildCount(); i++)
			if (texts(grid.getChildAt(i)).contains(text))
				return grid.getChildAt(i);
		throw new AssertionError("no cell " + text);
	}

	static int drawable(View view, int id) {
		return shadowOf(((ImageView) view.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	/**
	 * A finger drags the layout down from its top. The layout calls its listener where its spinner's
	 * view animation ends, a view callback Robolectric's animation runner does not make: made here.
	 */
	static void swipeDown(SwipeRefreshLayout view) throws Exception {
		long t = SystemClock.uptimeMillis();
		float x = view.getWidth() / 2f;
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 5, 0));
		for (int y = 25; y <= 805; y += 20)
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 900, MotionEvent.ACTION_UP, x, 805, 0));
		assertTrue(view.isRefreshing());
		Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
		listener.setAccessible(true);
		((SwipeRefreshLayout.OnRefreshListener) listener.get(view)).onRefresh();
	}

	// a swipe on the smart list brings in the subscribed tag's medias and each subscribed feed's latest, downloads only up to the setting, saves it.
	@Test
	public void smartListSwipeBringsTagAndFeedMediasAndKeepsDownloadsToTheSetting() throws Exception {
		// a feed elsewhere than the server's catalogue, subscribed by its url
		String tides = feedHost("<rss version=\"2.0\"><channel><title>Tide Tables</title><item><title>Low Water</title>"
				+ "<pubDate>Mon, 01 Jan 2001 00:00:00 GMT</pubDate><enclosure url=\"" + MEDIA
				+ "low-water.mp3\" type=\"audio/mpeg\" length=\"1000\"/></item></channel></rss>");
		Utils.subscribePlaylist(FEEDS + "lab-notes.xml");
		Utils.subscribePlaylist(tides + "/tides.xml");
		Cache.Clear(); // the feeds are read back in their stored order, the newest first, so lab-notes comes in last
		Storage.SaveTagSubscription("news & politics");
		PreferenceManager.getDefaultSharedPreferences(App.Context()).edit()
				.putInt(App.string(R.string.pref_smart_list_max_downloads), 1).commit();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		final View list = main.findViewById(R.id.fragment_playlist);
		idleUntilShown(list, "(smart-list)");
		swipeDown((SwipeRefreshLayout) list.findViewById(R.id.swipe_refresh));
		idleUntil(() -> SmartList.Get().Medias.size() == 5);
		idleUntilShown(list, "1. Why We Yawn");
		assertTrue(SmartList.Get().MediaExists(MEDIA + "low-water.mp3"));
		assertEquals(5, ((ListView) list.findViewById(R.id.listView)).getAdapter().getCount());
		assertEquals(5, Player.GetCurrentPlaylist().Medias.size());
		ShadowDownloadManager downloads = shadowOf((DownloadManager) main.getSystemService(Context.DOWNLOAD_SERVICE));
		assertEquals(1, downloads.getRequestCount());
		long id = Downloader.QueuedDownloads.keySet().iterator().next();
		assertEquals(MEDIA + "lab-notes-3.mp3", shadowOf(downloads.getRequest(id)).getUri().toString());
	}

	/** A row's action button; then the item of the popup it opened with that title. */
	static void popup(View button, String item) {
		button.performClick();
		idleUntil(() -> true);
		ListView menu = findList(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView());
		for (int i = 0; i < menu.getAdapter().getCount(); i++)
			if (item.equals(((MenuItem) menu.getAdapter().getItem(i)).getTitle().toString())) {
				menu.performItemClick(null, i, i);
				idleUntil(() -> true);
				return;
			}
		throw new AssertionError("no popup item " + item);
	}

	/** The device makes and starts the service the app asked for. */
	static void startService() {
		Robolectric.buildService(PlayerService.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).create().startCommand(0, 1);
	}

	static ListView findList(View view) {
		if (view instanceof ListView)
			return (ListView) view;
		ListView list = null;
		for (int i = 0; list == null && view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
			list = findList(((ViewGroup) view).getChildAt(i));
		return list;
	}

	// the newest medias of the subscribed feeds; the popup's delete download, download, share; swipe refresh with a message per feed; play one; the menu's play.
	@Test
	public void latestShowsNewestOfFeedsRefreshesPlaysAndQueues() throws Exception {
		Utils.subscribePlaylist(FEEDS + "morning-ledger.xml");
		Playlist lab = Utils.subscribePlaylist(FEEDS + "lab-notes.xml");
		lab.RemoveMedia(0);
		lab.Save();
		String council = MEDIA + "morning-ledger-3.mp3", bread = MEDIA + "lab-notes-2.mp3", yawn = MEDIA + "lab-notes-3.mp3";
		Storage.SaveFile(new byte[1], Downloader.COMPLETE_FOLDER, council);
		// left before its list has loaded, then come back to: the list loads then
		CountDownLatch busy = new CountDownLatch(1);
		AsyncTask.SERIAL_EXECUTOR.execute(() -> { try { busy.await(); } catch (InterruptedException e) { } });
		ActivityController<LatestFromFeedsActivity> screen = fromDrawer(5, LatestFromFeedsActivity.class).pause();
		busy.countDown();
		screen.resume();
		LatestFromFeedsActivity latest = screen.get();
		final View root = latest.findViewById(R.id.fragment1);
		idleUntilShown(root, "2. The Chemistry of Bread");
		ListView list = (ListView) root.findViewById(R.id.listView);
		assertTrue(texts(list).contains("1. Council Votes on the New Bridge"));

		popup(list.getChildAt(0).findViewById(R.id.button_action), "delete download");
		assertFalse(Downloader.Exists(council));
		popup(list.getChildAt(1).findViewById(R.id.button_action), "download");
		assertTrue(Downloader.QueuedDownloads.containsValue(bread));
		popup(list.getChildAt(1).findViewById(R.id.button_action), "share");
		assertEquals(Intent.ACTION_CHOOSER, shadowOf(latest).getNextStartedActivity().getAction());
		screen.pause().resume();

		swipeDown((SwipeRefreshLayout) root.findViewById(R.id.swipe_refresh));
		idleUntilShown(root, "1. Why We Yawn");
		assertTrue(ShadowToast.showedToast("updating: Lab Notes") && ShadowToast.showedToast("updating: Morning Ledger"));
		assertEquals(yawn, Storage.GetPlaylist(FEEDS + "lab-notes.xml").Medias.get(0).GetUri());
		// a second swipe reports a new media once
		SwipeRefreshLayout swipe = (SwipeRefreshLayout) root.findViewById(R.id.swipe_refresh);
		idleUntil(() -> !swipe.isRefreshing());
		lab = Storage.GetPlaylist(FEEDS + "lab-notes.xml");
		lab.RemoveMedia(0);
		lab.Save();
		List<MediaBase> found = new ArrayList<MediaBase>();
		((PlaylistMediasFragment) latest.getSupportFragmentManager().findFragmentById(R.id.fragment1))._playlist.addNewMediaFoundListeners(found::add);
		swipeDown(swipe);
		idleUntil(() -> !swipe.isRefreshing());
		assertEquals(1, found.size());

		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(yawn), new ShadowMediaPlayer.MediaInfo(60000, 0));
		list.getChildAt(0).findViewById(R.id.button_play).performClick();
		startService();
		idleUntil(() -> Player.IsPlaying() && yawn.equals(Player.GetCurrentMedia().GetUri()));

		shadowOf(latest).clickMenuItem(R.id.action_play);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idleUntil(() -> "(latest)".equals(Player.GetCurrentPlaylist().GetId()));
		assertTrue(latest.isFinishing());
	}

	static void enter(View view) {
		view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
		idleUntil(() -> true);
	}

	// Enter searches, scrolling asks from after the rows shown, keyword highlighted, a row's play, pause, play-later, popup, feed button; empty query; clear.
	@Test
	public void searchFindsOnEnterPlaysKeepsAddsToPlaylistsAndClears() throws Exception {
		Storage.CreatePlaylist("Mine", null);
		final SearchActivity search = fromDrawer(2, SearchActivity.class).get();
		EditText edit = (EditText) search.findViewById(R.id.edittext_search);
		enter(edit);
		assertEquals("enter a query to search...", ShadowToast.getTextOfLatestToast());
		edit.setText("The");
		enter(edit);
		final RecyclerView results = (RecyclerView) search.findViewById(R.id.recyclerView);
		idleUntil(() -> results.getAdapter().getItemCount() == 11 && results.getChildCount() > 0);
		results.scrollToPosition(10);
		idleUntil(() -> search.findViewById(R.id.progressbar).getVisibility() != View.VISIBLE);
		assertEquals(11, results.getAdapter().getItemCount());
		results.scrollToPosition(0);
		idleUntil(() -> true);
		View row = results.getChildAt(0);
		Spanned title = (Spanned) ((TextView) row.findViewById(R.id.title)).getText();
		assertEquals("Council Votes on the New Bridge", title.toString());
		assertEquals(17, title.getSpanStart(title.getSpans(0, title.length(), ForegroundColorSpan.class)[0]));

		String council = MEDIA + "morning-ledger-3.mp3";
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(council), new ShadowMediaPlayer.MediaInfo(60000, 0));
		row.findViewById(R.id.button_play).performClick();
		startService();
		idleUntil(() -> Player.IsPlaying() && council.equals(Player.GetCurrentMedia().GetUri()));
		row.findViewById(R.id.button_pause).performClick();
		idleUntil(() -> !Player.IsPlaying());
		row.findViewById(R.id.button_play_later).performClick();
		assertTrue(PlayLater.isInPlayLater(council));

		popup(row.findViewById(R.id.button_action), "share");
		assertEquals(Intent.ACTION_CHOOSER, shadowOf(search).getNextStartedActivity().getAction());
		popup(row.findViewById(R.id.button_action), "add to current playlist");
		assertTrue(Player.GetCurrentPlaylist().MediaExists(council));
		popup(row.findViewById(R.id.button_action), "add to existing playlist");
		AlertDialog playlists = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(playlists).clickOnItem(Arrays.asList(shadowOf(playlists).getItems()).indexOf("Mine"));
		idleUntil(() -> Storage.GetPlaylist("Mine").MediaExists(council));
		popup(row.findViewById(R.id.button_action), "add to new playlist");
		AlertDialog name = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(name).getView()).setText("Fresh");
		name.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idleUntil(() -> Storage.GetPlaylist("Fresh") != null && Storage.GetPlaylist("Fresh").MediaExists(council));

		row.findViewById(R.id.button_playlist).performClick();
		Intent feed = shadowOf(search).getNextStartedActivity();
		assertEquals(PlaylistInfoFullActivity.class.getName(), feed.getComponent().getClassName());
		assertEquals(FEEDS + "morning-ledger.xml", feed.getStringExtra("url"));

		// the keyboard's search action starts a new search; the list is empty while it runs, even when scrolled
		edit.setText("Bridge");
		edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		results.scrollBy(0, 2000);
		idleUntil(() -> results.getAdapter().getItemCount() == 1 && results.getChildCount() == 1);

		search.findViewById(R.id.button_clear).performClick();
		idleUntil(() -> results.getChildCount() == 0);
		assertEquals("", edit.getText().toString());
	}

	// the alarm set at start and at boot fires the receiver, which updates only on Wi-Fi as set; new medias top the feed, the newest is notified and its tap opens the latest screen showing it, latest downloads queued and deleted.
	@Test
	public void feedsAutoUpdateFromTheAlarmNotifiesAndKeepsLatestDownloads() throws Exception {
		final String feed = FEEDS + "lab-notes.xml", bread = MEDIA + "lab-notes-2.mp3", yawn = MEDIA + "lab-notes-3.mp3";
		Playlist lab = Utils.subscribePlaylist(feed);
		lab.RemoveMedia(0);
		lab.Save();
		Storage.SaveFile(new byte[1], Downloader.COMPLETE_FOLDER, bread);
		Application app = RuntimeEnvironment.getApplication();
		AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		final ShadowAlarmManager alarms = shadowOf(alarmManager);
		assertEquals(1, alarms.getScheduledAlarms().size());
		alarmManager.cancel(alarms.peekNextScheduledAlarm().operation);
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		idleUntil(() -> alarms.getScheduledAlarms().size() == 1);
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		assertEquals(10080L * 60 * 1000, alarm.getIntervalMs());

		final List<Playlist> updating = new ArrayList<Playlist>();
		FeedsUpdater.OnFeedUpdatingSubjectEvent.subscribe(updating::add);
		alarms.fireAlarm(alarm);
		idleUntil(() -> true);
		Thread.sleep(1000);
		assertEquals(0, updating.size());
		ActivityController<LatestFromFeedsActivity> before = fromDrawer(5, LatestFromFeedsActivity.class);
		idleUntilShown(before.get().findViewById(R.id.fragment1), "1. The Chemistry of Bread");
		before.pause(); // stores the latest list it shows
		idleUntil(() -> LatestPlaylist.GetLatestPlaylist() != null);

		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
		alarms.fireAlarm(alarms.peekNextScheduledAlarm());
		final ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
		idleUntil(() -> notifications.getNotification(FeedsUpdateNotification.NOTIFICATION_ID) != null);
		Notification notification = notifications.getNotification(FeedsUpdateNotification.NOTIFICATION_ID);
		assertEquals("Why We Yawn", shadowOf(notification).getContentTitle());
		assertEquals(yawn, Storage.GetPlaylist(feed).Medias.get(0).GetUri());
		assertTrue(Downloader.QueuedDownloads.containsValue(yawn));
		assertFalse(Downloader.Exists(bread));

		notification.contentIntent.send();
		MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
		Intent latest = shadowOf(main).getNextStartedActivity();
		assertEquals(LatestFromFeedsActivity.class.getName(), latest.getComponent().getClassName());
		idleUntilShown(Robolectric.buildActivity(LatestFromFeedsActivity.class, latest).setup().get().findViewById(R.id.fragment1), "1. Why We Yawn");
	}

	// the server's tags with their icons, two defaults subscribed on first run, subscribe, unsubscribe after the question.
	@Test
	public void tagsShowTheServersTagsAndSubscribeAndUnsubscribe() {
		ActivityController<TagsActivity> screen = fromDrawer(4, TagsActivity.class);
		TagsActivity tags = screen.get();
		final GridView grid = (GridView) tags.findViewById(R.id.gridView);
		idleUntilShown(grid, "music");
		assertEquals(R.drawable.ic_tech, drawable(cell(grid, "technology"), R.id.thumbnail));
		assertEquals(R.drawable.ic_rss, drawable(cell(grid, "technology"), R.id.button_subscribe));
		assertEquals(R.drawable.ic_rss, drawable(cell(grid, "news & politics"), R.id.button_subscribe));
		assertEquals(R.drawable.ic_add, drawable(cell(grid, "music"), R.id.button_subscribe));

		cell(grid, "music").findViewById(R.id.button_subscribe).performClick();
		idleUntil(() -> "tag subscribed".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(Storage.IsTagSubscribed("music"));
		idleUntil(() -> drawable(cell(grid, "music"), R.id.button_subscribe) == R.drawable.ic_rss);

		cell(grid, "music").findViewById(R.id.button_subscribe).performClick();
		AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("already subscribe to this tag, unsubscribe?", shadowOf(question).getMessage());
		question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idleUntil(() -> !Storage.IsTagSubscribed("music") && drawable(cell(grid, "music"), R.id.button_subscribe) == R.drawable.ic_add);

		tags.onBackPressed(); // the back key hands on the tags' result, as done does
		assertEquals(TagsActivity.TAGS_REQUEST_CODE, shadowOf(tags).getResultCode());
		screen.destroy();
	}
}
