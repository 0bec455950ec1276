/*
 * A soundboard variant of AudioService that answers its own action strings and restarts a sound
 * that is already playing when play is pressed again. onStartCommand maps each incoming action to
 * a playback method of the base class. The progress, completion, pause, resume, title and queue
 * callbacks are overridden to do nothing. Audio focus is requested only when not already held.
 * Once the player is prepared, it is marked playing and the notification shows the track title.
 */
package com.gartefen.Joyce;

import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

public class SoundboardService extends AudioService {

	@Override
	final int getServiceTypeOne() {
		return 1;
	}

	@Override
	final int getServiceTypeTwo() {
		return 2;
	}

	@Override
	public final String getPlayAction() {
		return "com.gartefen.Joyce.soundboard.action.PLAY";
	}
    
	@Override
	public final String getPauseAction() {
		return "com.gartefen.Joyce.soundboard.action.PAUSE";
	}
    
	@Override
	public final String getStopAction() {
		return "com.gartefen.Joyce.soundboard.action.STOP";
	}
    
	@Override
	public final String getSkipAction() {
		return "com.gartefen.Joyce.soundboard.action.SKIP";
	}
	
	@Override
	public final String getRewindAction() {
		return "com.gartefen.Joyce.soundboard.action.REWIND";
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			// handle the appropriate action for each intent that comes in
			final String action = intent.getAction();
			// The URL, PAUSE_IF_PLAYING and PLAY_IF_PAUSED actions are matched here only as
			// literals and have no getter. Unknown actions are ignored.
			if ("com.gartefen.Joyce.soundboard.action.PLAY".equals(action)) {
				handlePlay(intent);
			} else if ("com.gartefen.Joyce.soundboard.action.PAUSE".equals(action)) {
				pause(true);
			} else if ("com.gartefen.Joyce.soundboard.action.SKIP".equals(action)) {
				skip();
			} else if ("com.gartefen.Joyce.soundboard.action.STOP".equals(action)) {
				stop();
			} else if ("com.gartefen.Joyce.soundboard.action.REWIND".equals(action)) {
				rewind();
			} else if ("com.gartefen.Joyce.soundboard.action.URL".equals(action)) {
				handleUrl(intent);
			} else if ("com.gartefen.Joyce.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
				pauseIfPlaying();
			} else if ("com.gartefen.Joyce.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
				playIfPaused(intent);
			}
		}
		// START_NOT_STICKY means the system does not recreate this service after killing it unless
		// new start intents are waiting.
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<SoundboardService>(this);
	}

	@Override
	protected final void onProgressChanged(String trackId, long progress) {}

	@Override
	protected final void onPlaybackCompleted() {}

	@Override
	protected final void onPlaybackPaused() {}

	@Override
	protected final void onPlaybackResumed() {}

	@Override
	protected final void onTitleChanged(String title) {}

	@Override
	protected final void onQueueChanged() {}

	@Override
	final void handlePlay(Intent intent) {
		// Pressing play on a sound that is already playing rewinds it to the start before the
		// normal play handling, but only if the player can seek.
		if (playState == PlayState.Playing &&
			player != null &&
			player.supports(AudioPlayer.Capability.SEEK_TO)) {
			player.seekTo(0);
		}
		super.handlePlay(intent);
	}
	   
    @Override
	final void updateFocus() {
		// Focus is asked for only when not held. If the request is refused, focusState stays
		// unchanged, so the next call asks again.
		if (focusState != FocusState.Focused &&
			audioFocus != null) {
			if (audioFocus.requestFocus(AudioManager.STREAM_MUSIC)) {
				this.focusState = FocusState.Focused;
			}
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// The state is set to Playing before the notification and listeners are told, so they see
		// playback as started.
		setPlayState(PlayState.Playing);
		updateNotification(getTrackTitle() + " (" +
				getString(R.string.audio_notification_playing) + ")");
		notifyPlaybackStarted();
	}
}
