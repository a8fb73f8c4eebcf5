package com.sylavio.app.widget.ZoomSupportViewPager.photoview;

import android.view.View;

/**
 * Listeners of {@link PhotoView}.
 */
public class PhotoViewListeners {

	/**
	 * A single tap anywhere on the view; x and y are in view coordinates.
	 */
	public interface OnViewTapListener {
		public void onViewTap(View view, float x, float y);
	}
}
