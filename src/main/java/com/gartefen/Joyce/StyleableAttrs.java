package com.gartefen.Joyce;

/**
 * The app's styleable attribute sets, as the custom views read them.
 */
public final class StyleableAttrs {
	public static final class Attrs {
		/** Index 0 is the panel's animation duration in ms. */
		public static final int[] SlidingPanel = R.styleable.SlidingPanel;
	}
}
