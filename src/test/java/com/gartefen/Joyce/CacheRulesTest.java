/*
 * Checks the pieces the cache jobs build on, one rule per test: the service's defaults and
 * broadcasts, AudioCacheMap's parcelling, NetworkUtils' download and connection behaviour, and the
 * saver's and loader's results. Each test starts from AppHost.start(), so it sees fresh service
 * instances. Downloads fetch CacheTest.EPISODE from the local podcast host.
 */
package com.gartefen.Joyce;

import static com.gartefen.Joyce.CacheItem.CacheState.*;
import static com.gartefen.Joyce.CacheTest.EPISODE;
import static com.gartefen.Joyce.CacheTest.X;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The rules the cache's jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class CacheRulesTest {
	@Before
	public void setUp() {
		AppHost.start();
	}

	@Test
	public void unknownUriAnswersNothingUntilAStatusIsSet() {
		AudioCacheService cache = AppHost.cache;
		assertEquals(NONE, cache.getStatus(EPISODE));
		assertEquals(-1, cache.getProgress(EPISODE));
		assertEquals("", cache.getFilePath(EPISODE));
		assertFalse(cache.contains(EPISODE));

		// Setting a status is what makes the uri known. Reading its defaults above did not add it.
		cache.setStatus(EPISODE, QUEUED);
		assertTrue(cache.contains(EPISODE));
		Intent change = CacheTest.sent("com.gartefen.Joyce.AudioCache.broadcast.STATUS_CHANGE");
		assertEquals(EPISODE, change.getStringExtra(X + "FILE"));
		assertEquals("QUEUED", change.getStringExtra(X + "STATUS"));
	}

	@Test
	public void loadedMapCrossesAParcelWhole() {
		AudioCacheMap map = new AudioCacheMap();
		map.setProgressWithStatus(EPISODE, 1234, PAUSED);
		map.setFilePath(EPISODE, "/cache/e.mp3");
		map.setDownloaded(EPISODE, true);
		// The map is written and read back from position 0. The copy must keep the progress, the
		// status, the path and the downloaded flag that isCached reports.
		Parcel parcel = Parcel.obtain();
		map.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		AudioCacheMap copy = AudioCacheMap.CREATOR.createFromParcel(parcel);
		assertEquals(1234, copy.getProgress(EPISODE));
		assertEquals(PAUSED, copy.getStatus(EPISODE));
		assertEquals("/cache/e.mp3", copy.getFilePath(EPISODE));
		assertTrue(copy.isCached(EPISODE));
	}

	@Test
	public void downloadGoesToATempFileRenamedOnlyWhenComplete() throws IOException {
		File target = new File(AppHost.app().getCacheDir(), "e.mp3"), part = new File(target + ".part");
		NetworkUtils.downloadToFile(NetworkUtils.openConnection(EPISODE, null, null, 5000, 5000), target,
				new NetworkUtils.ProgressListener() {
					public void addTotalBytes(long amount) {
					}

					public boolean onProgress(long progressBytes) {
						// During the transfer only the .part file may exist. Returning true from
						// onProgress stops the download, and afterwards neither the target nor the
						// .part file may remain.
						assertTrue(part.exists() && !target.exists());
						return true; // stop
					}
				});
		assertFalse(target.exists() || part.exists());

		NetworkUtils.downloadToFile(NetworkUtils.openConnection(EPISODE, null, null, 5000, 5000), target, null);
		// A complete download leaves the full 2016 bytes at the target and no .part file.
		assertEquals(2016, target.length());
		assertFalse(part.exists());
	}

	@Test
	public void openConnectionFollowsRedirectsAndRefusesErrors() throws IOException {
		// Port 0 lets the system choose a free port, which is read back through getAddress.
		HttpServer moved = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		moved.createContext("/", exchange -> {
			exchange.getResponseHeaders().set("Location", EPISODE);
			// A length of -1 sends no body, only the redirect.
			exchange.sendResponseHeaders(302, -1);
			exchange.close();
		});
		moved.start();
		try {
			HttpURLConnection c = NetworkUtils.openConnection("http://localhost:" + moved.getAddress().getPort() + "/e",
					"audio/*", null, 5000, 5000);
			assertEquals(200, c.getResponseCode());
			// The connection's URL is the redirect target, which shows openConnection followed the
			// Location header.
			assertEquals(EPISODE, c.getURL().toString());
		} finally {
			moved.stop(0);
		}
		try {
			// A file the local host lacks must fail with an IOException whose message contains
			// 404.
			NetworkUtils.openConnection("http://localhost:8765/audio/none.mp3", null, null, 5000, 5000);
			fail();
		} catch (IOException e) {
			assertTrue(e.getMessage().contains("404"));
		}
	}

	/** Runs the saver or loader on fileName and gives back its last broadcast. */
	private static Intent result(Class<? extends IntentService> type, String fileName, AudioCacheMap map) {
		// Each call runs a new service instance. The test passes a null map to make the saver
		// answer ERROR.
		Robolectric.buildIntentService(type, new Intent().putExtra(X + "FILENAME", fileName).putExtra(X + "AUDIO_CACHE", map))
				.create().handleIntent();
		List<Intent> sent = shadowOf(AppHost.app()).getBroadcastIntents();
		// The newest broadcast is last in the list, so earlier calls in the same test do not
		// interfere.
		return sent.get(sent.size() - 1);
	}

	@Test
	public void saverAndLoaderNameTheFileInEveryResult() throws IOException {
		String saver = "com.gartefen.Joyce.AudioCacheSaver.broadcast.", loader = "com.gartefen.Joyce.AudioCacheLoader.broadcast.";
		Intent saved = result(AudioCacheSaver.class, "a.dat", new AudioCacheMap());
		assertEquals(saver + "SAVED", saved.getAction());
		assertEquals("a.dat", saved.getStringExtra(X + "FILENAME"));
		Intent notSaved = result(AudioCacheSaver.class, "b.dat", null);
		assertEquals(saver + "ERROR", notSaved.getAction());
		assertEquals("b.dat", notSaved.getStringExtra(X + "FILENAME"));

		// A file that does not exist still gives LOADED with a map. A one-byte file that holds no
		// saved map gives ERROR.
		Intent missing = result(AudioCacheLoader.class, "none.dat", null);
		assertEquals(loader + "LOADED", missing.getAction());
		assertEquals("none.dat", missing.getStringExtra(X + "FILENAME"));
		assertNotNull(missing.getParcelableExtra(X + "AUDIO_CACHE"));
		Files.write(AppHost.app().getFileStreamPath("bad.dat").toPath(), new byte[] { 7 });
		Intent bad = result(AudioCacheLoader.class, "bad.dat", null);
		assertEquals(loader + "ERROR", bad.getAction());
		assertEquals("bad.dat", bad.getStringExtra(X + "FILENAME"));
	}
}
