/*
 * Draws the numbers around value centered vertically, skipping any out of range, with the middle
 * row in a larger black paint. A drag adds its travel to scrollOffset, which shifts the rows; each
 * half row crossed steps value by one and takes a row height back out. Releasing sets the offset
 * to 0, so the wheel snaps to the value it reached.
 */
package com.sylavio.app.widget.numberpicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Vertical wheel of the whole numbers from the minimum to the maximum value. The selected value
 * sits in the middle row; dragging the wheel changes it one row at a time.
 */
public class NumberPicker extends View {

	private static final int ROW_HEIGHT_DP = 40;
	private static final int SELECTED_TEXT_SIZE_SP = 20;
	private static final int TEXT_SIZE_SP = 16;

	private final Paint selectedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private int minValue = 0;
	private int maxValue = 0;
	private int value = 0;
	/**
	 * Always odd, so one row is the center.
	 */
	private int visibleItems = 3;
	/**
	 * Pixel shift of the rows during a drag, kept within half a row either way.
	 */
	private float scrollOffset = 0;
	private float lastY;

	public NumberPicker(Context context) {
		this(context, null);
	}

	public NumberPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		float scaledDensity = getResources().getDisplayMetrics().scaledDensity;
		selectedPaint.setTextAlign(Paint.Align.CENTER);
		selectedPaint.setTextSize(SELECTED_TEXT_SIZE_SP * scaledDensity);
		selectedPaint.setColor(Color.BLACK);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTextSize(TEXT_SIZE_SP * scaledDensity);
		paint.setColor(Color.GRAY);
	}

	/**
	 * The number of rows shown, the selected one in the middle; an even count shows one more.
	 */
	public void setVisibaleItems(int visibleItems) {
		// E.g. 4 becomes 5, 5 stays 5, and 0 becomes 1.
		this.visibleItems = visibleItems / 2 * 2 + 1;
		requestLayout();
	}

	public void setMinValue(int minValue) {
		this.minValue = minValue;
		setValue(value);
	}

	public void setMaxValue(int maxValue) {
		this.maxValue = maxValue;
		setValue(value);
	}

	/**
	 * The value is kept within the minimum and maximum.
	 */
	public void setValue(int value) {
		this.value = Math.max(minValue, Math.min(value, maxValue));
		invalidate();
	}

	public int getValue() {
		return value;
	}

	private float getRowHeight() {
		// Splits the laid-out height evenly, e.g. 600 px over 5 rows gives 120. Before layout a
		// row is 40 dp.
		return getHeight() > 0 ? (float) getHeight() / visibleItems : ROW_HEIGHT_DP * getResources().getDisplayMetrics().density;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// E.g. 3 rows at density 3.0 ask for 360 px.
		int height = (int) (visibleItems * ROW_HEIGHT_DP * getResources().getDisplayMetrics().density);
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				resolveSize(height, heightMeasureSpec));
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				lastY = event.getY();
				// Keeps the parent from taking over the vertical drag.
				getParent().requestDisallowInterceptTouchEvent(true);
				return true;
			case MotionEvent.ACTION_MOVE:
				float rowHeight = getRowHeight();
				scrollOffset += event.getY() - lastY;
				lastY = event.getY();
				// Pulling down shows smaller numbers, pushing up larger ones.
				while (scrollOffset > rowHeight / 2 && value > minValue) {
					// E.g. with rowHeight 120, an offset of 70 passes 60, so value drops by one
					// and the offset becomes -50.
					value--;
					scrollOffset -= rowHeight;
				}
				while (scrollOffset < -rowHeight / 2 && value < maxValue) {
					value++;
					scrollOffset += rowHeight;
				}
				// At either end of the range the loops stop, so this clamp keeps the offset from
				// growing past half a row.
				scrollOffset = Math.max(-rowHeight / 2, Math.min(scrollOffset, rowHeight / 2));
				invalidate();
				return true;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				scrollOffset = 0;
				invalidate();
				return true;
			default:
				return super.onTouchEvent(event);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float rowHeight = getRowHeight();
		float centerX = getWidth() / 2f;
		float centerY = getHeight() / 2f + scrollOffset;
		int half = visibleItems / 2;
		// One extra row on each side, so the row sliding in during a drag is already drawn.
		for (int i = -half - 1; i <= half + 1; i++) {
			int rowValue = value + i;
			if (rowValue < minValue || rowValue > maxValue) {
				continue;
			}
			Paint rowPaint = i == 0 ? selectedPaint : paint;
			// Subtracting half of ascent plus descent centers the text on the row's center line.
			float baseline = centerY + i * rowHeight - (rowPaint.descent() + rowPaint.ascent()) / 2;
			canvas.drawText(String.valueOf(rowValue), centerX, baseline, rowPaint);
		}
	}
}
