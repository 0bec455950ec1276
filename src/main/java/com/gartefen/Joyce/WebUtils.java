/*
 * Static helpers for web links. A page URL goes to openInBrowser, and a URL that isIntentUrl
 * accepts goes to startIntentForUrl, which parses it into the Intent it describes.
 */
package com.gartefen.Joyce;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.net.URISyntaxException;

/**
 * Hands web links to other apps.
 */
public final class WebUtils {
	/** Opens the URL in a browser; ActivityNotFoundException reaches the caller when none answers. */
	public static void openInBrowser(Context context, String url) {
		context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}

	/** An intent: URL (intent://...#Intent;...;end) names an app's intent rather than a page. */
	public static boolean isIntentUrl(String url) {
		// A case-sensitive prefix check, so a URL starting "Intent:" is not matched.
		return url.startsWith("intent:");
	}

	/** Starts the app the intent: URL names; false when the URL does not parse or no app answers. */
	public static boolean startIntentForUrl(Activity activity, String url) {
		try {
			// URI_INTENT_SCHEME makes parseUri read the intent: form, including the action,
			// package and extras it encodes.
			activity.startActivity(Intent.parseUri(url, Intent.URI_INTENT_SCHEME));
			return true;
		} catch (URISyntaxException | ActivityNotFoundException e) {
			return false;
		}
	}
}
