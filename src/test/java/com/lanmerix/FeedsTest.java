package com.lanmerix;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import com.lanmerix.activities.AddFeedUrlActivity;
import com.lanmerix.activities.FeedMediasActivity;
import com.lanmerix.activities.FeedsActivity;
import com.lanmerix.activities.MainActivity;
import com.lanmerix.activities.PlaylistInfoFullActivity;
import com.lanmerix.activities.PlaylistsActivity;
import com.lanmerix.activities.SearchFeedsActivity;
import com.lanmerix.utils.Cache;
import com.lanmerix.utils.Storage;
import com.lanmerix.utils.Utils;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.IOException;
import java.io.InputStream;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URL;
import java.time.Instant;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Scanner;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import lib.player.Player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The feeds screens against the media server stand-in. */
public class FeedsTest extends Host {

	static final String FEEDS = "http://127.0.0.1:18080/feeds/", LAB = FEEDS + "lab-notes.xml";
	static final String MEDIA = "http://127.0.0.1:18080/media/circuit-hour-";

	static GridView grid(Activity activity, int rows) {
		idleUntil(() -> activity.findViewById(R.id.gridview) != null
				&& ((GridView) activity.findViewById(R.id.gridview)).getChildCount() == rows);
		return (GridView) activity.findViewById(R.id.gridview);
	}

	static int row(GridView grid, String name) {
		for (int i = 0; i < grid.getChildCount(); i++)
			if (texts(grid.getChildAt(i)).contains(name))
				return i;
		throw new AssertionError(name + " not in " + texts(grid));
	}

