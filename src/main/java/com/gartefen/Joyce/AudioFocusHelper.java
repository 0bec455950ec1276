/*
 * Bridges AudioManager focus to AudioService: the service asks for focus through requestFocus
 * before playing, and changes come back through onAudioFocusChange as a single gained-or-lost
 * flag.
 */
package com.gartefen.Joyce;

import android.content.Context;
import android.media.AudioManager;

/** Requests and gives up audio focus for the service and tells it when focus is lost or regained. */
class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {
	private final AudioService service;
	private final AudioManager audioManager;

	AudioFocusHelper(AudioService service) {
		this.service = service;
		audioManager = (AudioManager) service.getSystemService(Context.AUDIO_SERVICE);
	}

	/** True when focus is granted. */
	boolean requestFocus(int streamType) {
		return audioManager.requestAudioFocus(this, streamType, AudioManager.AUDIOFOCUS_GAIN)
				== AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
	}

	void abandonFocus() {
		// The same listener object passed to requestAudioFocus identifies which request is given
		// up.
		audioManager.abandonAudioFocus(this);
	}

	@Override
	public void onAudioFocusChange(int focusChange) {
		// Every change except AUDIOFOCUS_GAIN, transient and can-duck losses included, counts as
		// lost and pauses playback.
		service.onFocusChanged(focusChange == AudioManager.AUDIOFOCUS_GAIN);
	}
}
