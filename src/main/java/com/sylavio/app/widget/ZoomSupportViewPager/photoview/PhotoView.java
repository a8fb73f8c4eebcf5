/*
 * Draws its drawable through two matrices. baseMatrix fits the image into the view, or into a
 * smaller centered area set by fitTo, and suppMatrix holds the user's zoom and pan on top of it.
 * Pinch, double tap and drag each post a change to suppMatrix and then call applyMatrix, which
 * combines the two, pulls the image back into bounds and hands it to the ImageView. A new
 * drawable, size or fit area rebuilds baseMatrix and resets suppMatrix, which drops any zoom and
 * pan.
 */
package com.sylavio.app.widget.ZoomSupportViewPager.photoview;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * ImageView that fits its image centered and lets it be pinched or double-tapped to zoom and
 * dragged while zoomed. A single tap goes to the view tap listener if one is set, else to the
 * click listener.
 */
public class PhotoView extends ImageView {

	/**
	 * Scale of suppMatrix over the fitted image: 1 is the fitted size, a double tap toggles to 2,
	 * and pinching stops at 3.
	 */
	private static final float MIN_SCALE = 1.0f;
	private static final float MID_SCALE = 2.0f;
	private static final float MAX_SCALE = 3.0f;

	private final Matrix baseMatrix = new Matrix();
	private final Matrix suppMatrix = new Matrix();
	private final Matrix drawMatrix = new Matrix();
	private final RectF displayRect = new RectF();
	private final float[] matrixValues = new float[9];
	private ScaleGestureDetector scaleDetector;
	private GestureDetector gestureDetector;
	private PhotoViewListeners.OnViewTapListener onViewTapListener;
	/**
	 * Zero means the whole view is the fit area.
	 */
	private int fitWidth;
	private int fitHeight;

	public PhotoView(Context context) {
		this(context, null);
	}

