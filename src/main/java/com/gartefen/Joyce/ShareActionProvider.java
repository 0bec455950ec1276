package com.gartefen.Joyce;

import android.content.Context;
import android.content.Intent;

/**
 * The share item's action provider (named by the menu's actionProviderClass).
 */
public class ShareActionProvider extends com.actionbarsherlock.widget.ShareActionProvider {
	public ShareActionProvider(Context context) {
		super(context);
	}

	/** The file that keeps the share history. */
	public void a(String historyFileName) {
		setShareHistoryFileName(historyFileName);
	}

	/** The intent shared. */
	public void a(Intent intent) {
		setShareIntent(intent);
	}
}
