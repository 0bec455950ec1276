/*
 * Callback through which a ShoutcastStatsTask hands over the stats it read.
 */
package com.gartefen.Joyce;

/** Hears the result of a ShoutcastStatsTask; ShoutcastStats.empty() stands for "no stats". */
public interface OnShoutcastStatsLoadedListener {
	void onStatsLoaded(ShoutcastStats result);
}
