/*
 * Holds a context and an intent so the start can be kept and run later by launch(), which calls
 * startActivity on exactly that context.
 */
package com.gartefen.Joyce;

import android.content.Context;
import android.content.Intent;

/**
 * An activity start handed to ActivityTracker.launch, which runs it.
 */
public class ActivityLauncher {
	private final Context context;
	private final Intent intent;

	public ActivityLauncher(Context context, Intent intent) {
		this.context = context;
		this.intent = intent;
	}

	public void launch() {
		context.startActivity(intent);
	}
}
