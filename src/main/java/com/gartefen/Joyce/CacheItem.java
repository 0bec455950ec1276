/*
 * Holds one cache entry's fields, which the package's store code sets directly, and the states
 * whose labels the screens show; a shared EMPTY instance answers for unknown URIs so callers never
 * see null.
 */
package com.gartefen.Joyce;

import android.content.Context;

/**
 * One entry of the audio cache: where the downloaded copy of a URI lives, whether the download
 * finished, the saved playback position in milliseconds (-1 for none) and the current state.
 */
public class CacheItem {
	private static final CacheItem EMPTY = new CacheItem();

	String filePath = "";
	int progress = -1;
	/**
	 * A new entry starts with no file, no saved position and the NONE state.
	 */
	CacheState state = CacheState.NONE;
	boolean downloaded;

	/** Shared placeholder for an unknown URI. Read it only, never change it. */
	public static CacheItem empty() {
		return EMPTY;
	}

	public boolean isDownloaded() {
		return downloaded;
	}

	public CacheState getCacheState() {
		return state;
	}

	public enum CacheState {
		NONE(0), READY(R.string.cache_state_ready), QUEUED(R.string.cache_state_queued),
		DOWNLOADING(R.string.cache_state_downloading), DOWNLOADED(R.string.cache_state_downloaded),
		STREAMING(R.string.cache_state_streaming), PLAYING(R.string.cache_state_playing),
		PAUSED(R.string.cache_state_paused), STOPPED(R.string.cache_state_stopped),
		CANCELLED(R.string.cache_state_cancelled), ERROR(R.string.cache_state_error);

		private final int labelId;

		CacheState(int labelId) {
			this.labelId = labelId;
		}

		/** The status text the episode screens show; empty for NONE. */
		public String getLabel(Context context) {
			// 0 marks NONE's missing label, since Android resource ids are never 0.
			return labelId == 0 ? "" : context.getString(labelId);
		}
	}
}
