/*
 * Lists the two play choices for uncached remote files as an enum.
 */
package com.gartefen.Joyce;

/**
 * How an episode screen plays a remote file that is not cached: STREAM it, or DOWNLOAD it and play
 * when done. The names are the DEFAULT_PLAY_MODE preference values.
 */
public enum PlayMode {
	STREAM, DOWNLOAD
}