	public PhotoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Called on super because this class's own setScaleType ignores every call; matrix mode
		// makes setImageMatrix take effect.
		super.setScaleType(ScaleType.MATRIX);
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				float scale = getScale();
				float factor = detector.getScaleFactor();
				// A pinch that pushes past a limit it already sits at is dropped; otherwise the
				// factor is clamped so the scale lands within 1 to 3. E.g. scale 2.5 with factor
				// 1.5 becomes min(1.5, 3 / 2.5) = 1.2, ending at 3.
				if ((scale < MAX_SCALE || factor < 1f) && (scale > MIN_SCALE || factor > 1f)) {
					factor = Math.max(MIN_SCALE / scale, Math.min(factor, MAX_SCALE / scale));
					suppMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
					applyMatrix();
				}
				return true;
			}
		});
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				// Claiming the down event lets the detector see the rest of the gesture, so
				// scrolls and taps fire.
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				// The distances are the old position minus the new one, so they are negated to
				// move the image with the finger.
				suppMatrix.postTranslate(-distanceX, -distanceY);
				applyMatrix();
				return true;
			}

			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				if (onViewTapListener != null) {
					onViewTapListener.onViewTap(PhotoView.this, e.getX(), e.getY());
				} else {
					performClick();
				}
				return true;
			}

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				float scale = getScale();
				// Below 2 it zooms to 2 around the tap point, otherwise back to 1. E.g. at 1.4 the
				// posted factor is 2 / 1.4.
				float target = scale < MID_SCALE ? MID_SCALE : MIN_SCALE;
				suppMatrix.postScale(target / scale, target / scale, e.getX(), e.getY());
				applyMatrix();
				return true;
			}
		});
	}

	public void setOnViewTapListener(PhotoViewListeners.OnViewTapListener listener) {
		this.onViewTapListener = listener;
	}

	/**
	 * At scale 1 the image always fits the view centered, so other scale types are not used.
	 */
	@Override
	public void setScaleType(ScaleType scaleType) {
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		updateBaseMatrix();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		updateBaseMatrix();
	}

	/**
	 * Fits the image into a width x height area centered in the view, at scale 1.
	 */
	protected void fitTo(int width, int height) {
		this.fitWidth = width;
		this.fitHeight = height;
		updateBaseMatrix();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (getDrawable() == null) {
			return super.onTouchEvent(event);
		}
		scaleDetector.onTouchEvent(event);
		// Drags and taps are not tracked during a pinch, so a two-finger move does not also pan.
		if (!scaleDetector.isInProgress()) {
			gestureDetector.onTouchEvent(event);
		}
		// While zoomed in, drags move the image instead of the parent pager.
		if (getParent() != null) {
			getParent().requestDisallowInterceptTouchEvent(getScale() > MIN_SCALE || event.getPointerCount() > 1);
		}
		return true;
	}

	private float getScale() {
		suppMatrix.getValues(matrixValues);
		// Every scale posted to suppMatrix uses equal x and y factors, so the x scale is the zoom.
		return matrixValues[Matrix.MSCALE_X];
	}

	private void updateBaseMatrix() {
		Drawable drawable = getDrawable();
		int viewWidth = getWidth() - getPaddingLeft() - getPaddingRight();
		int viewHeight = getHeight() - getPaddingTop() - getPaddingBottom();
		if (drawable == null || viewWidth <= 0 || viewHeight <= 0) {
			return;
		}
		// The fit area is clipped to the view and centered in it. E.g. a 1080x1920 view with a
		// 1080x1600 fit area gives left 0 and top 160.
		int areaWidth = fitWidth > 0 ? Math.min(fitWidth, viewWidth) : viewWidth;
		int areaHeight = fitHeight > 0 ? Math.min(fitHeight, viewHeight) : viewHeight;
		float left = (viewWidth - areaWidth) / 2f;
		float top = (viewHeight - areaHeight) / 2f;
		RectF drawableRect = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
		RectF areaRect = new RectF(left, top, left + areaWidth, top + areaHeight);
		baseMatrix.setRectToRect(drawableRect, areaRect, Matrix.ScaleToFit.CENTER);
		suppMatrix.reset();
		applyMatrix();
	}

	/**
	 * Keeps the image on screen: smaller than the view it is centered, larger it cannot be dragged
	 * past its edges.
	 */
	private void applyMatrix() {
		Drawable drawable = getDrawable();
		if (drawable == null) {
			return;
		}
		drawMatrix.set(baseMatrix);
		drawMatrix.postConcat(suppMatrix);
		displayRect.set(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
		drawMatrix.mapRect(displayRect);
		int viewWidth = getWidth() - getPaddingLeft() - getPaddingRight();
		int viewHeight = getHeight() - getPaddingTop() - getPaddingBottom();
		float dx = 0;
		float dy = 0;
		// Both axes are handled alike: an image no wider than the view is centered, and a wider
		// one is shifted to close a gap at its left or right edge. E.g. a view 1000 wide and an
		// image 800 wide at left 50 give dx = 100 - 50 = 50.
		if (displayRect.width() <= viewWidth) {
			dx = (viewWidth - displayRect.width()) / 2 - displayRect.left;
		} else if (displayRect.left > 0) {
			dx = -displayRect.left;
		} else if (displayRect.right < viewWidth) {
			dx = viewWidth - displayRect.right;
		}
		if (displayRect.height() <= viewHeight) {
			dy = (viewHeight - displayRect.height()) / 2 - displayRect.top;
		} else if (displayRect.top > 0) {
			dy = -displayRect.top;
		} else if (displayRect.bottom < viewHeight) {
			dy = viewHeight - displayRect.bottom;
		}
		suppMatrix.postTranslate(dx, dy);
		// Rebuilt because the earlier drawMatrix lacks the correction just posted to suppMatrix.
		drawMatrix.set(baseMatrix);
		drawMatrix.postConcat(suppMatrix);
		setImageMatrix(drawMatrix);
	}
}
