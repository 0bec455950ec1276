/*
 * Gives the store-link settings as fixed answers and opens a store link, falling back from the
 * store app's URI to its web URL.
 */
package com.gartefen.Joyce;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Store links. This build links to Google Play only: no Amazon and no alternative store.
 */
public final class MarketLinks {
	public static boolean isAmazon() {
		return false;
	}

	/** The Amazon path of the sublink: none ("") in this build. */
	public static String getAmazonAppPath(String sublink) {
		return "";
	}

	public static boolean usesAlternativeStore() {
		return false;
	}

	/** The alternative store's URL of the sublink: none (null) in this build. */
	public static String getAlternativeStoreUrl(Context context, String sublink) {
		return null;
	}

	/** Opens the store app's URI, or the web URL when no app answers it. */
	public static void open(Context context, String appUri, String webUrl) {
		try {
			context.startActivity(view(appUri));
		} catch (ActivityNotFoundException e) {
			// If no app handles the web URL either, this ActivityNotFoundException reaches the
			// caller.
			context.startActivity(view(webUrl));
		}
	}

	private static Intent view(String uri) {
		// NEW_TASK lets a non-activity context, such as the application, start the view.
		return new Intent(Intent.ACTION_VIEW, Uri.parse(uri)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	}
}
