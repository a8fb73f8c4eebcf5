/*
 * Decodes bytes into a Movie and sizes the view to it where the layout allows. In onDraw it picks
 * a frame from the elapsed time, scales it, and requests the next frame while animating.
 * movieStart stays 0 until the first draw after setBytes or startAnimation, which takes that
 * moment as time 0.
 */
package com.sylavio.app.widget.gifsupport;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView that plays a GIF given as bytes, scaled to fit and centered, between
 * {@link #startAnimation()} and {@link #stopAnimation()}.
 */
public class GifImageView extends ImageView {

	private Movie movie;
	private long movieStart = 0;
	private boolean animating = false;

	public GifImageView(Context context) {
		super(context);
		setLayerType(LAYER_TYPE_SOFTWARE, null);
	}

	public GifImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setLayerType(LAYER_TYPE_SOFTWARE, null);
	}

	/**
	 * Bytes that do not decode as a GIF leave the view without one.
	 */
	public void setBytes(byte[] bytes) {
		movie = bytes == null ? null : Movie.decodeByteArray(bytes, 0, bytes.length);
		movieStart = 0;
		requestLayout();
		invalidate();
	}

	public void startAnimation() {
		animating = true;
		movieStart = 0;
		invalidate();
	}

	public void stopAnimation() {
		animating = false;
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (movie == null) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			return;
		}
		setMeasuredDimension(resolveSize(movie.width(), widthMeasureSpec), resolveSize(movie.height(), heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (movie == null || movie.width() <= 0 || movie.height() <= 0) {
			super.onDraw(canvas);
			return;
		}
		long now = SystemClock.uptimeMillis();
		if (movieStart == 0) {
			movieStart = now;
		}
		int duration = movie.duration();
		// Wrapping by the duration loops the GIF: 2500 ms into a 1000 ms GIF shows the 500 ms
		// frame. When stopped or when the duration is zero, the first frame is shown.
		movie.setTime(animating && duration > 0 ? (int) ((now - movieStart) % duration) : 0);
		// The smaller ratio fits the whole movie in the view. E.g. a 300x200 view and a 100x100
		// movie give scale 2 and a left offset of 50.
		float scale = Math.min((float) getWidth() / movie.width(), (float) getHeight() / movie.height());
		canvas.save();
		canvas.translate((getWidth() - movie.width() * scale) / 2, (getHeight() - movie.height() * scale) / 2);
		canvas.scale(scale, scale);
		movie.draw(canvas, 0, 0);
		canvas.restore();
		if (animating) {
			postInvalidateOnAnimation();
		}
	}
}
