/*
 * Wraps one MediaPlayer per loaded source for AudioService. The service creates it, calls prepare
 * once and receives the callbacks; release throws it away rather than resetting it for reuse.
 * Until preparation ends, seeks wait in pendingSeek and position and duration read -1, so callers
 * may use it in any state.
 */
package com.gartefen.Joyce;

import android.media.MediaPlayer;

import java.io.IOException;

/**
 * One MediaPlayer for one source. It prepares asynchronously, keeps a seek asked for before
 * preparation and applies it once prepared, then hands over to the service's onPrepared.
 * Completion and errors go straight to the service.
 */
class AudioPlayer implements MediaPlayer.OnPreparedListener {
	enum Capability { SEEK_TO }

	private final MediaPlayer mediaPlayer = new MediaPlayer();
	private final AudioService service;
	/**
	 * Volatile because the service's getters may read position and duration from other threads.
	 */
	private volatile boolean prepared;
	private int pendingSeek;

	AudioPlayer(AudioService service) {
		this.service = service;
		mediaPlayer.setOnPreparedListener(this);
		mediaPlayer.setOnCompletionListener(service);
		mediaPlayer.setOnErrorListener(service);
	}

	/** Prepares a file path or a URL; startMs > 0 is seeked to once prepared. */
	void prepare(String pathOrUrl, int startMs) throws IOException {
		mediaPlayer.setDataSource(pathOrUrl);
		pendingSeek = startMs;
		mediaPlayer.prepareAsync();
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// Set before seeking and before the service hears of it, so getPosition and getDuration
		// are valid inside service.onPrepared.
		prepared = true;
		// A start of 0 or less, such as the -1 used when no position was saved, plays from the
		// beginning.
		if (pendingSeek > 0) {
			mp.seekTo(pendingSeek);
		}
		service.onPrepared(mp);
	}

	/** Seeking needs a prepared source of known length: a live stream cannot seek. */
	boolean supports(Capability capability) {
		return capability == Capability.SEEK_TO && prepared && mediaPlayer.getDuration() > 0;
	}

	/** Before preparation the position is kept and applied once prepared. */
	void seekTo(int ms) {
		if (prepared) {
			mediaPlayer.seekTo(ms);
		} else {
			pendingSeek = ms;
		}
	}

	void start() {
		mediaPlayer.start();
	}

	void pause() {
		mediaPlayer.pause();
	}

	/** Milliseconds, -1 before preparation. */
	int getPosition() {
		return prepared ? mediaPlayer.getCurrentPosition() : -1;
	}

	/** Milliseconds, -1 before preparation. */
	int getDuration() {
		return prepared ? mediaPlayer.getDuration() : -1;
	}

	void release() {
		// Cleared first so the getters return -1 instead of touching the released player.
		prepared = false;
		mediaPlayer.release();
	}
}
