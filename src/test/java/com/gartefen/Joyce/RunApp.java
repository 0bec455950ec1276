/*
 * Builds MainActivity with the podcast host running and drains the main looper once. It then
 * prints the window title in brackets and the text of every visible TextView, found by a
 * depth-first walk of the content view.
 */
package com.gartefen.Joyce;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import podcasthost.PodcastHost;

/**
 * Starts the app (README: mvn -B -q test -Dtest=RunApp): the launcher under Robolectric, with the
 * podcast host stand-in running, printing the screen: its title, then every text shown. Surefire
 * runs it only by name.
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {
	@Test
	public void run() {
		PodcastHost.start();
		try {
			Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
			// Work posted during setup must run before printing, or views filled in asynchronously
			// would still be empty.
			shadowOf(Looper.getMainLooper()).idle();
			System.out.println("[" + activity.getTitle() + "]");
			print(activity.findViewById(android.R.id.content));
		} finally {
			// Stopped in finally so the host does not stay up when building the activity throws.
			PodcastHost.stop();
		}
	}

	private static void print(View view) {
		// A hidden or gone view is skipped with its whole subtree. Buttons are TextViews, so their
		// labels print too, while empty texts print nothing.
		if (view.getVisibility() != View.VISIBLE) return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
		}
	}
}
