/*
 * Callback interface that reports a background task's success flag.
 */
package com.gartefen.Joyce;

/** Result callback of a background task, called on the main thread. */
public interface OnTaskCompleted {
	void onResult(boolean result);
}
