/*
 * Shows the podcast settings screen from a preference XML resource and keeps each list
 * preference's summary showing its chosen entry. The play-mode summary is filled in on resume. A
 * shared-preference listener, registered in onResume and removed in onStop, refreshes summaries as
 * values change. The static getDefaultPlayMode reads the same default preferences to give other
 * code the chosen PlayMode.
 */
package com.gartefen.Joyce;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockPreferenceActivity;

public class PodcastPreferences extends SherlockPreferenceActivity 
							    implements SharedPreferences.OnSharedPreferenceChangeListener {

	private ListPreference playModePreference;

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.podcast_prefs);
		final ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			ActionBarHelper.setup(actionBar,
											   true, 
											   false);
			ActionBarHelper.setTitle(actionBar, getString(R.string.app_name));
			actionBar.setHomeButtonEnabled(false);
		}

		// This key must match the one getDefaultPlayMode reads, since both use the default shared
		// preferences.
		playModePreference = (ListPreference) getPreferenceScreen().findPreference("DEFAULT_PLAY_MODE");
	}

	@Override
	protected void onStart() {
		super.onStart();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		ActivityTracker.onStop(this);
		// onResume registers again
		PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The summary is set here because the change listener only fires on later edits, not for
		// the value already stored.
		playModePreference.setSummary(playModePreference.getEntry().toString());
		
		// register for preference change events
		final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		if (preferences != null) {
			preferences.registerOnSharedPreferenceChangeListener(this);
		}
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {        
		// Keys not shown on this screen give null, which fails the instanceof test and is ignored.
		final Preference pref = findPreference(key);
		if (pref instanceof ListPreference) {
			ListPreference listPref = (ListPreference) pref;
			pref.setSummary(listPref.getEntry());
		}
	}
	
	public static PlayMode getDefaultPlayMode(Context context) {
		PlayMode playMode = PlayMode.STREAM;
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		if (sp != null) {
			String pref = sp.getString( "DEFAULT_PLAY_MODE", 
					       PlayMode.STREAM.name());
			// With nothing stored, STREAM is used. A stored value that is not a PlayMode constant
			// name makes valueOf throw IllegalArgumentException.
			playMode = PlayMode.valueOf(pref);
		}
		
		return playMode;
	}
}
