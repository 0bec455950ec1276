/*
 * Immutable value holding one parse of a SHOUTcast status line. ShoutcastStatsTask.parse builds it
 * through the package-private constructor, and the task substitutes empty() when it has no result.
 */
package com.gartefen.Joyce;

/**
 * The status of a SHOUTcast server, as its /7.html page reports it. Only the one instance returned
 * by empty() stands for "no stats"; the song title is never null ("" for no song).
 */
public final class ShoutcastStats {
	/**
	 * All its counts are 0 and its title is "", so reading an empty result needs no null checks.
	 */
	private static final ShoutcastStats EMPTY = new ShoutcastStats(0, 0, 0, 0, 0, 0, "");

	private final int currentListeners;
	private final int status;
	private final int peakListeners;
	private final int maxListeners;
	private final int uniqueListeners;
	private final int bitrate;
	private final String songTitle;

	ShoutcastStats(int currentListeners, int status, int peakListeners, int maxListeners, int uniqueListeners,
			int bitrate, String songTitle) {
		this.currentListeners = currentListeners;
		this.status = status;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.uniqueListeners = uniqueListeners;
		this.bitrate = bitrate;
		// A null title becomes "", which keeps getSongTitle from ever returning null.
		this.songTitle = songTitle != null ? songTitle : "";
	}

	public static ShoutcastStats empty() {
		return EMPTY;
	}

	public int getCurrentListeners() {
		return currentListeners;
	}

	/** 0 when the server has no source (offline), 1 when it is on air. */
	public int getStatus() {
		return status;
	}

	public int getPeakListeners() {
		return peakListeners;
	}

	public int getMaxListeners() {
		return maxListeners;
	}

	public int getUniqueListeners() {
		return uniqueListeners;
	}

	/** In kbit/s. */
	public int getBitrate() {
		return bitrate;
	}

	public String getSongTitle() {
		return songTitle;
	}
}
