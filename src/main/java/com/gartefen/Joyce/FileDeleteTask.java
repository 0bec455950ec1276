/*
 * Deletes files on a background thread and reports the combined outcome to an optional listener on
 * the main thread.
 */
package com.gartefen.Joyce;

import android.os.AsyncTask;

import java.io.File;

/** Deletes the given files in the background; the result is true when every file is gone. */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
	private final OnTaskCompleted listener;

	public FileDeleteTask(OnTaskCompleted listener) {
		this.listener = listener;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		boolean result = true;
		for (String path : paths) {
			final File file = new File(path);
			// A file already missing counts as deleted, and &= keeps trying the rest after a
			// failure.
			result &= file.delete() || !file.exists();
		}
		return result;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		if (listener != null) {
			listener.onResult(result);
		}
	}
}
