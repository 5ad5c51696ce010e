package com.lanmerix;

import android.widget.ListAdapter;
import android.widget.ListView;

import com.lanmerix.activities.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The start command (mvn test -Dtest=StartApp): starts App and MainActivity in Robolectric with
 * the media server stand-in up, and prints what the main screen shows and the drawer's entries.
 */
public class StartApp extends Host {

	@Test
	public void start() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		idleUntil(() -> !texts(main.findViewById(R.id.fragment_playlist)).isEmpty());
		System.out.println("Main screen (" + main.getTitle() + ")");
		System.out.println("  current playlist: " + texts(main.findViewById(R.id.fragment_playlist)));
		System.out.println("  player bar: " + texts(main.findViewById(R.id.fragment_player)));
		ListAdapter drawer = ((ListView) main.findViewById(R.id.left_drawer)).getAdapter();
		System.out.println("Drawer:");
		for (int i = 0; i < drawer.getCount(); i++)
			System.out.println("  " + drawer.getItem(i));
	}
}
