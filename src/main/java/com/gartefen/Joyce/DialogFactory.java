/*
 * Builds the shared error alert with the app name as title; its OK button has no listener, so it
 * only dismisses.
 */
package com.gartefen.Joyce;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

/**
 * Builds dialog 0 of the screens: the app's error notice.
 */
public final class DialogFactory {
	public static Dialog createDialog(Activity activity) {
		return new AlertDialog.Builder(activity)
				.setTitle(R.string.app_name)
				.setMessage(R.string.error_dialog_message)
				.setPositiveButton(android.R.string.ok, null)
				.create();
	}
}
