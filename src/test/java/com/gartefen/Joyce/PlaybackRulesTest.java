/*
 * Drives AudioService by calling onStartCommand with its own action intents over a shared
 * three-track playlist, then reads the service and that playlist back. setUp hands the playlist to
 * the service and saves it before each test. send idles AppHost after every intent so queued
 * player work has run before the asserts. The rules checked are the ends of the list, seeking
 * while idle or preparing, the playlist mirroring index and state, and resuming after audio focus
 * returns.
 */
package com.gartefen.Joyce;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules playback rests on, driven through AudioService's own intents. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackRulesTest {
	private AudioService audio;
	private Playlist playlist;

	@Before
	public void setUp() {
		AppHost.start();
		audio = AppHost.audio;
		playlist = tracks("Podcast21017/rules");
		audio.setPlaylist(playlist);
		audio.savePlaylist();
		AppHost.idle();
	}

	private static Playlist tracks(String id) {
		String base = "http://localhost:8765/audio/podcast21017-";
		return new Playlist.PlaylistExpander(id, "Rules").setTracks(new String[] { base + "1.mp3", base + "2.mp3", base + "3.mp3" },
				new String[] { "One", "Two", "Three" }, new String[3], new String[] { "REMOTE_FILE", "REMOTE_FILE", "REMOTE_FILE" }).build();
	}

	/**
	 * The TRACK_INDEX extra is always set; callers pass -1 where the action needs no track.
	 */
	private void send(String action, int index) {
		audio.onStartCommand(new Intent("com.gartefen.Joyce.audio.action." + action)
				.putExtra("com.gartefen.Joyce.extra.TRACK_INDEX", index), 0, 1);
		AppHost.idle();
	}

	@Test
	public void nextAndPreviousStopAtTheEndsOfTheListUnlessAllTracksWraps() {
		send("PLAY", 2);
		// At the last track with repeat off, SKIP leaves the index at 2.
		send("SKIP", -1);
		assertEquals(2, audio.getTrackIndex());
		send("PLAY", 0);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
		// 800 ms into the first track, REWIND with repeat off only returns to position 0 of that
		// same track.
		send("REWIND", -1);
		assertEquals(0, audio.getTrackIndex());
		assertEquals(0, audio.getPosition());
		audio.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		// With ALL_TRACKS the list wraps both ways: REWIND from position 0 of track 0 reaches
		// "Three", and SKIP from there reaches "One", still playing.
		send("REWIND", -1);
		assertEquals("Three", audio.getCurrentItem().getTitle());
		send("SKIP", -1);
		assertEquals("One", audio.getCurrentItem().getTitle());
		assertTrue(audio.isPlaying());
	}

	@Test
	public void seekToAndGetPositionAreSafeWhenIdleAndASeekWhilePreparingIsKept() {
		audio.seekTo(500);
		assertEquals(-1, audio.getPosition());
		assertTrue(audio.isStopped());
		assertTrue(shadowOf(AppHost.app()).getBroadcastIntents().isEmpty());
		// PLAY is sent without idling so the service is caught in Preparing; a seek made then
		// reads -1 until idling finishes preparation, after which 1200 applies.
		audio.onStartCommand(new Intent("com.gartefen.Joyce.audio.action.PLAY"), 0, 1);
		assertEquals(AudioService.PlayState.Preparing, audio.getPlayState());
		audio.seekTo(1200);
		assertEquals(-1, audio.getPosition());
		AppHost.idle();
		assertEquals(1200, audio.getPosition());
		send("STOP", -1);
		assertEquals(-1, audio.getPosition());
	}

	@Test
	public void theSharedPlaylistKeepsTheServicesIndexAndState() {
		send("PLAY", 1);
		assertEquals(1, playlist.getCurrentIndex());
		assertEquals(AudioService.PlayState.Playing, playlist.getPlayState());
		send("PAUSE", -1);
		assertEquals(AudioService.PlayState.Paused, playlist.getPlayState());
		Playlist other = tracks("Podcast18907/rules");
		// Swapping playlists carries the current Paused state onto the new one, and STOP is then
		// written to that one.
		audio.setPlaylist(other);
		audio.savePlaylist();
		assertEquals(AudioService.PlayState.Paused, other.getPlayState());
		send("STOP", -1);
		assertEquals(AudioService.PlayState.Stopped, other.getPlayState());
	}

	@Test
	public void focusLossPausesAndRegainedFocusResumesOnlyWhatTheUserAskedToPlay() {
		send("PLAY", 0);
		audio.audioFocus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
		assertTrue(audio.isPaused());
		audio.audioFocus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		assertTrue(audio.isPlaying());
		// A user PAUSE clears resuming on gain, so a later AUDIOFOCUS_GAIN leaves playback paused.
		send("PAUSE", -1);
		audio.audioFocus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		assertTrue(audio.isPaused());
	}
}
