/*
 * A LinearLayout panel that reads its slide duration from XML attributes. It keeps a fade
 * animation and a listener that hides the panel with GONE when an animation it is attached to
 * ends. A nested SavedState parcels one int beyond the base view state.
 */
package com.gartefen.Joyce;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {
	
	/**
	 * 300 is also the fallback passed to getInt, so the value stays the same when the attribute is
	 * absent.
	 */
	private int duration = 300;

	private boolean isOpen = false;
	private Animation fadeAnimation = null;

	public SlidingPanel(Context context, AttributeSet attrs) {
		super(context, attrs);

		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);
		// The TypedArray must be recycled once read.
		duration = a.getInt(R.styleable.SlidingPanel_slideDuration, 
				            300);
		a.recycle();
		
		fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
	}
	
    /**
     * GONE also frees the panel's layout space, not just its pixels, once the animation finishes.
     */
    Animation.AnimationListener animationListener = new Animation.AnimationListener() {
        public void onAnimationEnd(Animation animation)  {
        	SlidingPanel.this.setVisibility(View.GONE);
        }
        public void onAnimationRepeat(Animation animation) {
        }
        public void onAnimationStart(Animation animation){
        }
    };

	static class SavedState extends BaseSavedState {
		int savedValue;

		/**
		 * Fields are read in the same order writeToParcel writes them, base state first and then
		 * the int, or the values would be misread.
		 */
		SavedState(Parcel in)  {
			super(in);
			savedValue = in.readInt();
		}

		@Override
		public void writeToParcel(Parcel out, int flags) {
			super.writeToParcel(out, flags);
			out.writeInt(savedValue);
		}

		/**
		 * Android finds this creator by the exact field name CREATOR when it rebuilds the state
		 * from a Parcel.
		 */
		public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {

			@Override
			public SavedState createFromParcel(Parcel source) {
				return new SavedState(source);
			}

			@Override
			public SavedState[] newArray(int size) {
				return new SavedState[size];
			}
		};
	}
}
