/*
 * Drives MainActivity under Robolectric with AppHost started first. It must list four sections and
 * start Podcast21017 for the first row. The middle rows must start activities that build and set
 * up, and the last row must send an intent with a market: URI.
 */
package com.gartefen.Joyce;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	@Before
	public void setUp() {
		AppHost.start();
	}

	@Test
	public void listsTheSectionsAndOpensTheOneTapped() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView list = main.getListView();
		assertEquals(4, list.getAdapter().getCount());
		assertEquals("Podcast 21017", list.getAdapter().getItem(0));

		shadowOf(list).performItemClick(0);
		Intent opened = shadowOf(main).getNextStartedActivity();
		assertEquals(Podcast21017.class.getName(), opened.getComponent().getClassName());
		Podcast21017 podcast = Robolectric.buildActivity(Podcast21017.class, opened).setup().get();
		// AppHost.run is called before counting so the podcast screen's queued work has run and
		// its three episodes are in the adapter.
		AppHost.run();
		assertEquals(3, podcast.getListAdapter().getCount());

		for (int i = 1; i < 3; i++) {
			shadowOf(list).performItemClick(i);
			opened = shadowOf(main).getNextStartedActivity();
			// The started activity is resolved from the intent's class name, so rows 1 and 2 are
			// built without the test naming their types.
			Class<? extends Activity> type = Class.forName(opened.getComponent().getClassName()).asSubclass(Activity.class);
			Robolectric.buildActivity(type, opened).setup();
		}
		shadowOf(list).performItemClick(3);
		assertTrue(shadowOf(main).getNextStartedActivity().getData().toString().startsWith("market://"));
	}
}
