package com.sylavio.app.widget;

import android.content.Context;
import android.view.View;

import com.sylavio.app.widget.ZoomSupportViewPager.photoview.PhotoView;
import com.sylavio.app.widget.ZoomSupportViewPager.photoview.PhotoViewListeners;

/**
 * Zoomable image that reports single taps to an {@link OnClickListenerNative}.
 */
public class ZoomImageView extends PhotoView {

	public ZoomImageView(Context context) {
		super(context);
	}

	public void setOnClickListenerNative(final OnClickListenerNative listener) {
		setOnViewTapListener(new PhotoViewListeners.OnViewTapListener() {
			@Override
			public void onViewTap(View view, float x, float y) {
				listener.onClick();
			}
		});
	}

	/**
	 * Fits the image, unzoomed, into the screen's size centered in the view.
	 */
	public void fitToScreen(int screenWidth, int screenHeight) {
		fitTo(screenWidth, screenHeight);
	}

	public interface OnClickListenerNative {
		public void onClick();
	}
}
