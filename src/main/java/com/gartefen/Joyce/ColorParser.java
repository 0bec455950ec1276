package com.gartefen.Joyce;

import android.graphics.Color;

public final class ColorParser {
	/** #RRGGBB, #AARRGGBB or a colour name; throws IllegalArgumentException for anything else. */
	public static int parse(String color) {
		return Color.parseColor(color);
	}
}
