/*
 * Test setup shared by the cache tests. start() must run before each test. Once a test has started
 * a service, run() delivers the queued intents to the same cache and audio instances the tests
 * inspect. Any other IntentService is built fresh for each intent, created, handed the intent and
 * destroyed.
 */
package com.gartefen.Joyce;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import podcasthost.PodcastHost;

/**
 * Joins the app's parts under Robolectric the way the device does: the podcast host stand-in,
 * mounted storage, bindService handing out the real service instances, started services
 * delivered to them, a media player that plays every source for 3 s, and AsyncTasks run in place.
 */
final class AppHost {
	/**
	 * Static, so tests reach the exact instances that bindService hands out. start() replaces both
	 * for each test.
	 */
	static AudioCacheService cache;
	static AudioService audio;

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	static void start() {
		PodcastHost.start();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ConnectivityChecker.initialize(app());
		// Background work then runs on the thread that calls execute, so a task's result is in
		// place when execute returns.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
		cache = Robolectric.buildService(AudioCacheService.class).create().get();
		bind(cache, new Intent("com.gartefen.Joyce.AudioCache.action.START"));
		audio = Robolectric.buildService(AudioService.class).create().get();
		for (String action : new String[] { "START", "PLAY" }) {
			// Each binding intent is registered separately, so binding with either START or PLAY
			// yields the same AudioService instance.
			bind(audio, new Intent("com.gartefen.Joyce.audio.action." + action).putExtra("com.gartefen.Joyce.extra.PLAYER_TYPE", 2));
		}
	}

	private static void bind(Service service, Intent intent) {
		// The explicit class must be set, so the registered intent matches one the app builds with
		// a component class, as SetRingtoneService does.
		intent.setClass(app(), service.getClass());
		shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(intent,
				new ComponentName(app(), service.getClass()), service.onBind(intent));
	}

	/** Delivers the started services' intents until none is left, idling the main looper between. */
	@SuppressWarnings("unchecked")
	static void run() {
		idle();
		// Handling an intent may start more services, so the queue is read again after every idle
		// until it is empty.
		for (Intent intent; (intent = shadowOf(app()).getNextStartedService()) != null; idle()) {
			String name = intent.getComponent().getClassName();
			if (name.equals(AudioCacheService.class.getName())) {
				// Handled on the shared instances, so their state stays visible to the test. The
				// start id is always 1.
				cache.onStartCommand(intent, 0, 1);
			} else if (name.equals(AudioService.class.getName())) {
				audio.onStartCommand(intent, 0, 1);
			} else {
				try {
					// A class name that does not load fails the test at once.
					Robolectric.buildIntentService((Class<IntentService>) Class.forName(name), intent).create().handleIntent().destroy();
				} catch (ClassNotFoundException e) {
					throw new AssertionError(e);
				}
			}
		}
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
