/*
 * Runnable that removes the track-info progress dialog and shows the unable_to_get_track_info
 * message as a long toast, using the podcast as the context.
 */
package com.gartefen.Joyce;

import android.widget.Toast;

final class Podcast18907TrackInfoErrorRunnable implements Runnable
{
	final Podcast18907 podcast;

	Podcast18907TrackInfoErrorRunnable( Podcast18907 podcast )
	{
		this.podcast = podcast;
	}

	@Override
	public final void run()
	{
		// Remove the progress dialog
		podcast.removeDialog(Podcast18907.DIALOG_PROVIDE_TRACK_INFO);

		// Display error message
		Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
