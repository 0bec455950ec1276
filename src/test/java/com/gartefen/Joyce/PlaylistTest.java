/*
 * Runs the Podcast21017 and Podcast18907 playlist managers as IntentServices, building intents as
 * the list screens do. Outcomes come from the broadcasts recorded on the app, reduced by sent to
 * strings such as PLAYLIST_NOT_LOADED:STALE. Each manager's current playlist is a static slot, set
 * and read through setCurrent and current. Feeds come from PodcastHost; the cancel and error tests
 * stop it and bind their own loopback server on its port, restarting it in finally for later
 * tests.
 */
package com.gartefen.Joyce;

import static com.gartefen.Joyce.AppHost.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.Intent;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import podcasthost.PodcastHost;

/** The two playlist managers' jobs, started by intent as the list screens start them. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
	static final String[] PODCASTS = { "Podcast21017", "Podcast18907" };
	/**
	 * Prefix shared by every manager extra, including the STATUS extra on its broadcasts.
	 */
	static final String X = "com.gartefen.Joyce.PlaylistManager.extra.";
	/**
	 * One day in milliseconds, the MAX_AGE used for loads and the span the saved created times are
	 * measured against.
	 */
	static final long DAY = 86400000L;

	@Before
	public void setUp() {
		AppHost.start();
	}

	@Test
	public void expandFetchesTheFeedAndSavesIt() {
		for (String p : PODCASTS) {
			assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), run(expand(p)));
			Playlist list = current(p);
			List<String> titles = new ArrayList<>();
			list.getItems().forEach(item -> titles.add(item.getTitle() + " " + item.getDuration()));
			// Episodes come newest first, each with its duration, so getUriAt(2), the oldest, is
			// the "-1.mp3" file.
			assertEquals(p.endsWith("21017") ? List.of("A Portrait 3", "Dubliners 2", "Ulysses, part one 1")
					: List.of("Week three 3", "Week two 2", "Week one 1"), titles);
			assertEquals("Mon, 24 Jun 2024 08:00:00 +0000", list.getItem(0).getDate());
			assertEquals("http://localhost:8765/audio/" + p.toLowerCase() + "-1.mp3", list.getUriAt(2));
			assertTrue(new File(app().getFilesDir(), p + "_playlist.json").exists());
		}
	}

	@Test
	public void loadGivesTheSavedEpisodes() {
		for (String p : PODCASTS) {
			run(expand(p));
			String saved = describe(current(p));
			// The slot is cleared first to show that LOAD itself puts the saved episodes back.
			setCurrent(p, null);
			assertEquals(List.of("PLAYLIST_LOADED"), run(load(p, DAY)));
			assertEquals(saved, describe(current(p)));
		}
	}

	/** Stale only past MAX_AGE or when written ahead of the clock; MAX_AGE 0 turns the check off. An empty file is an error. */
	@Test
	public void loadReportsMissingAndStaleFiles() throws IOException {
		for (String p : PODCASTS) {
			assertEquals(List.of("PLAYLIST_NOT_LOADED:NOT_FOUND"), run(load(p, DAY)));
			// An empty file exists but cannot be read as a playlist, which gives ERROR_LOADING
			// rather than NOT_FOUND.
			Files.write(new File(app().getFilesDir(), p + "_playlist.json").toPath(), new byte[0]);
			assertEquals(List.of("PLAYLIST_NOT_LOADED:ERROR_LOADING"), run(load(p, DAY)));
			long now = System.currentTimeMillis();
			// Created a minute short of a day ago is still fresh. A second past a day is stale,
			// MAX_AGE 0 loads it anyway, and a file created a minute ahead is stale too.
			assertEquals(List.of("PLAYLIST_SAVED"), save(p, now - DAY + 60000));
			assertEquals(List.of("PLAYLIST_LOADED"), run(load(p, DAY)));
			save(p, now - DAY - 1000);
			assertEquals(List.of("PLAYLIST_NOT_LOADED:STALE"), run(load(p, DAY)));
			assertEquals(List.of("PLAYLIST_LOADED"), run(load(p, 0)));
			save(p, now + 60000);
			assertEquals(List.of("PLAYLIST_NOT_LOADED:STALE"), run(load(p, DAY)));
		}
	}

	/** CANCEL reaches an expand waiting on the feed, and a load after it on the same manager. */
	@Test
	public void cancelStopsARunningExpandAndLoad() throws Exception {
		// PodcastHost is stopped so the blocking server below can take its port.
		PodcastHost.stop();
		try {
			for (String p : PODCASTS) {
				CountDownLatch fetching = new CountDownLatch(1), release = new CountDownLatch(1);
				// The handler signals that the feed request has arrived, then holds the reply up
				// to 10 s until release, and afterwards serves the stub file for the requested
				// path.
				HttpServer host = serve(PodcastHost.PORT, x -> {
					fetching.countDown();
					try {
						release.await(10, TimeUnit.SECONDS);
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
					}
					reply(x, Files.readString(Path.of("stubs/host/www" + x.getRequestURI().getPath())));
				});
				shadowOf(app()).clearBroadcastIntents();
				// onStartCommand is called directly on one built service so all three intents
				// reach the same manager instance.
				IntentService manager = Robolectric.buildIntentService(manager(p)).create().get();
				manager.onStartCommand(expand(p), 0, 1);
				assertTrue(fetching.await(10, TimeUnit.SECONDS));
				// CANCEL arrives while EXPAND is blocked on the fetch, and the LOAD queued after
				// it must also end as CANCELLED_LOADING.
				manager.onStartCommand(intent(p, "CANCEL"), 0, 2);
				release.countDown();
				manager.onStartCommand(load(p, DAY), 0, 3);
				// Polls for up to 10 s until both error broadcasts have been recorded.
				for (long end = System.nanoTime() + 10_000_000_000L; sent().size() < 2 && System.nanoTime() < end; ) {
					Thread.sleep(10);
				}
				manager.onDestroy();
				host.stop(0);
				assertEquals(List.of("ERROR:CANCELLED_EXPANDING", "ERROR:CANCELLED_LOADING"), sent());
				// The cancelled expand leaves the shell playlist with no items.
				assertEquals(0, current(p).size());
			}
		} finally {
			PodcastHost.start();
		}
	}

	@Test
	public void expandErrsWhenTheFeedCannotBeFetchedOrParsed() throws Exception {
		PodcastHost.stop();
		HttpServer page = null;
		try {
			for (String p : PODCASTS) {
				assertEquals(List.of("ERROR:ERROR_EXPANDING"), run(expand(p)));
			}
			// The port now answers with HTML, which cannot be parsed as a feed, and no playlist
			// file may be written.
			page = serve(PodcastHost.PORT, x -> reply(x, "<html><body>not a feed</body></html>"));
			for (String p : PODCASTS) {
				assertEquals(List.of("ERROR:ERROR_EXPANDING"), run(expand(p)));
				assertFalse(new File(app().getFilesDir(), p + "_playlist.json").exists());
			}
		} finally {
			if (page != null) {
				page.stop(0);
			}
			PodcastHost.start();
		}
	}

	/** The non-expandable path: tracks that are no feed become items at once, in order. */
	@Test
	public void buildsOtherTracksAsTheyAre() {
		// Tracks that are no feed become items as given. The one-entry descriptions array leaves
		// the second and third descriptions empty, and artist, album and date are empty for all.
		Playlist list = new Playlist.PlaylistExpander(app()).setPath("Podcast21017/list")
				.setTracks(new String[] { "intro.mp3", "http://localhost:8765/audio/podcast21017-1.mp3", "http://localhost:8765/live" },
						new String[] { "Intro", "One", "Live" }, new String[] { "Hello" },
						new String[] { "ASSET", "REMOTE_FILE", "LIVE_STREAM" })
				.build();
		assertEquals("Podcast21017/list:|intro.mp3 Intro Hello    0 ASSET"
				+ "|http://localhost:8765/audio/podcast21017-1.mp3 One     0 REMOTE_FILE|http://localhost:8765/live Live     0 LIVE_STREAM",
				list.getFolder() + ":" + items(list));
	}

	static String items(Playlist list) {
		StringBuilder out = new StringBuilder();
		list.getItems().forEach(item -> out.append('|').append(describe(item)));
		return out.toString();
	}

	/**
	 * Fields are joined by single spaces, so each empty field shows as an extra space; the
	 * round-trip tests compare these strings.
	 */
	static String describe(AudioItem i) {
		return String.join(" ", i.getUri(), i.getTitle(), i.getDescription(), i.getArtist(), i.getAlbum(), i.getDate(),
				"" + i.getDuration(), i.getSourceType().name());
	}

	static String describe(Playlist l) {
		return String.join(" ", l.getId(), l.getTitle(), l.getFolder(), l.getOwnerClassName(), l.getDescription(),
				l.getBaseUrl(), l.getArtUrl(), l.getGenre(), l.getLanguage(), "" + l.getCreated(), "" + l.getFlags(),
				l.getRepeatMode().name(), l.getPlaybackOrder().name()) + items(l);
	}

	/** Starts the intent, lets the manager run it, and gives the broadcasts it sent. */
	static List<String> run(Intent intent) {
		// Broadcasts are cleared first so only the replies to this intent are returned.
		shadowOf(app()).clearBroadcastIntents();
		app().startService(intent);
		AppHost.run();
		return sent();
	}

	/** Each manager broadcast as its last action segment, with ":" and the STATUS extra if any. */
	static List<String> sent() {
		List<String> out = new ArrayList<>();
		// Iterates a copy of the recorded list, which the manager's worker may still be adding to
		// while the cancel test polls.
		for (Intent b : new ArrayList<>(shadowOf(app()).getBroadcastIntents())) {
			String status = b.getStringExtra(X + "STATUS");
			// The greedy pattern strips everything up to the last dot, leaving only the final
			// action segment.
			out.add(b.getAction().replaceAll(".*\\.", "") + (status == null ? "" : ":" + status));
		}
		return out;
	}

	@SuppressWarnings("unchecked")
	static Class<IntentService> manager(String p) {
		try {
			// A missing manager class fails the test with an AssertionError instead of a checked
			// exception.
			return (Class<IntentService>) Class.forName("com.gartefen.Joyce." + p + "_PlaylistManager");
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	static Intent intent(String p, String action) {
		// The action names the podcast, and the explicit component targets that podcast's manager.
		return new Intent("com.gartefen.Joyce." + p + ".PlaylistManager.action." + action, null, app(), manager(p));
	}

	/** As the list screen's expandPlaylist: a shell playlist as current, then EXPAND with its arrays. */
	static Intent expand(String p) {
		setCurrent(p, new Playlist.PlaylistExpander(app()).setPath(p + "/podcast_playlist")
				.setEpisodeActivity("com.gartefen.Joyce." + p + "_Episode").build());
		Intent expand = intent(p, "EXPAND");
		for (String array : new String[] { "FILES", "TITLES", "DESCRIPTIONS", "TRACK_TYPES" }) {
			// Array names follow "Podcast21017_track_files", with TRACK_TYPES mapped to
			// "_track_types"; getIdentifier gives 0 when no such array exists.
			String name = p + "_track_" + (array.equals("TRACK_TYPES") ? "types" : array.toLowerCase());
			expand.putExtra(X + array + "_RES_ID", app().getResources().getIdentifier(name, "array", app().getPackageName()));
		}
		// SAVE_AFTER_EXPANDING is why a successful expand broadcasts PLAYLIST_SAVED after
		// PLAYLIST_EXPANDED.
		return expand.putExtra(X + "FILENAME", p + "_playlist.json").putExtra(X + "SAVE_AFTER_EXPANDING", true);
	}

	/** As the list screen's savePlaylist: the playlist as current, then SAVE. */
	static List<String> save(String p, long created) {
		// The created time set here is what a later LOAD compares with MAX_AGE.
		setCurrent(p, new Playlist.PlaylistExpander(p + "/x", "").setCreated(created).build());
		return run(intent(p, "SAVE").putExtra(X + "FILENAME", p + "_playlist.json"));
	}

	static Intent load(String p, long maxAge) {
		return intent(p, "LOAD").putExtra(X + "FILENAME", p + "_playlist.json").putExtra(X + "MAX_AGE_MILLISECS", maxAge);
	}

	static void setCurrent(String p, Playlist list) {
		if (p.endsWith("21017")) {
			Podcast21017_PlaylistManager.setCurrentPlaylist(list);
		} else {
			Podcast18907_PlaylistManager.setCurrentPlaylist(list);
		}
	}

	static Playlist current(String p) {
		return p.endsWith("21017") ? Podcast21017_PlaylistManager.getCurrentPlaylist() : Podcast18907_PlaylistManager.getCurrentPlaylist();
	}

	static HttpServer serve(int port, HttpHandler handler) throws IOException {
		// Binding loopback at a given port lets a test take over PodcastHost.PORT; a backlog of 0
		// means the system default.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", handler);
		server.start();
		return server;
	}

	static void reply(HttpExchange x, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		x.getResponseHeaders().set("Content-Type", "text/xml");
		// The exact length is sent so the client reads the whole body, and close ends the
		// exchange.
		x.sendResponseHeaders(200, bytes.length);
		x.getResponseBody().write(bytes);
		x.close();
	}
}
