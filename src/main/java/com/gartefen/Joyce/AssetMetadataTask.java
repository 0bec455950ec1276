/*
 * Background metadata read for a bundled asset: load feeds the descriptor to a
 * MediaMetadataRetriever and builds an AudioItem through readTags, and onPostExecute hands the
 * result to the listener.
 */
package com.gartefen.Joyce;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/** Reads the tags of an asset file; the descriptor is closed once read. */
public class AssetMetadataTask extends MetadataTask<AssetFileDescriptor, AudioItem> {
	private final OnMetadataLoadedListener listener;

	public AssetMetadataTask(OnMetadataLoadedListener listener) {
		this.listener = listener;
	}

	@Override
	AudioItem load(AssetFileDescriptor afd) throws Exception {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// An asset's descriptor can span the whole package file, so the offset and length
			// select just this asset's bytes.
			retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			return readTags(retriever, "", AudioItem.SourceType.ASSET);
		} finally {
			// Retriever and descriptor are released even when reading throws.
			retriever.release();
			afd.close();
		}
	}

	@Override
	protected void onPostExecute(AudioItem result) {
		listener.onMetadataLoaded(result);
	}
}
