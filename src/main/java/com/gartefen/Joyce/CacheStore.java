/*
 * Declares the cache that downloads and episode screens share: entries per id with file path,
 * saved position, download flag and state, plus one listener told of state changes. Lookups of
 * unknown ids give defaults rather than null, so callers need no null checks.
 */
package com.gartefen.Joyce;

/**
 * The audio cache keyed by the remote URI of an item. Progress is the saved playback position in
 * milliseconds, -1 for none.
 */
public interface CacheStore {
	String getCacheDirectory();

	/** The entry for id, or CacheItem.empty() when there is none. */
	CacheItem getItem(String id);

	/**
	 * Tells an existing entry apart from the defaults an unknown id yields.
	 */
	boolean contains(String id);

	/** Whether a finished download is recorded for id; the file itself is not checked. */
	boolean isCached(String id);

	void setDownloaded(String id, boolean downloaded);

	int getProgress(String id);

	void setProgress(String id, int amount);

	/** NONE for an unknown id, never null. */
	CacheItem.CacheState getStatus(String id);

	/** Creates the entry for an unknown id and tells the status listener. */
	void setStatus(String id, CacheItem.CacheState status);

	void setProgressWithStatus(String id, int amount, CacheItem.CacheState status);

	void setFilePath(String id, String filePath);

	/** "" when no path is recorded. */
	String getFilePath(String id);

	String getTempPath(String id);

	/** A new absolute file path inside the cache directory for id. */
	String createFileName(String id);

	void setStatusListener(CacheStatusListener listener);

	boolean deleteCache(String id);
}
