/*
 * Radio button that draws its right compound drawable itself before the normal drawing. The
 * drawable is a square of drawableWidth dp (20 when unset), placed just after the centered text
 * (or the hint when there is no text) and centered vertically.
 */
package com.sylavio.app.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatRadioButton;
import android.util.AttributeSet;

import com.sylavio.util.DensityUtil;

public class CustomRadioButton extends AppCompatRadioButton {

	private int drawableWidth;

	public CustomRadioButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setDrawableWidth(int width) {
		this.drawableWidth = width;
	}

	@Override
	protected void onDraw(Canvas canvas) {

		Drawable[] drawables = this.getCompoundDrawables();
		if (null != drawables) {
			int padding = this.getCompoundDrawablePadding();
			int length = DensityUtil.dpToPx(getContext(), (drawableWidth == 0 ? 20 : drawableWidth));
			int bodyWidth = length;
			// Half the width, shifted by the padding difference, is where the centered text is
			// centered; adding half the text width gives its right edge. E.g. width 200, text 60
			// wide and no padding put the drawable at x 130, plus compound padding, minus 5 dp.
			int new_width = (this.getWidth() + this.getPaddingLeft() - this.getPaddingRight()) / 2;
			int new_height = (this.getHeight() + getPaddingTop() - getPaddingBottom()) / 2;
			final String title = getText().toString();
			Paint paint = getPaint();
			String label = title;
			if (title.isEmpty() && getHint() != null) {
				label = getHint().toString();
			}
			float titleWidth = paint.measureText(label) / 2;
			if (drawables[2] != null) {
				int width = (int) ((titleWidth + new_width) + padding - DensityUtil.dpToPx(getContext(), 5));
				int height = new_height - bodyWidth / 2;
				drawables[2].setBounds(width, height, width + bodyWidth, height + bodyWidth);
				canvas.save();
				drawables[2].draw(canvas);
				canvas.restore();
			}
		}
		// The drawable is drawn before super, so the text is painted on top of it.
		super.onDraw(canvas);
	}

}
