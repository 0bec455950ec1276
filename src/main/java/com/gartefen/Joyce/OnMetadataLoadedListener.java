/*
 * Callback through which a metadata task hands over the item it read.
 */
package com.gartefen.Joyce;

/** Hears the result of an Asset- or RemoteMetadataTask; null when nothing could be read. */
public interface OnMetadataLoadedListener {
	void onMetadataLoaded(AudioItem loaded);
}
