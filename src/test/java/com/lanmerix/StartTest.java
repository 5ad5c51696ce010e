package com.lanmerix;

import android.widget.TextView;

import com.lanmerix.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void start() {
		final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		Host.idleUntil(() -> "(smart-list)".equals(((TextView) activity.findViewById(R.id.text_name)).getText().toString()));
		System.out.println(Host.texts(activity.getWindow().getDecorView()));
	}
}
