/*
 * Builds a row of equal-width radio buttons from a string array and paints a bar under the checked
 * one. setTabs must run first: it fixes tabWidth, rebuilds the buttons and resets currentIndex.
 * setCurrentItemIndex then checks a button, scrolls and redraws, and dispatchDraw reads
 * currentIndex and tabWidth to place the bar.
 */
package com.sylavio.app.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.dallevex.sylavio.R;
import com.sylavio.util.DensityUtil;

/**
 * Horizontally scrolling row of tabs, columns of them filling the view's width, with a line
 * under the selected one. Only taps on a tab reach the listener.
 */
public class ScrollTabpage extends HorizontalScrollView {

	private static final int INDICATOR_HEIGHT_DP = 2;

	private final RadioGroup radioGroup;
	private final Paint indicatorPaint = new Paint();
	private ColorStateList textColors;
	/**
	 * Empty until setTabs, so the count, the bounds checks and drawing all work before any tabs
	 * exist.
	 */
	private String[] tabs = new String[0];
	private int tabWidth;
	private int currentIndex = 0;
	private OnSelectedListener onSelectedListener;

	public ScrollTabpage(Context context) {
		this(context, null);
	}

	public ScrollTabpage(Context context, AttributeSet attrs) {
		super(context, attrs);
		setHorizontalScrollBarEnabled(false);
		textColors = getResources().getColorStateList(R.color.checkbox_horizotal_color_top_tabs);
		// The bar takes the checked-state color of the list the labels use, or that list's
		// default, so it matches the selected label.
		indicatorPaint.setColor(textColors.getColorForState(new int[]{android.R.attr.state_checked},
				textColors.getDefaultColor()));
		radioGroup = new RadioGroup(context);
		radioGroup.setOrientation(LinearLayout.HORIZONTAL);
		// Wrap-content width lets the row grow wider than the view, which is what gives it room to
		// scroll.
		addView(radioGroup, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	/**
	 * Replaces the tabs; the first one is selected.
	 */
	public void setTabs(String[] tabs, int columns) {
		this.tabs = tabs;
		// Before layout getWidth is 0, so DensityUtil.getScreenWidth is used instead, and columns
		// of zero or less count as one. E.g. 1080 px over 4 columns gives tabWidth 270.
		int width = getWidth() > 0 ? getWidth() : DensityUtil.getScreenWidth(getContext());
		tabWidth = width / Math.max(1, columns);
		currentIndex = 0;
		radioGroup.removeAllViews();
		for (int i = 0; i < tabs.length; i++) {
			RadioButton button = new RadioButton(getContext());
			button.setButtonDrawable(android.R.color.transparent);
			button.setGravity(Gravity.CENTER);
			button.setTextColor(textColors);
			button.setText(tabs[i]);
			// Ids equal to positions let radioGroup.check(index) select a tab by its index.
			button.setId(i);
			final int index = i;
			button.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The tap has already checked the button; this call records the index, scrolls
					// and redraws before the listener is told.
					setCurrentItemIndex(index);
					if (onSelectedListener != null) {
						onSelectedListener.onSelected(ScrollTabpage.this, index);
					}
				}
			});
			radioGroup.addView(button, new RadioGroup.LayoutParams(tabWidth, ViewGroup.LayoutParams.MATCH_PARENT));
		}
		if (tabs.length > 0) {
			radioGroup.check(0);
		}
		invalidate();
	}

	public void setOnSelectedListener(OnSelectedListener onSelectedListener) {
		this.onSelectedListener = onSelectedListener;
	}

	/**
	 * Selects the tab and scrolls it into view, without calling the listener.
	 */
	public void setCurrentItemIndex(int index) {
		if (index < 0 || index >= tabs.length) {
			return;
		}
		currentIndex = index;
		radioGroup.check(index);
		// Puts the tab before the chosen one at the left edge. E.g. index 3 with tabWidth 270
		// scrolls to 540; indexes 0 and 1 scroll to 0.
		smoothScrollTo(Math.max(0, (index - 1) * tabWidth), 0);
		invalidate();
	}

	public int getCurrentItemIndex() {
		return currentIndex;
	}

	public int getTabCount() {
		return tabs.length;
	}

	public String getTabText(int index) {
		return tabs[index];
	}

	public void setTabTitle(int index, String title) {
		if (index >= 0 && index < tabs.length) {
			tabs[index] = title;
			((RadioButton) radioGroup.getChildAt(index)).setText(title);
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (tabs.length > 0) {
			int indicatorHeight = DensityUtil.dpToPx(getContext(), INDICATOR_HEIGHT_DP);
			int left = currentIndex * tabWidth;
			canvas.drawRect(left, getHeight() - indicatorHeight, left + tabWidth, getHeight(), indicatorPaint);
		}
	}

	public interface OnSelectedListener {
		public void onSelected(ScrollTabpage tabView, int index);
	}
}
