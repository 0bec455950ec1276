/*
 * Podcast18907 parses these names with valueOf and acts on EXPANDED, SAVED and ERROR_EXPANDING.
 */
package com.gartefen.Joyce;

/** Status of a playlist manager's last job, stored by name in its shared preferences. */
public enum PlaylistStatus {
	UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
	EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
