/*
 * Checks DateParser and FormatUtils: each accepted feed date form must give the same instant,
 * since 10:00 at +0200 is 08:00 at +0000. Any other text, including an impossible day, another
 * format or trailing words, must give null.
 */
package com.gartefen.Joyce;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class HelpersRulesTest {
	@Test
	public void dateParserReadsFeedDatesAndRefusesOtherText() {
		for (String date : new String[] { "Mon, 24 Jun 2024 08:00:00 +0000", "24 Jun 2024 10:00:00 +0200",
				" Mon,24 Jun 24 08:00 GMT" }) {
			assertEquals(date, 1719216000000L, DateParser.parse(date).getTime());
		}
		for (String text : new String[] { "", "last week", "31 Jun 2024 08:00:00 GMT", "2024-06-24T08:00:00Z",
				"24 Jun 2024 08:00:00 GMT and on" }) {
			assertNull(text, DateParser.parse(text));
		}
	}

	@Test
	public void formatUtilsShowsMinutesAndSecondsThenHours() {
		assertEquals("0:00", FormatUtils.formatTime(0));
		// 59999 ms shows as 0:59 because seconds are truncated, not rounded.
		assertEquals("0:59", FormatUtils.formatTime(59999));
		assertEquals("1:05", FormatUtils.formatDuration(65));
		assertEquals("1:00:00", FormatUtils.formatDuration(3600));
		// formatTime takes milliseconds and formatDuration seconds; 36125000 ms is 36125 s, that
		// is 10 h 2 min 5 s, hence "10:02:05".
		assertEquals("10:02:05", FormatUtils.formatTime(36125000));
	}
}
