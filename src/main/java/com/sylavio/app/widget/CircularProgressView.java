/*
 * Draws a translucent filled circle, a progress arc around its edge and centered text showing
 * either a custom string or the percentage. Attributes are read before the paints are built,
 * because the paints take their colors, stroke width and text size from them. setProgress triggers
 * a redraw, while setTextStr only takes effect on the next draw.
 */
package com.sylavio.app.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.dallevex.sylavio.R;
import com.sylavio.util.StringUtil;

public class CircularProgressView extends View {
	private float radius;
	private float strokeWidth;
	private int fillColor;
	private int strokeColor;
	private Paint fillPaint;
	private Paint strokePaint;
	private Paint textPaint;
	private int maxProgress = 100;
	private int progress = 0;
	private String textStr;
	private int centerX;
	private int centerY;
	private float textHeight;
	private float textWidth;
	private float arcRadius;

	public CircularProgressView(Context context) {
		super(context);
		readAttributes(context, null);
		initPaints();
	}

	public CircularProgressView(Context context, AttributeSet attrs) {
		super(context, attrs);
		readAttributes(context, attrs);
		initPaints();
	}

	public CircularProgressView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		readAttributes(context, attrs);
		initPaints();
	}

	private void readAttributes(Context context, AttributeSet attrs) {
		TypedArray attributes = context.getTheme().obtainStyledAttributes(attrs, R.styleable.CircularProgressView, 0, 0);
		radius = attributes.getDimension(R.styleable.CircularProgressView_cpv0_radius, 80);
		strokeWidth = attributes.getDimension(R.styleable.CircularProgressView_cpv1_strokeWidth, 10);
		fillColor = attributes.getColor(R.styleable.CircularProgressView_cpv2_fillColor, 0xffffffff);
		strokeColor = attributes.getColor(R.styleable.CircularProgressView_cpv3_strokeColor, 0xffffffff);
		// Puts the stroke's center on the circle's edge so the arc lies just outside the fill;
		// with radius 80 and stroke 10, the arc runs at radius 85 and covers 80 to 90.
		arcRadius = radius + strokeWidth / 2;
	}

	private void initPaints() {
		fillPaint = new Paint();
		fillPaint.setAntiAlias(true);
		fillPaint.setColor(fillColor);
		fillPaint.setStyle(Paint.Style.FILL);
		// Setting the alpha after the color replaces the color's own alpha, so the fill is always
		// drawn at 80/255 opacity.
		fillPaint.setAlpha(80);

		strokePaint = new Paint();
		strokePaint.setAntiAlias(true);
		strokePaint.setColor(strokeColor);
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setStrokeWidth(strokeWidth);

		textPaint = new Paint();
		textPaint.setAntiAlias(true);
		textPaint.setStyle(Paint.Style.FILL);
		textPaint.setARGB(0xff, 0xff, 0xff, 0xff);
		textPaint.setTextSize(radius / 2);
		Paint.FontMetrics fm = textPaint.getFontMetrics();
		// Text size is half the radius, and the line height is measured once here and reused by
		// every draw.
		textHeight = (int) Math.ceil(fm.descent - fm.ascent);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// The center comes from the view's current size on each draw, so the circle and arc stay
		// centered whatever the layout gives.
		centerX = getWidth() / 2;
		centerY = getHeight() / 2;
		// circle
		canvas.drawCircle(centerX, centerY, radius, fillPaint);

		// fill arc
		if (progress < 0) {
			//can't be progressed
		} else {
			RectF oval2 = new RectF();
			oval2.left = centerX - arcRadius;
			oval2.top = centerY - arcRadius;
			oval2.right = centerX - arcRadius + arcRadius * 2;
			oval2.bottom = centerY - arcRadius + arcRadius * 2;
			// The sweep starts at 12 o'clock (-90 degrees) and runs clockwise; e.g. progress 25 of
			// 100 sweeps 90 degrees.
			canvas.drawArc(oval2, -90, 360 * (progress / (float) maxProgress), false, strokePaint);

			String textStrPrint;
			if (!StringUtil.isEmpty(textStr)) {
				textStrPrint = textStr;
			} else {
				textStrPrint = progress + "%";
			}
			textWidth = textPaint.measureText(textStrPrint, 0, textStrPrint.length());
			// x is centered using the measured text width, and adding a quarter of the line height
			// to the center y lowers the baseline so the text sits near the middle.
			canvas.drawText(textStrPrint, centerX - textWidth / 2, centerY + textHeight / 4, textPaint);
		}
	}

	/**
	 * Both branches store the value; a negative value makes onDraw skip the arc and the text.
	 * postInvalidate lets this be called from a non-UI thread.
	 */
	public void setProgress(int progress) {
		if (progress < 0) {
			this.progress = progress;
		} else {
			this.progress = progress;
		}
		postInvalidate();
	}

	/**
	 * Does not invalidate, so new text appears on the next redraw; when StringUtil.isEmpty reports
	 * it empty, the percentage is shown instead.
	 */
	public void setTextStr(String string) {
		textStr = string;
	}
}