	static void toasted(String text) {
		idleUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	static void yes() {
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits until the app's background work on the thread pool has ended and its results are in. */
	static void settled() {
		idleUntil(() -> idle(AsyncTask.THREAD_POOL_EXECUTOR));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Counts one more subscriber of the url on the server and answers the count. */
	static int countSubscriber(String url) throws Exception {
		InputStream in = new URL("http://127.0.0.1:18080/api/media/incrementSubscriber?url=" + url).openStream();
		String answer = new Scanner(in).useDelimiter("\\A").next();
		in.close();
		return Integer.parseInt(answer.replaceAll(".*\"subscribers\":(\\d+).*", "$1"));
	}

	static List<String> playlistsGrid() {
		PlaylistsActivity playlists = fromDrawer(0, PlaylistsActivity.class).get();
		idleUntil(() -> ((GridView) playlists.findViewById(R.id.gridview)).getAdapter() != null);
		shadowOf(Looper.getMainLooper()).idle();
		return texts(playlists.findViewById(R.id.gridview));
	}

	static FeedMediasActivity feedMedias(String url) {
		Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		view.setComponent(view.resolveActivity(RuntimeEnvironment.getApplication().getPackageManager()));
		FeedMediasActivity medias = Robolectric.buildActivity(FeedMediasActivity.class, view).setup().get();
		idleUntil(() -> ((RecyclerView) medias.findViewById(R.id.recyclerView)).getChildCount() > 0);
		return medias;
	}

	@SuppressWarnings("unchecked")
	static <T extends View> T find(View view, Class<T> type) {
		if (type.isInstance(view))
			return (T) view;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			T found = find(((ViewGroup) view).getChildAt(i), type);
			if (found != null)
				return found;
		}
		return null;
	}

	/** Taps a row's action button in the feed medias list and picks an item of its popup menu. */
	static void popup(FeedMediasActivity medias, int row, String item) {
		((RecyclerView) medias.findViewById(R.id.recyclerView)).getChildAt(row).findViewById(R.id.button_action).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(medias.getWindowManager())).getViews();
		ListView menu = find(windows.get(windows.size() - 1), ListView.class);
		int i = 0;
		while (!texts(menu.getChildAt(i)).contains(item))
			i++;
		menu.performItemClick(menu.getChildAt(i), i, i);
		shadowOf(Looper.getMainLooper()).idle();
	}

	// categories from the server's tags, a category's feeds, the next page, search, add feed, feed tap.
	@Test
	public void feedsScreenBrowsesCategoriesSearchesAndOpensAFeed() {
		// the addresses the app connects to, as the network sees them
		List<String> asked = new CopyOnWriteArrayList<String>();
		AtomicInteger searches = new AtomicInteger(2); // the feed search's connections, once counted from 0
		CountDownLatch secondPage = new CountDownLatch(1); // holds back the search's next page
		ProxySelector direct = ProxySelector.getDefault();
		ProxySelector.setDefault(new ProxySelector() {
			public List<Proxy> select(URI uri) {
				asked.add(uri.toString());
				try {
					if (uri.getScheme().equals("socket") && searches.getAndIncrement() == 1)
						secondPage.await();
				} catch (InterruptedException e) {
				}
				return List.of(Proxy.NO_PROXY);
			}

			public void connectFailed(URI uri, SocketAddress address, IOException e) {
			}
		});
		ActivityController<FeedsActivity> controller = fromDrawer(1, FeedsActivity.class);
		FeedsActivity feeds = controller.get();
		ActionBar bar = feeds.getSupportActionBar();
		GridView grid = grid(feeds, 4);
		// the scroll to the end asked for the page after the four shown, which is empty
		idleUntil(() -> asked.stream().anyMatch(url -> url.contains("getFeedsSlim?tag=all&start=4&")));
		settled();
		assertEquals(4, grid.getAdapter().getCount());
		assertEquals(7, bar.getNavigationItemCount());

		// a category's shorter list, scrolled to its end, asks for its own next page
		bar.setSelectedNavigationItem(4);
		grid(feeds, 1);
		idleUntil(() -> asked.stream().anyMatch(url -> url.contains("&start=1&")));
		assertTrue(texts(feeds.getWindow().getDecorView()).containsAll(List.of("news & politics", "Morning Ledger")));
		// another list of the same count, scrolled to its end, asks for its own next page too
		bar.setSelectedNavigationItem(2);
		idleUntil(() -> texts(grid).contains("The Circuit Hour"));
		idleUntil(() -> asked.stream().anyMatch(url -> url.contains("tag=technology&start=1&")));
		bar.setSelectedNavigationItem(4);
		idleUntil(() -> texts(grid).contains("Morning Ledger"));
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		idleUntil(() -> shadowOf(feeds).peekNextStartedActivity() != null);
		PlaylistInfoFullActivity info = Robolectric.buildActivity(PlaylistInfoFullActivity.class,
				shadowOf(feeds).getNextStartedActivity()).setup().get();
		idleUntilShown(info.findViewById(R.id.root), "Voting Machines Explained");

		// search results that arrive while the screen is stopped are there when it comes back
		shadowOf(feeds).clickMenuItem(R.id.action_search);
		searches.set(0);
		Fragment browsing = feeds.getSupportFragmentManager().findFragmentById(R.id.fragment1);
		controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra("query", "science"));
		controller.pause().stop();
		idleUntil(() -> feeds.getSupportFragmentManager().findFragmentById(R.id.fragment1) != browsing);
		controller.restart().resume();
		idleUntil(() -> texts(feeds.findViewById(R.id.fragment1)).equals(List.of("Lab Notes")));
		// back to browsing (any other menu item) while the search's next page is on its way: "all" pages on
		idleUntil(() -> searches.get() == 2);
		asked.clear();
		feeds.onOptionsItemSelected(new RoboMenuItem(R.id.action_play));
		secondPage.countDown();
		grid(feeds, 4);
		idleUntil(() -> asked.stream().anyMatch(url -> url.contains("getFeedsSlim?tag=all&start=4&")));
		settled();
		ProxySelector.setDefault(direct);

		shadowOf(feeds).clickMenuItem(R.id.action_add_feed);
		assertEquals(AddFeedUrlActivity.class.getName(), shadowOf(feeds).getNextStartedActivity().getComponent().getClassName());
	}

