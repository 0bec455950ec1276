/*
 * Fills the podcast's track-info fields from one audio item and its loaded metadata, then swaps
 * the progress dialog for the track-info dialog. Title and description always come from the item;
 * artist, album and year come from the metadata and become empty strings when it is null.
 */
package com.gartefen.Joyce;

final class Podcast18907TrackInfoCallback implements OnMetadataLoadedListener
{
	final Podcast18907 podcast;
	final AudioItem item;

	Podcast18907TrackInfoCallback( Podcast18907 podcast, AudioItem item )
	{
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void onMetadataLoaded(AudioItem trackMetadata)
	{
		// Remove the progress dialog
		podcast.removeDialog(Podcast18907.DIALOG_PROVIDE_TRACK_INFO);

		// Clears the task reference now that its result has arrived.
		podcast.trackInfoTask = null;

		podcast.trackInfoTitle = item.getTitle();

		if (trackMetadata != null) {
			podcast.trackInfoArtist = trackMetadata.getArtist();
			podcast.trackInfoAlbum = trackMetadata.getAlbum();
			podcast.trackInfoYear = trackMetadata.getDate();
		} else {
			podcast.trackInfoArtist = "";
			podcast.trackInfoAlbum = "";
			podcast.trackInfoYear = "";
		}
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.getDescription();

		// Each newly shown dialog starts scrolled to the top.
		podcast.trackInfoScrollY = 0;

		podcast.showingTrackInfo = true;

		podcast.trackInfoItem = null;

		podcast.showDialog(Podcast18907.DIALOG_TRACK_INFO);
	}
}
