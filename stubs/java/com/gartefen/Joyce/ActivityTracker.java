// Stand-in for the app's ad and analytics layer (a service not rebuilt here): it tracks nothing
// and shows no ads. Only launch does real work: it starts the activity.
package com.gartefen.Joyce;

import android.app.Activity;
import android.widget.LinearLayout;

public final class ActivityTracker {
	/** contentLayout (may be null) is where the ad layer would put its banner, at position. */
	public static void onCreate(Activity activity, LinearLayout contentLayout, AdManager.AdPosition position) {
	}

	public static void onCreate(Activity activity, LinearLayout contentLayout) {
	}

	public static void onCreate(Activity activity) {
	}

	public static void onStart(Activity activity) {
	}

	public static void onRestart() {
	}

	public static void onResume(Activity activity) {
	}

	public static void onPause(Activity activity) {
	}

	public static void onStop(Activity activity) {
	}

	public static void onDestroy(Activity activity) {
	}

	public static void onBackPressed(Activity activity) {
	}

	/** The ad layer could show an interstitial first; here the activity starts at once. */
	public static void launch(Activity activity, ActivityLauncher launcher) {
		launcher.launch();
	}
}
