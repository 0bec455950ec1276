/*
 * Loads an item's tags in the background through MetadataTask's load. It then hands the resulting
 * AudioItem to the listener on completion.
 */
package com.gartefen.Joyce;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Reads the tags of an audio file at an http(s) URL. */
public class RemoteMetadataTask extends MetadataTask<String, AudioItem> {
	private final OnMetadataLoadedListener listener;

	public RemoteMetadataTask(OnMetadataLoadedListener listener) {
		this.listener = listener;
	}

	@Override
	AudioItem load(String url) throws Exception {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// The header map is empty. release in finally frees the retriever even when
			// setDataSource or reading the tags throws.
			retriever.setDataSource(url, new HashMap<String, String>());
			return readTags(retriever, url, AudioItem.SourceType.REMOTE_FILE);
		} finally {
			retriever.release();
		}
	}

	@Override
	protected void onPostExecute(AudioItem result) {
		listener.onMetadataLoaded(result);
	}
}
