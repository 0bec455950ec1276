/*
 * Drives AudioCacheService end to end. A test sends an action intent through send or startService,
 * AppHost.run then delivers it and every service it starts, and sent finds the resulting
 * broadcast. Because the AppHost instances are shared, the cache's state, its files and its
 * broadcasts can be checked right after each step. X and A are the extra and action prefixes,
 * which CacheRulesTest also uses.
 */
package com.gartefen.Joyce;

import static com.gartefen.Joyce.CacheItem.CacheState.*;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.IntentServiceController;

/** The cache's jobs, run through AudioCacheService's intents, FileDownloader and the saver/loader. */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {
	static final String X = "com.gartefen.Joyce.extra.", A = "com.gartefen.Joyce.AudioCache.";
	/**
	 * Served by the podcast host that AppHost.start launches. The tests expect a 2016-byte file
	 * from it.
	 */
	static final String EPISODE = "http://localhost:8765/audio/podcast21017-2.mp3";
	private AudioCacheService cache;

	@Before
	public void setUp() {
		AppHost.start();
		cache = AppHost.cache;
	}

	static void send(AudioCacheService service, String action, String extra, String value) {
		// The start id is 1 every time. AppHost.run then works off whatever the action started,
		// such as a FileDownloader.
		service.onStartCommand(new Intent(A + "action." + action).putExtra(X + extra, value), 0, 1);
		AppHost.run();
	}

	/** The last broadcast with this action, or null. */
	static Intent sent(String action) {
		Intent last = null;
		for (Intent i : shadowOf(AppHost.app()).getBroadcastIntents()) {
			// last is overwritten on each match, so the latest matching broadcast wins over
			// earlier ones.
			last = action.equals(i.getAction()) ? i : last;
		}
		return last;
	}

	@Test
	public void downloadsAnEpisodeIntoTheCacheOnce() {
		// Sent through startService rather than send, so the intent waits in the queue until run
		// delivers it.
		AppHost.app().startService(new Intent(A + "action.DOWNLOAD", null, AppHost.app(), AudioCacheService.class)
				.putExtra(X + "FROM_URI", EPISODE));
		AppHost.run();
		Intent done = sent(A + "broadcast.DOWNLOADED");
		assertEquals(EPISODE, done.getStringExtra(X + "FROM_URI"));
		String path = done.getStringExtra(X + "TO_PATH");
		assertEquals(cache.getFilePath(EPISODE), path);
		assertEquals(cache.getCacheDirectory(), new File(path).getParent());
		assertEquals(2016, new File(path).length());
		assertEquals(DOWNLOADED, cache.getStatus(EPISODE));
		assertTrue(cache.isCached(EPISODE));

		// A second download of the same uri does not fetch again. It answers ALREADY_IN_CACHE with
		// the same path.
		send(cache, "DOWNLOAD", "FROM_URI", EPISODE);
		assertEquals(path, sent(A + "broadcast.ALREADY_IN_CACHE").getStringExtra(X + "TO_PATH"));
	}

	@Test
	public void refusesAnHtmlAnswer() {
		String page = "http://localhost:8765/7.html";
		// The local status page comes back as HTML, which the download refuses by its content
		// type.
		send(cache, "DOWNLOAD", "FROM_URI", page);
		assertEquals(ERROR, cache.getStatus(page));
		assertFalse(cache.isCached(page));
		// After the refusal, neither the final file nor its temp file may remain.
		assertFalse(new File(cache.getFilePath(page)).exists());
		assertFalse(new File(cache.getTempPath(page)).exists());
		// The screens match the error to their item by FILE and show ERROR_MESSAGE.
		Intent error = sent(A + "broadcast.ERROR");
		assertEquals(page, error.getStringExtra(X + "FILE"));
		assertEquals("Unacceptable content-type.", error.getStringExtra(X + "ERROR_MESSAGE"));
	}

	@Test
	public void queuesNothingOffline() {
		// With no active network, the cache refuses the job before queueing it, so neither an
		// entry for the uri nor a DOWNLOADING broadcast appears.
		shadowOf((ConnectivityManager) AppHost.app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		send(cache, "DOWNLOAD", "FROM_URI", EPISODE);
		assertFalse(cache.contains(EPISODE));
		assertNull(sent("com.gartefen.Joyce.FileDownloader.broadcast.DOWNLOADING"));
	}

	/** Cancel stops a running download; one that finds no download running is not handled as a download. */
	@Test
	public void cancelStopsARunningDownload() throws Exception {
		// With no download running, the cancel leaves the DOWNLOADING status as it was.
		cache.setStatus(EPISODE, DOWNLOADING);
		cache.cancelDownload(EPISODE);
		AppHost.run();
		assertEquals(DOWNLOADING, cache.getStatus(EPISODE));

		// A host that holds its answer back until the cancel has been handled.
		CountDownLatch asked = new CountDownLatch(1), answer = new CountDownLatch(1);
		HttpServer host = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		// asked tells the test the request has arrived. answer holds the response back until the
		// cancel is handled or 10 s pass.
		host.createContext("/", exchange -> {
			asked.countDown();
			try {
				answer.await(10, SECONDS);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
			exchange.sendResponseHeaders(200, 4096);
			exchange.getResponseBody().write(new byte[4096]);
			exchange.close();
		});
		host.start();
		String uri = "http://localhost:" + host.getAddress().getPort() + "/slow.mp3";
		try {
			// download must accept the job. The FileDownloader intent it starts is then taken from
			// the queue by hand, so the test controls when the downloader runs.
			assertTrue(cache.download(uri, false, false));
			Intent job = nextDownloaderIntent();
			IntentServiceController<FileDownloader> downloader = Robolectric.buildIntentService(FileDownloader.class, job).create();
			downloader.get().onStartCommand(job, 0, 1); // runs on the service's worker thread
			assertTrue(asked.await(10, SECONDS));
			AppHost.idle();
			// While the host holds back its answer, the status stays DOWNLOADING.
			assertEquals(DOWNLOADING, cache.getStatus(uri));

			cache.cancelDownload(uri);
			// The cancel queues another FileDownloader intent, and handling it must make the
			// service stop itself.
			downloader.get().onStartCommand(nextDownloaderIntent(), 0, 2);
			assertTrue(shadowOf(downloader.get()).isStoppedBySelf());
			downloader.destroy(); // as the system does after stopSelf
			answer.countDown();
			// IntentService names its worker thread after the service. Joining that thread lets
			// the held request finish before the checks below.
			for (Thread t : Thread.getAllStackTraces().keySet()) {
				if (t.getName().equals("IntentService[FileDownloader]")) {
					t.join(10000);
				}
			}
			AppHost.idle();
			// Once the worker has ended, the status is CANCELLED and no file is left at the final
			// path.
			assertEquals(CANCELLED, cache.getStatus(uri));
			assertFalse(new File(cache.getFilePath(uri)).exists());
		} finally {
			// Released again in finally, so the server thread does not wait out its 10 s when an
			// assertion fails.
			answer.countDown();
			host.stop(0);
		}
	}

	private static Intent nextDownloaderIntent() {
		Intent next;
		do {
			next = shadowOf(AppHost.app()).getNextStartedService();
		} while (!next.getComponent().getClassName().equals(FileDownloader.class.getName()));
		return next;
	}

	@Test
	public void deleteRemovesTheDownloadedFile() {
		send(cache, "DOWNLOAD", "FROM_URI", EPISODE);
		String path = cache.getFilePath(EPISODE);
		assertTrue(new File(path).exists());
		// The DELETED broadcast names both the uri and the removed path, and afterwards the uri is
		// no longer cached.
		send(cache, "DELETE", "FROM_URI", EPISODE);
		Intent deleted = sent(A + "broadcast.DELETED");
		assertEquals(EPISODE, deleted.getStringExtra(X + "FROM_URI"));
		assertEquals(path, deleted.getStringExtra(X + "TO_PATH"));
		assertFalse(new File(path).exists());
		assertFalse(cache.isCached(EPISODE));
	}

	@Test
	public void savedPositionsSurviveANewServiceInstance() {
		cache.setProgressWithStatus(EPISODE, 1234, PAUSED);
		send(cache, "SAVE_CACHE", "FILENAME", "positions.dat");
		assertEquals("positions.dat", sent(A + "broadcast.SAVED").getStringExtra(X + "FILENAME"));

		// A new instance starts empty, with progress -1, until LOAD_CACHE reads the saved file.
		AudioCacheService fresh = Robolectric.buildService(AudioCacheService.class).create().get();
		assertEquals(-1, fresh.getProgress(EPISODE));
		send(fresh, "LOAD_CACHE", "FILENAME", "positions.dat");
		assertEquals(1234, fresh.getProgress(EPISODE));
		assertEquals(PAUSED, fresh.getStatus(EPISODE));
	}

	@Test
	public void requestCacheSwitchesFiles() {
		// Switching to b.dat shows none of the progress set under a.dat, and switching back brings
		// 500 back. So progress set while a file is active stays with that file.
		cache.requestCache("a.dat");
		AppHost.run();
		cache.setProgress(EPISODE, 500);
		cache.requestCache("b.dat");
		AppHost.run();
		assertEquals(-1, cache.getProgress(EPISODE));
		cache.requestCache("a.dat");
		AppHost.run();
		assertEquals(500, cache.getProgress(EPISODE));
	}
}
