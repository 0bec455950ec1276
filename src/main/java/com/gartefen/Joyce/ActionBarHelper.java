/*
 * Static helpers each screen calls to style and fill its ActionBarSherlock bar. getThemeId and
 * applyTheme pick and apply the theme and take the bar's background from it. The setup overloads
 * choose title, home icon and up. findIndex and getTitle turn a screen's class name into a section
 * title, and handleMenuItem routes home taps. The sections table is the shared state: findIndex
 * and handleMenuItem match class names against R.array.section_classes, and getTitle reads the
 * same index of R.array.section_titles, so both arrays must stay in the same order.
 */
package com.gartefen.Joyce;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.view.ContextThemeWrapper;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import java.util.Arrays;

/**
 * The action bar shared by the screens: theme, home and icon, title from the app's sections table
 * (R.array.section_classes with the parallel R.array.section_titles), shared menu items and home.
 */
public final class ActionBarHelper {

	/** Finds the app's drawables by name for the home icon. */
	public static class IconLoader {
		/** The drawable named name, or 0 when the app has none. */
		public int getIcon(Context context, String name) {
			return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
		}
	}

	/** The theme the activity runs under: its own from the manifest, else the app's. */
	public static int getThemeId(Activity activity) {
		try {
			// ActivityInfo.getThemeResource already falls back to the application theme when the
			// activity declares none, so the catch only covers a component the package manager
			// cannot find.
			return activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0).getThemeResource();
		} catch (PackageManager.NameNotFoundException e) {
			return activity.getApplicationInfo().theme;
		}
	}

	/** Sets the theme on the activity, for what it inflates later, and styles its bar with it. */
	public static void applyTheme(Activity activity, ActionBar actionBar, int themeId) {
		// The activity's theme is set first so views it inflates afterwards use it; the bar was
		// created under the old theme and is restyled separately by updateTheme.
		activity.setTheme(themeId);
		updateTheme(actionBar, themeId);
	}

	/** Gives the bar the background of the theme's action bar style; a null bar is left alone. */
	public static void updateTheme(ActionBar actionBar, int themeId) {
		if (actionBar == null) {
			return;
		}
		// Wrapping the bar's themed context in themeId makes that theme, not the one the bar was
		// created with, resolve android:background through its actionBarStyle attribute; the array
		// must be recycled once read.
		TypedArray a = new ContextThemeWrapper(actionBar.getThemedContext(), themeId).obtainStyledAttributes(
				null, new int[] { android.R.attr.background }, android.R.attr.actionBarStyle, 0);
		Drawable background = a.getDrawable(0);
		a.recycle();
		// A style with no background yields null, and the bar then keeps the one it has.
		if (background != null) {
			actionBar.setBackgroundDrawable(background);
		}
	}

	/** Shows the title if showTitle and the home icon if showHome; home does not show as up. */
	public static void setup(ActionBar actionBar, boolean showTitle, boolean showHome) {
		actionBar.setDisplayShowTitleEnabled(showTitle);
		actionBar.setDisplayShowHomeEnabled(showHome);
	}

	/**
	 * Title and home icon shown; home shows as up, and answers taps, on child screens (homeAsUp).
	 * iconId replaces the app icon unless it is 0.
	 */
	public static void setup(ActionBar actionBar, boolean homeAsUp, int iconId) {
		// The two-flag overload runs first, so title and home are always shown before up and the
		// icon are set.
		setup(actionBar, true, true);
		actionBar.setDisplayHomeAsUpEnabled(homeAsUp);
		actionBar.setHomeButtonEnabled(homeAsUp);
		if (iconId != 0) {
			actionBar.setIcon(iconId);
		}
	}

	public static void setTitle(ActionBar actionBar, String title) {
		actionBar.setTitle(title);
	}

	/** The section index of the screen class, -1 when the sections table does not hold it. */
	public static int findIndex(Context context, String className) {
		return Arrays.asList(context.getResources().getStringArray(R.array.section_classes)).indexOf(className);
	}

	/** The section's title, or the app name for an index the table does not hold (such as -1). */
	public static String getTitle(Context context, int index) {
		String[] titles = context.getResources().getStringArray(R.array.section_titles);
		// Example: with three titles, index 2 gives the third title, while 3, or the -1 from
		// findIndex, gives the app name.
		return index >= 0 && index < titles.length ? titles[index] : context.getString(R.string.app_name);
	}

	/** The app's name, the same under every theme. */
	public static String getAppName(Context context, int themeId) {
		return context.getString(R.string.app_name);
	}

	/** Shows the shared preferences item on the screens that offer it (the audio screens). */
	public static void addMenuItems(MenuInflater inflater, Menu menu, boolean showPreferences) {
		// findItem returns null when the menu holds no preferences item, and the call then does
		// nothing.
		MenuItem preferences = menu.findItem(R.id.preferences);
		if (preferences != null) {
			preferences.setVisible(showPreferences);
		}
	}

	/**
	 * Handles home: a screen whose class name extends a section's (Podcast21017_Episode of
	 * Podcast21017) goes up to that section's screen, reusing it when it is below in the task.
	 * Returns false for any other item, or when the screen has no parent section.
	 */
	public static boolean handleMenuItem(Activity activity, MenuItem item) {
		if (item.getItemId() != android.R.id.home) {
			return false;
		}
		// The runtime class name is fully qualified, so section_classes entries must be too; the
		// matching entry is also handed to setClassName as the target.
		String name = activity.getClass().getName();
		for (String section : activity.getResources().getStringArray(R.array.section_classes)) {
			// The "_" separator keeps a section's own screen, and names that merely share its
			// prefix, from matching; the first matching section wins.
			if (name.startsWith(section + "_")) {
				// CLEAR_TOP finishes the screens above an existing instance of the section and
				// SINGLE_TOP hands that instance the intent instead of recreating it; finish()
				// closes the current screen even when no instance was below it.
				activity.startActivity(new Intent().setClassName(activity, section)
						.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
				activity.finish();
				return true;
			}
		}
		// Reached by a section's own screen and by any screen whose name extends no section.
		return false;
	}
}
