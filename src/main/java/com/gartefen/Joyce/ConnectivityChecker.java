/*
 * Runs static checks before caching or playing: a network check that needs initialize to have
 * stored a context, and storage checks on the external storage state, where downloading needs it
 * writable and playback only readable.
 */
package com.gartefen.Joyce;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

/**
 * Network and storage checks for downloads and cached playback. initialize gives it the
 * application context it needs for the network check.
 */
public final class ConnectivityChecker {
	/**
	 * Volatile so a worker thread sees the context initialize stored; the application context
	 * outlives any one screen.
	 */
	private static volatile Context appContext;

	private ConnectivityChecker() {
	}

	public static void initialize(Context context) {
		appContext = context.getApplicationContext();
	}

	/** Whether a network is connected; true while not initialized, as nothing tells otherwise. */
	public static boolean isOnline() {
		final Context context = appContext;
		if (context == null) {
			return true;
		}
		final ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing service and no active network both count as offline.
		final NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/** Whether downloads into the cache may start now. */
	public static boolean isCachingEnabled() {
		return isOnline() && isExternalStorageAvailable();
	}

	/** Whether cached files can be read, so they can be played. */
	public static boolean isStreamingEnabled() {
		final String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
	}

	/** Whether external storage is mounted writable. */
	public static boolean isExternalStorageAvailable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
