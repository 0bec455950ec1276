/*
 * Callback through which a CacheStore reports an entry's id and new state.
 */
package com.gartefen.Joyce;

/** Told about every status change of a cache entry. */
public interface CacheStatusListener {
	void onStatusChanged(String id, CacheItem.CacheState status);
}