	// subscribe and unsubscribe from the feed grid, the feed's info screen and the feed medias menu.
	@Test
	public void aFeedIsSubscribedAndUnsubscribedFromEachScreen() throws Exception {
		// on a device in another zone and language the stored feed keeps its medias' dates
		TimeZone zone = TimeZone.getDefault();
		Locale locale = Locale.getDefault();
		try {
			TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
			Locale.setDefault(Locale.FRANCE);
			Utils.subscribePlaylist(FEEDS + "circuit-hour.xml");
			assertEquals(Instant.parse("2014-10-17T10:30:07Z"), Storage.GetPlaylist(FEEDS + "circuit-hour.xml").Medias.get(0).date.toInstant());
		} finally {
			TimeZone.setDefault(zone);
			Locale.setDefault(locale);
		}
		Cache.Clear(); // a new start holds no playlists in memory
		FeedsActivity feeds = fromDrawer(1, FeedsActivity.class).get();
		GridView grid = grid(feeds, 4);
		ImageView circuit = (ImageView) grid.getChildAt(row(grid, "The Circuit Hour")).findViewById(R.id.button_action);
		assertEquals(R.drawable.ic_rss, shadowOf(circuit.getDrawable()).getCreatedFromResId());
		int before = countSubscriber(LAB);
		grid.getChildAt(row(grid, "Lab Notes")).findViewById(R.id.button_action).performClick();
		toasted("Feed is now subscribed in playlists");
		assertTrue(Storage.PlaylistExists(LAB));
		settled();
		assertTrue(countSubscriber(LAB) >= before + 2);
		assertTrue(playlistsGrid().contains("Lab Notes"));
		grid.getChildAt(row(grid, "Lab Notes")).findViewById(R.id.button_action).performClick();
		yes();
		assertFalse(Storage.PlaylistExists(LAB));
		assertFalse(playlistsGrid().contains("Lab Notes"));

		grid.performItemClick(grid.getChildAt(row(grid, "Lab Notes")), row(grid, "Lab Notes"), 0);
		idleUntil(() -> shadowOf(feeds).peekNextStartedActivity() != null);
		PlaylistInfoFullActivity info = Robolectric.buildActivity(PlaylistInfoFullActivity.class,
				shadowOf(feeds).getNextStartedActivity()).setup().get();
		idleUntilShown(info.findViewById(R.id.root), "subscribe");
		info.findViewById(R.id.button_subscribe).performClick();
		idleUntilShown(info.findViewById(R.id.root), "unsubscribe");
		assertTrue(Storage.PlaylistExists(LAB));
		info.findViewById(R.id.button_subscribe).performClick();
		yes();
		assertTrue(texts(info.findViewById(R.id.root)).contains("subscribe"));
		assertFalse(Storage.PlaylistExists(LAB));

		FeedMediasActivity medias = feedMedias(LAB);
		shadowOf(medias).clickMenuItem(R.id.action_subscribe);
		assertTrue(Storage.PlaylistExists(LAB));
		assertTrue(playlistsGrid().contains("Lab Notes"));
		shadowOf(medias).clickMenuItem(R.id.action_subscribe);
		yes();
		assertFalse(Storage.PlaylistExists(LAB));
	}

