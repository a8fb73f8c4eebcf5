/*
 * Places RadioGroup children in wrapped rows: onMeasure and onLayout walk the visible children
 * with the same wrapping rule against the available width. Each child's footprint includes its
 * margins, and a row is as tall as its tallest child.
 */
package com.sylavio.app.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RadioGroup;

/**
 * RadioGroup that lays its buttons out left to right and starts a new line when the next one does
 * not fit. Child margins are kept.
 */
public class FlowRadioGroup extends RadioGroup {

	public FlowRadioGroup(Context context) {
		super(context);
	}

	public FlowRadioGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int maxWidth = MeasureSpec.getSize(widthMeasureSpec);
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int lineWidth = getPaddingLeft();
		int lineHeight = 0;
		int totalHeight = getPaddingTop();
		int usedWidth = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE) {
				continue;
			}
			measureChild(child, widthMeasureSpec, heightMeasureSpec);
			LayoutParams params = (LayoutParams) child.getLayoutParams();
			int childWidth = child.getMeasuredWidth() + params.leftMargin + params.rightMargin;
			int childHeight = child.getMeasuredHeight() + params.topMargin + params.bottomMargin;
			// A child starts a new row only when it would cross the right padding and the row
			// already holds something, so a child wider than the group gets a row alone. With
			// width 300, padding 10 and children 120 wide: the first ends at 130, the second at
			// 250 (250+10 fits), the third would need 380 and wraps. With an UNSPECIFIED width
			// everything stays on one row.
			if (widthMode != MeasureSpec.UNSPECIFIED && lineWidth + childWidth + getPaddingRight() > maxWidth
					&& lineWidth > getPaddingLeft()) {
				totalHeight += lineHeight;
				lineWidth = getPaddingLeft();
				lineHeight = 0;
			}
			lineWidth += childWidth;
			lineHeight = Math.max(lineHeight, childHeight);
			usedWidth = Math.max(usedWidth, lineWidth);
		}
		// The last row's height is added here because the loop adds a row only when wrapping.
		totalHeight += lineHeight + getPaddingBottom();
		// usedWidth already includes the left padding, since lineWidth starts from it.
		int width = widthMode == MeasureSpec.EXACTLY ? maxWidth : usedWidth + getPaddingRight();
		setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(totalHeight, heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int maxWidth = r - l;
		int x = getPaddingLeft();
		int y = getPaddingTop();
		int lineHeight = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE) {
				continue;
			}
			LayoutParams params = (LayoutParams) child.getLayoutParams();
			int childWidth = child.getMeasuredWidth() + params.leftMargin + params.rightMargin;
			int childHeight = child.getMeasuredHeight() + params.topMargin + params.bottomMargin;
			// Same test as in onMeasure, without the UNSPECIFIED case, because the final width is
			// known here.
			if (x + childWidth + getPaddingRight() > maxWidth && x > getPaddingLeft()) {
				x = getPaddingLeft();
				y += lineHeight;
				lineHeight = 0;
			}
			// Margins offset the child inside its slot, while x advances by the full footprint.
			int left = x + params.leftMargin;
			int top = y + params.topMargin;
			child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
			x += childWidth;
			lineHeight = Math.max(lineHeight, childHeight);
		}
	}
}
