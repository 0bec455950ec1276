/*
 * A TextView that always reports itself focused, so a marquee keeps scrolling without real focus.
 * It passes focus changes on to TextView only when focus is gained, so losing focus does not stop
 * the scrolling.
 */
package com.gartefen.Joyce;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

public class ScrollingTextView extends TextView {
	public ScrollingTextView(Context context, AttributeSet attrs, int defType) {
		super(context, attrs, defType);
	}

	public ScrollingTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ScrollingTextView(Context context) {
		super(context);
	}

	@Override
	protected void onFocusChanged(boolean focused, int direction,
			Rect previouslyFocusedRect) {
		if(focused) {
			super.onFocusChanged(focused, direction, previouslyFocusedRect);
		}
	};

	@Override
	public void onWindowFocusChanged(boolean focused) {
		if (focused) {
			super.onWindowFocusChanged(focused);
		}
	}

	@Override
	public boolean isFocused() {
		return true;
	}
}
