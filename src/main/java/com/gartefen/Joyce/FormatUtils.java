/*
 * Formats play times as clock text and byte counts as sizes inside caller-given format strings;
 * times use Locale.US so their digits stay ASCII.
 */
package com.gartefen.Joyce;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

/**
 * Text for play times and download sizes.
 */
public final class FormatUtils {

	/** Milliseconds as m:ss, or h:mm:ss from an hour on. */
	public static String formatTime(int millis) {
		// The leftover milliseconds are dropped: 59999 ms shows as 0:59.
		return formatDuration(millis / 1000);
	}

	/** Seconds as m:ss, or h:mm:ss from an hour on. */
	public static String formatDuration(int s) {
		// E.g. 3725 s gives 1:02:05 and 125 s gives 2:05; minutes wrap at 60 only in the hour
		// form.
		return s >= 3600 ? String.format(Locale.US, "%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60)
				: String.format(Locale.US, "%d:%02d", s / 60, s % 60);
	}

	/** The format with the done and total sizes (e.g. "1.2 MB", "3.4 MB") as its two arguments. */
	public static String formatProgress(Context context, long done, long total, String format) {
		return String.format(format, Formatter.formatFileSize(context, done), Formatter.formatFileSize(context, total));
	}

	/** The format with the size (e.g. "1.2 MB") as its argument. */
	public static String formatSize(Context context, long bytes, String format) {
		return String.format(format, Formatter.formatFileSize(context, bytes));
	}

	/** Whole kilobytes, as a progress bar's int value. */
	public static int toKilobytes(long bytes) {
		// Truncates, so 1536 bytes give 1; the int cast wraps above about 2 TiB.
		return (int) (bytes / 1024);
	}
}
