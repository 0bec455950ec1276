/*
 * Base for background metadata lookups: subclasses supply load, which reads one parameter, and a
 * shared helper turns a MediaMetadataRetriever's tags into an AudioItem.
 */
package com.gartefen.Joyce;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Common base of the track-info lookups: load runs off the main thread and any failure gives a null
 * result. After cancel(boolean) AsyncTask skips onPostExecute, so a cancelled task calls no listener.
 */
public abstract class MetadataTask<P, R> extends AsyncTask<P, Void, R> {
	@Override
	protected final R doInBackground(P... params) {
		try {
			// Only the first parameter is used; an execute with none throws here and so also gives
			// null.
			return load(params[0]);
		} catch (Exception e) {
			return null;
		}
	}

	abstract R load(P param) throws Exception;

	/**
	 * Reads the tags of the source the retriever was given into an item (the year goes to the date).
	 * Null when the source has no title tag, so the caller keeps its own item.
	 */
	static AudioItem readTags(MediaMetadataRetriever retriever, String uri, AudioItem.SourceType type) {
		String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
		// The item has no description and a duration of 0; artist, album and year stay null when
		// their tags are missing.
		return title == null ? null : new AudioItem(uri, title, "",
				retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
				retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
				retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR), 0, type);
	}
}
