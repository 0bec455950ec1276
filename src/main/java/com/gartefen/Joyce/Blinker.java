/*
 * Repeats a task on the main thread every interval until stopped: one Runnable runs the task and
 * reposts itself, and start and stop manage that single posting.
 */
package com.gartefen.Joyce;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread every half second between start and stop, to blink a view.
 */
public class Blinker {
	private static final int INTERVAL_MS = 500;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable tick;
	private boolean running;

	public Blinker(final Runnable task) {
		tick = new Runnable() {
			public void run() {
				task.run();
				handler.postDelayed(this, INTERVAL_MS);
			}
		};
	}

	/** Runs the task now and then every interval; a start while running changes nothing. */
	public void start() {
		if (!running) {
			running = true;
			handler.post(tick);
		}
	}

	public void stop() {
		running = false;
		// Without this the pending tick would run once more and repost itself.
		handler.removeCallbacks(tick);
	}
}
