// Stand-in for the app's ad and analytics layer (a service not rebuilt here): records nothing.
package com.gartefen.Joyce;

import android.app.Activity;

public final class AppTracker {
	public static void onActivityCreated(Activity activity) {
	}
}
