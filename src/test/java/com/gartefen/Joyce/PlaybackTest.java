/*
 * Exercises AudioService through the Podcast21017 and Podcast18907 list screens, an episode screen
 * and SoundboardService, under Robolectric's shadow media player. Actions go in as context-menu
 * items, control buttons, options menu items and service intents. Each helper runs AppHost after
 * acting so queued work settles, and play advances the main looper clock so audio progresses.
 * Results are read back from the service, the broadcasts recorded by the shadow application, the
 * last foreground notification and freshly built list rows.
 */
package com.gartefen.Joyce;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ListActivity;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Playback jobs through the podcast list, the episode screen and the service's intents. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
	/** Podcast21017's context menu groups. */
	private static final int STREAM = 14, PLAY = 15, PAUSE = 16, STOP = 17, REWIND = 18;
	/**
	 * The open list screen; the tests that loop over both podcasts replace it so the helpers act
	 * on the newest one.
	 */
	private ListActivity list;
	private AudioService audio;

	@Before
	public void setUp() {
		AppHost.start();
		audio = AppHost.audio;
		list = Robolectric.buildActivity(Podcast21017.class).setup().get();
		AppHost.run();
	}

	private void context(int group, int row) {
		// The row goes in as the menu item's id and the action as its group id, one of STREAM to
		// REWIND.
		RoboMenuItem item = new RoboMenuItem(row);
		item.setGroupId(group);
		list.onContextItemSelected(item);
		AppHost.run();
	}

	/** Taps the list screen's own control button. */
	private void click(int id) {
		list.findViewById(id).performClick();
		AppHost.run();
	}

	/**
	 * Advancing the main looper's clock is what moves the shadow player's position, so play(1000)
	 * stands for about a second of listening.
	 */
	private static void play(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/**
	 * Values keep broadcast order, so a result like Preparing, Playing also checks the order of
	 * state changes; String.valueOf turns a missing extra into "null".
	 */
	private static List<String> broadcasts(String event, String extra) {
		List<String> values = new ArrayList<>();
		for (Intent i : shadowOf(AppHost.app()).getBroadcastIntents()) {
			if (i.getAction().equals("com.gartefen.Joyce.broadcast." + event)) {
				values.add(String.valueOf(i.getExtras().get("com.gartefen.Joyce.extra." + extra)));
			}
		}
		return values;
	}

	/**
	 * Gives the text line of the last foreground notification, such as "Dubliners (playing)" while
	 * playing and the bare title once paused.
	 */
	private String notification() {
		Notification n = shadowOf(audio).getLastForegroundNotification();
		return n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
	}

	/**
	 * A new row view is built with nothing to reuse, so the status reflects the adapter's data now
	 * rather than an old on-screen row.
	 */
	private String rowStatus(int row) {
		View v = list.getListAdapter().getView(row, null, list.getListView());
		return ((TextView) v.findViewById(R.id.row_status)).getText().toString();
	}

	@Test
	public void streamFromTheListPlaysThatEpisode() {
		context(STREAM, 1);
		// Streaming broadcasts Preparing then Playing, in that order, and marks both the row and
		// the notification as playing.
		assertEquals(List.of("Preparing", "Playing"), broadcasts("STATE_CHANGED", "STATE"));
		assertEquals("Dubliners", audio.getCurrentItem().getTitle());
		assertTrue(audio.isStreaming());
		assertEquals("Dubliners (playing)", notification());
		assertEquals("Playing", rowStatus(1));
	}

	@Test
	public void playFromTheListPlaysACachedCopyFromItsFile() throws Exception {
		// The cached copy is an empty file at the cache's own name for the URI; recording its path
		// and the downloaded flag is what makes PLAY use the file instead of streaming.
		String uri = ((AudioItem) list.getListAdapter().getItem(0)).getUri();
		File file = new File(AppHost.cache.createFileName(uri));
		file.getParentFile().mkdirs();
		file.createNewFile();
		AppHost.cache.setFilePath(uri, file.getPath());
		AppHost.cache.setDownloaded(uri, true);
		context(PLAY, 0);
		assertTrue(audio.isPlayingFile());
		assertFalse(audio.isStreaming());
	}

	@Test
	public void playButtonOnTheEpisodeScreenPlaysAndTheSeekBarFollowsAndSeeks() {
		shadowOf(list.getListView()).performItemClick(2);
		Intent opened = shadowOf(list).getNextStartedActivity();
		Podcast21017_Episode episode = Robolectric.buildActivity(Podcast21017_Episode.class, opened).setup().get();
		AppHost.run();
		episode.findViewById(R.id.play).performClick();
		AppHost.run();
		assertEquals("Ulysses, part one", audio.getCurrentItem().getTitle());
		assertTrue(audio.isPlaying());
		SeekBar seek = (SeekBar) episode.findViewById(R.id.seekbar);
		// The bar's maximum is the track length in milliseconds, 3000 for this episode, and its
		// progress follows the clock to within 50 ms.
		assertEquals(3000, seek.getMax());
		play(1000);
		assertEquals(1000, seek.getProgress(), 50);
		assertEquals("0:01", ((TextView) episode.findViewById(R.id.time_current)).getText().toString());
		assertEquals(View.VISIBLE, episode.findViewById(R.id.pause).getVisibility());
		// Calling the listener with fromUser true stands in for a drag; the seek reaches the
		// player only after idling.
		shadowOf(seek).getOnSeekBarChangeListener().onProgressChanged(seek, 2000, true);
		AppHost.idle();
		assertEquals(2000, audio.getPosition());
	}

	/** On both lists; a row the player leaves for another is no longer marked and can be streamed again. */
	@Test
	public void pauseRewindNextPreviousAndStopFromTheListActOnThePlayingEpisode() {
		// On each list: stream row 0 for a second, pause and rewind it, then move with next and
		// prev and stream row 1 again. The row left behind must show Stopped and offer STREAM
		// again.
		for (Class<? extends ListActivity> type : List.of(Podcast21017.class, Podcast18907.class)) {
			list = Robolectric.buildActivity(type).setup().get();
			AppHost.run();
			String first = ((AudioItem) list.getListAdapter().getItem(0)).getTitle();
			String second = ((AudioItem) list.getListAdapter().getItem(1)).getTitle();
			context(STREAM, 0);
			play(1000);
			context(PAUSE, 0);
			assertTrue(audio.isPaused());
			assertEquals("Paused", rowStatus(0));
			// Paused, the notification text is the bare title with no "(playing)" suffix.
			assertEquals(first, notification());
			context(REWIND, 0);
			assertEquals(0, audio.getPosition());
			click(R.id.next);
			assertEquals(1, audio.getTrackIndex());
			assertTrue(audio.isPlaying());
			play(1000);
			click(R.id.prev);
			assertEquals(first, audio.getCurrentItem().getTitle());
			assertEquals("Stopped", rowStatus(1));
			assertTrue(offers(STREAM, 1));
			context(STREAM, 1);
			assertEquals(second, audio.getCurrentItem().getTitle());
			// Row 1 resumes at the roughly 1000 ms it reached before prev, not from 0.
			assertEquals(1000, audio.getPosition(), 50);
			assertEquals("Stopped", rowStatus(0));
			assertTrue(offers(STREAM, 0));
			context(STOP, 1);
			assertTrue(audio.isStopped());
			// STOP also takes the service out of the foreground.
			assertTrue(shadowOf(audio).isForegroundStopped());
		}
	}

	/**
	 * Builds the row's context menu as a long press would, with a null target view and the row as
	 * both position and id. It reports whether any item belongs to the group.
	 */
	private boolean offers(int group, int row) {
		ContextMenuBuilder menu = new ContextMenuBuilder(list);
		list.onCreateContextMenu(menu, list.getListView(), new AdapterView.AdapterContextMenuInfo(null, row, row));
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getGroupId() == group) {
				return true;
			}
		}
		return false;
	}

	/** The position also survives opening another row's episode screen and Back. */
	@Test
	public void theSavedPositionReachesTheCacheAndALaterPlayResumesFromIt() throws Exception {
		for (Class<? extends ListActivity> type : List.of(Podcast21017.class, Podcast18907.class)) {
			ActivityController<? extends ListActivity> screen = Robolectric.buildActivity(type).setup();
			AppHost.run();
			list = screen.get();
			String uri = ((AudioItem) list.getListAdapter().getItem(0)).getUri();
			context(STREAM, 0);
			play(1500);
			context(STOP, 0);
			// Stopping after 1.5 s writes about 1500 ms into the cache under the episode's URI.
			int saved = AppHost.cache.getProgress(uri);
			assertEquals(1500, saved, 50);
			ScreensTest.openRow(list, 1);
			// The list screen goes through a full stop and restart while another row's episode
			// screen is open, and the saved position must still be used.
			screen.pause().stop().restart().start().resume();
			AppHost.run();
			context(STREAM, 0);
			assertEquals(saved, audio.getPosition(), 50);
		}
	}

	@Test
	public void theRepeatModeSetFromTheMenuDecidesWhatPlaysAtTheEndOfTheList() {
		context(STREAM, 2);
		// Row 2 is the last track and runs about 3000 ms, so 3100 ms of clock passes its end:
		// ONE_TRACK replays it, ALL_TRACKS wraps to row 0, and OFF stops on row 2.
		shadowOf(list).clickMenuItem(R.id.repeat_mode_single);
		play(3100);
		assertEquals(2, audio.getTrackIndex());
		assertTrue(audio.isPlaying());
		shadowOf(list).clickMenuItem(R.id.repeat_mode_all);
		play(3100);
		assertEquals(0, audio.getTrackIndex());
		assertTrue(audio.isPlaying());
		context(STREAM, 2);
		shadowOf(list).clickMenuItem(R.id.repeat_mode_off);
		play(3100);
		assertEquals(2, audio.getTrackIndex());
		assertTrue(audio.isStopped());

		// The repeat button steps from the current mode to the next, on both lists.
		for (Class<? extends ListActivity> type : List.of(Podcast21017.class, Podcast18907.class)) {
			list = Robolectric.buildActivity(type).setup().get();
			AppHost.run();
			// The mode is OFF here, left so by the part above and by each pass. Three clicks
			// therefore step OFF to ONE_TRACK, to ALL_TRACKS, and back to OFF.
			for (Playlist.RepeatMode next : List.of(Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF)) {
				click(R.id.indicator_repeat_box);
				assertEquals(next, audio.getRepeatMode());
			}
		}
	}

	@Test
	public void aStreamThatFailsToPrepareBroadcastsErrorAndTheListShowsIt() {
		AudioItem first = (AudioItem) list.getListAdapter().getItem(0);
		// The shadow player throws IOException for this URI's data source, so preparing fails. The
		// error message names the episode, also appears in the list's title view, and the service
		// ends stopped.
		ShadowMediaPlayer.addException(DataSource.toDataSource(first.getUri()), new IOException("unreachable"));
		context(STREAM, 0);
		assertEquals(List.of("Unable to play A Portrait"), broadcasts("ERROR", "ERROR_MESSAGE"));
		assertEquals("Unable to play A Portrait", ((TextView) list.findViewById(R.id.track_title)).getText().toString());
		assertTrue(audio.isStopped());
	}

	@Test
	public void soundboardActionsEachDoTheirJob() throws Exception {
		// getServiceInfo throws if SoundboardService is not declared for the app, so the test
		// fails there before building it.
		AppHost.app().getPackageManager().getServiceInfo(new ComponentName(AppHost.app(), SoundboardService.class), 0);
		SoundboardService board = Robolectric.buildService(SoundboardService.class).create().get();
		board.setPlaylist(new Playlist.PlaylistExpander("Soundboard", "Sounds").setTracks(new String[] { "http://localhost:8765/audio/podcast21017-3.mp3" },
				new String[] { "Bell" }, new String[] { "" }, new String[] { "REMOTE_FILE" }).build());
		// First a sound started by URL, outside the playlist: PLAY_IF_PAUSED resumes it where it was.
		String[] steps = { "URL", "PAUSE_IF_PLAYING", "PLAY_IF_PAUSED",
				"PLAY", "PLAY", "PAUSE_IF_PLAYING", "PAUSE_IF_PLAYING", "PLAY_IF_PAUSED", "PAUSE", "PLAY_IF_PAUSED", "STOP", "PLAY_IF_PAUSED" };
		List<String> seen = new ArrayList<>();
		for (String step : steps) {
			board.onStartCommand(new Intent("com.gartefen.Joyce.soundboard.action." + step,
					step.equals("URL") ? Uri.parse("http://localhost:8765/audio/podcast21017-1.mp3") : null), 0, 1);
			AppHost.idle();
			// Each entry is the state and the position in tenths of a second, with -1 clamped to
			// 0. With 500 ms of clock between steps, "Paused@5" is a pause after 500 ms.
			seen.add(board.getPlayState() + "@" + Math.max(board.getPosition(), 0) / 100);
			play(500);
		}
		// The URL sound pauses at 500 ms and resumes there. PLAY starts the Bell track from 0 and
		// a second PLAY restarts it. A repeated PAUSE_IF_PLAYING, or a PLAY_IF_PAUSED after STOP,
		// changes nothing, and a PAUSE at 1000 ms resumes at 1000 ms.
		assertEquals(List.of("Playing@0", "Paused@5", "Playing@5", "Playing@0", "Playing@0", "Paused@5", "Paused@5", "Playing@5", "Paused@10", "Playing@10", "Stopped@0", "Stopped@0"), seen);
		assertTrue(shadowOf(board).isForegroundStopped());
		// No POSITION_CHANGED broadcast may be sent at all, since any one would add its FILE
		// value, even "null".
		assertEquals(List.of(), broadcasts("POSITION_CHANGED", "FILE"));
	}
}
