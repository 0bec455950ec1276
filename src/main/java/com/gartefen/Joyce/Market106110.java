package com.gartefen.Joyce;

import android.content.Context;
import android.widget.Toast;

/**
 * Opens the store page named by the Market106110_sublink resource: Amazon first, then an
 * alternative store, otherwise Google Play.
 */
public class Market106110
{
	public void runIntent( Context context )
	{
		String 	stringExtraData;
		// Used for the Google Play web fallback. A sublink starting with details? or developer?
		// goes under store/apps/, so details?id=x becomes store/apps/details?id=x; any other
		// sublink goes straight under store/.
		String 	googlePlayStoreUrl;

		// Set value for market URL link from string resources
		stringExtraData = context.getApplicationContext().getResources().getString(R.string.Market106110_sublink);

		// Try to open Amazon App Store if possible
		if (MarketLinks.isAmazon())
		{
			// Find the subvalue of the link
			String subvalue = MarketLinks.getAmazonAppPath(stringExtraData);

			// An empty path means there is no Amazon link, so only a toast is shown.
			if (subvalue.length() > 0) {
				// Open the url for Amazon App Store for the current app
				MarketLinks.open(context, "amzn://apps/" + subvalue,
						"http://www.amazon.com/gp/mas/dl/" + subvalue);
			} else {
				// Show an error
				Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
			}
		}

		// Try the alternative store if this build uses one
		else if (MarketLinks.usesAlternativeStore())
		{
			// Resolve the link for the alternative store
			String theURL = MarketLinks.getAlternativeStoreUrl(context, stringExtraData);

			// A null or empty URL opens nothing and shows no message.
			if (theURL != null && !theURL.equals(""))
				MarketLinks.open(context, theURL, theURL);
		}

		// Use Google Play Store by default
		else
		{
			// Set the url of the Google Play Store
			if (!stringExtraData.startsWith("details?") && !stringExtraData.startsWith("developer?"))
				googlePlayStoreUrl = "http://play.google.com/store/" + stringExtraData;
			else
				googlePlayStoreUrl = "http://play.google.com/store/apps/" + stringExtraData;

			// Open the link
			MarketLinks.open(context, "market://" + stringExtraData, googlePlayStoreUrl);
		}
	}
}
