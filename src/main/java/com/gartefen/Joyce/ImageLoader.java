/*
 * Sets a resource drawable on an image view, loaded with no theme.
 */
package com.gartefen.Joyce;

import android.content.res.Resources;
import android.widget.ImageView;

public final class ImageLoader {
	/** Shows the drawable in the view; the screens drop it again in onDestroy. */
	public static void setImage(ImageView view, Resources resources, int drawableId) {
		view.setImageDrawable(resources.getDrawable(drawableId, null));
	}
}
