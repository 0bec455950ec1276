/*
 * Routes stats-task results for one audio item: loaded stats go straight to the podcast's
 * showTrackInfo, while errors only store the html.
 */
package com.gartefen.Joyce;

final class Podcast21017TrackInfoListener implements ShoutcastStatsTask.Listener
{
	final Podcast21017 podcast;
	final AudioItem item;

	Podcast21017TrackInfoListener( Podcast21017 podcast, AudioItem item )
	{
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void onStatsLoaded( ShoutcastStats trackInfo )
	{
		// Show the track info
		podcast.showTrackInfo(item, trackInfo);
	}

	@Override
	public final void onError( String html, int responseCode )
	{
		switch (responseCode)
		{
			// Codes -1 and -3 keep the returned html on the podcast as lastBadHtml; any other code
			// is dropped with no user feedback.
			case -3:
			case -1:
				// Not fatal, save the bad html for inspection
				podcast.lastBadHtml = html;
				break;

			default:
				break;
		}
	}
}