	// add a feed by url: the messages, GO lists its medias, subscribe saves it and makes it current.
	@Test
	public void aFeedIsAddedByUrl() throws Exception {
		String empty = feedHost("<rss version=\"2.0\"><channel><title>Empty</title></channel></rss>");
		AddFeedUrlActivity add = Robolectric.buildActivity(AddFeedUrlActivity.class).setup().get();
		shadowOf(add).clickMenuItem(R.id.action_subscribe);
		assertEquals("Enter a feed url then tap GO", ShadowToast.getTextOfLatestToast());
		EditText url = (EditText) add.findViewById(R.id.text_url);
		url.setText("127.0.0.1:18080/feeds/none.xml");
		add.findViewById(R.id.button_go).performClick();
		toasted("Server Error");
		url.setText(empty + "/empty.xml");
		add.findViewById(R.id.button_go).performClick();
		toasted("No media found for this url");

		url.setText("127.0.0.1:18080/feeds/lab-notes.xml");
		add.findViewById(R.id.button_go).performClick();
		idleUntilShown(add.findViewById(R.id.listView), "Why We Yawn");
		shadowOf(add).clickMenuItem(R.id.action_subscribe);
		assertTrue(Storage.PlaylistExists(LAB));
		assertEquals(LAB, Player.GetCurrentPlaylist().GetId());
		assertEquals("Lab Notes", Storage.GetCurrentPlaylist().title);
		assertTrue(add.isFinishing());
	}

	// a feed url's medias: the list, share, add to the current, an existing or a new playlist, play.
	@Test
	public void feedMediasAreSharedAddedToPlaylistsAndPlayed() throws Exception {
		Robolectric.buildActivity(MainActivity.class).setup();
		idleUntil(() -> Player.GetCurrentPlaylist() != null);
		Storage.CreatePlaylist("mine", null);
		FeedMediasActivity medias = feedMedias(FEEDS + "circuit-hour.xml");
		assertTrue(texts(medias.findViewById(R.id.recyclerView)).containsAll(List.of("Inside a Pocket Radio", "The Humble Switch")));

		popup(medias, 0, "share");
		assertEquals(Intent.ACTION_CHOOSER, shadowOf(medias).getNextStartedActivity().getAction());
		popup(medias, 0, "add to current playlist");
		assertTrue(Player.GetCurrentPlaylist().MediaExists(MEDIA + "3.mp4"));
		popup(medias, 1, "add to existing playlist");
		idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		// the playlist is saved in the background
		idleUntil(() -> Storage.GetPlaylist("mine").MediaExists(MEDIA + "2.mp3"));
		popup(medias, 2, "add to new playlist");
		yes();
		assertEquals("No playlist entered.", ShadowToast.getTextOfLatestToast());
		popup(medias, 2, "add to new playlist");
		find(ShadowAlertDialog.getLatestDialog().getWindow().getDecorView(), EditText.class).setText("gadgets");
		System.gc(); // the playlists cache is held weakly, so a device may have reclaimed it by now
		yes();
		assertEquals("Added: The Humble Switch to new playlist.", ShadowToast.getTextOfLatestToast());
		assertTrue(Storage.GetPlaylist("gadgets").MediaExists(MEDIA + "1.mp3"));
		popup(medias, 1, "add to existing playlist"); // offers the playlist made since
		idleUntil(() -> Arrays.asList(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()).contains("gadgets"));

		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		shadowOf(medias).clickMenuItem(R.id.action_play);
		idleUntil(() -> Player.IsPlaying());
		assertEquals("The Circuit Hour", Player.GetCurrentPlaylist().title);
		assertEquals("Inside a Pocket Radio", Player.GetCurrentMedia().title);
	}

	// feed search by the button or a search intent, the next page after those shown; the empty criteria message.
	@Test
	public void feedSearchListsMatchingFeeds() {
		ActivityController<SearchFeedsActivity> controller = fromDrawer(3, SearchFeedsActivity.class);
		SearchFeedsActivity search = controller.get();
		search.findViewById(R.id.button_search).performClick();
		assertEquals("Please enter a search criteria", ShadowToast.getTextOfLatestToast());
		((EditText) search.findViewById(R.id.text_search)).setText("gadgets");
		search.findViewById(R.id.button_search).performClick();
		idleUntil(() -> texts(search.findViewById(R.id.fragment1)).equals(List.of("The Circuit Hour")));
		settled();
		assertEquals(List.of("The Circuit Hour"), texts(search.findViewById(R.id.fragment1)));

		controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra("query", "science"));
		idleUntil(() -> texts(search.findViewById(R.id.fragment1)).equals(List.of("Lab Notes")));
	}
}
