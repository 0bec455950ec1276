// Stand-in for the app's ad and analytics layer (a service not rebuilt here): of its start-up it
// keeps only what the app's own code needs, the connectivity checks.
package com.gartefen.Joyce;

import android.app.Activity;

public final class ActivityInitializer {
	public static void initialize(Activity activity) {
		ConnectivityChecker.initialize(activity);
	}
}
