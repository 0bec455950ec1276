/*
 * Shows the app's section list and launches the tapped entry by class name, with one entry run in
 * code instead of started as an activity.
 */
package com.gartefen.Joyce;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockListActivity;

/**
 * The launcher: lists the sections of R.array.section_titles and opens the one tapped, named by
 * the parallel R.array.section_classes (an activity, or the store link Market106110).
 */
public class MainActivity extends SherlockListActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActivityInitializer.initialize(this);
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
				getResources().getStringArray(R.array.section_titles)));
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// Titles and class names are matched by position, so both arrays must list the sections in
		// the same order.
		String name = getResources().getStringArray(R.array.section_classes)[position];
		if (name.equals(Market106110.class.getName())) {
			new Market106110().runIntent(this);
		} else {
			// setClassName with a context resolves the name within this app's package.
			startActivity(new Intent().setClassName(this, name));
		}
	}
}
