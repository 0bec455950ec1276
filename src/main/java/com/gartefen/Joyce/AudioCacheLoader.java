/*
 * Background loader for the file AudioCacheSaver writes: each request reads it with
 * AudioCacheMap.readFrom and answers with a single broadcast whose action tells success from
 * failure.
 */
package com.gartefen.Joyce;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the map from the FILENAME file in the app's private files and broadcasts LOADED with it
 * (an empty map when the file does not exist yet) or ERROR, always with FILENAME.
 */
public class AudioCacheLoader extends IntentService {
	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		final String fileName = intent.getStringExtra("com.gartefen.Joyce.extra.FILENAME");
		AudioCacheMap map = null;
		// try-with-resources closes the file whether reading succeeds or throws.
		try (DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(fileName)))) {
			map = AudioCacheMap.readFrom(in);
		} catch (FileNotFoundException e) {
			map = new AudioCacheMap();
		} catch (IOException | IllegalArgumentException e) {
			e.printStackTrace();
		}
		final Intent result = new Intent(map != null ? "com.gartefen.Joyce.AudioCacheLoader.broadcast.LOADED"
				: "com.gartefen.Joyce.AudioCacheLoader.broadcast.ERROR");
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra("com.gartefen.Joyce.extra.FILENAME", fileName);
		// On ERROR this extra is null.
		result.putExtra("com.gartefen.Joyce.extra.AUDIO_CACHE", map);
		sendBroadcast(result);
	}
}
