/*
 * Runnable that opens the track-info dialog for an item from its own title and description alone,
 * with artist, album, year and stats text set to empty strings.
 */
package com.gartefen.Joyce;

final class Podcast18907TrackInfoRefreshRunnable implements Runnable
{
	final Podcast18907 podcast;
	final AudioItem item;

	Podcast18907TrackInfoRefreshRunnable( Podcast18907 podcast, AudioItem item )
	{
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void run()
	{
		// Remove the progress dialog
		podcast.removeDialog(Podcast18907.DIALOG_PROVIDE_TRACK_INFO);

		// Both the task and the stored item are cleared before the dialog is shown.
		podcast.trackInfoTask = null;

		podcast.trackInfoItem = null;

		podcast.trackInfoTitle = item.getTitle();

		podcast.trackInfoArtist = "";
		podcast.trackInfoAlbum = "";
		podcast.trackInfoYear = "";
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.getDescription();

		// The dialog starts scrolled to the top.
		podcast.trackInfoScrollY = 0;

		podcast.showingTrackInfo = true;

		podcast.showDialog(Podcast18907.DIALOG_TRACK_INFO);
	}
}
