/*
 * Background writer for the file AudioCacheLoader reads. It serializes the map with
 * AudioCacheMap.writeTo into a temporary file beside the target and swaps it in by rename, so a
 * failed write leaves the previous file intact. It then reports the outcome in one broadcast.
 */
package com.gartefen.Joyce;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the AUDIO_CACHE map to the FILENAME file in the app's private files, through a temporary
 * file renamed on success, and broadcasts SAVED or ERROR, always with FILENAME.
 */
public class AudioCacheSaver extends IntentService {
	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		final String fileName = intent.getStringExtra("com.gartefen.Joyce.extra.FILENAME");
		final AudioCacheMap map = intent.getParcelableExtra("com.gartefen.Joyce.extra.AUDIO_CACHE");
		boolean saved = false;
		// A missing map or empty name skips all file work and ends in ERROR.
		if (map != null && fileName != null && fileName.length() > 0) {
			final String tempName = fileName + ".tmp";
			try {
				try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(openFileOutput(tempName, MODE_PRIVATE)))) {
					// The inner try closes, and so flushes, the buffered stream before the rename;
					// renaming earlier could install a cut-off file.
					map.writeTo(out);
				}
				// A write that threw never reaches the rename, so the old file stays in place.
				saved = getFileStreamPath(tempName).renameTo(getFileStreamPath(fileName));
			} catch (IOException e) {
				e.printStackTrace();
			}
			// Runs in every case: after a rename the temp name no longer exists and delete does
			// nothing; after a failure it removes the partial file.
			getFileStreamPath(tempName).delete();
		}
		final Intent result = new Intent(saved ? "com.gartefen.Joyce.AudioCacheSaver.broadcast.SAVED"
				: "com.gartefen.Joyce.AudioCacheSaver.broadcast.ERROR");
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra("com.gartefen.Joyce.extra.FILENAME", fileName);
		sendBroadcast(result);
	}
}
