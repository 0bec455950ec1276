/*
 * Parses feed date text by trying a fixed list of SimpleDateFormat patterns in turn, each strict
 * and required to consume the whole trimmed text.
 */
package com.gartefen.Joyce;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Reads the dates of podcast feeds (RSS pubDate): RFC 822, with or without the weekday and seconds,
 * two- or four-digit years, zone names or offsets.
 */
public final class DateParser {
	private static final String[] FORMATS = { "d MMM yy HH:mm:ss z", "d MMM yy HH:mm z" };

	/** The date the whole text gives, or null when it is in none of the forms above. */
	public static Date parse(String text) {
		// The RFC 822 weekday adds nothing and is sometimes wrong, so it is dropped.
		String t = text.trim().replaceFirst("^[A-Za-z]{3}, *", "");
		for (String pattern : FORMATS) {
			// A new format per call, since SimpleDateFormat is not thread-safe; Locale.US keeps
			// English month and zone names readable on any device.
			SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
			format.setLenient(false);
			ParsePosition position = new ParsePosition(0);
			Date date = format.parse(t, position);
			if (date != null && position.getIndex() == t.length()) {
				return date;
			}
		}
		return null;
	}
}
