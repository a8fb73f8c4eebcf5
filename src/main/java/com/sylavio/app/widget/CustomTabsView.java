/*
 * Horizontally scrollable strip of radio-button tabs with a triangle indicator that slides under
 * the checked tab and keeps a ViewPager in step. The constructors build the container, the radio
 * group and a hidden indicator. init must then be called with the titles and the pager: it
 * measures the total width of the tabs, decides whether an external next view is needed, and lays
 * out equal-width tabs. Checking a tab, by touch or through setCurrentItem, moves the indicator,
 * scrolls the strip and sets the pager page. setTabLabel and clearTabLabel add or remove a red
 * circle badge on a tab.
 */
package com.sylavio.app.widget;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;

import com.dallevex.sylavio.MyApplication;
import com.dallevex.sylavio.R;
import com.sylavio.util.DensityUtil;

public class CustomTabsView extends HorizontalScrollView {

	private Context context;
	private RelativeLayout container;
	private int indicatorX = 0;
	private String[] titles;
	private int tabWidth;
	private ImageView indicator;
	private LayoutInflater inflater;
	private ViewPager viewPager;
	private ColorStateList textColors;
	private int indicatorOffset;
	private RadioGroup radioGroup;
	private int rightMargin;

	public CustomTabsView(Context context) {
		super(context);
		initViews(context);
	}

	public CustomTabsView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews(context);
	}

	public CustomTabsView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initViews(context);
	}

	/**
	 * @param context        activity
	 * @param titles         text
	 * @param pager          viewpager
	 * @param indicatorIV    next view
	 * @param nextViewMargin right margin because of next view
	 * @param rightMargin    right margin
	 * @param leftMargin     dp value used to measure the tabs' total width
	 * @param tabMargin      dp value used to measure the tabs' total width
	 */
	public void init(final Activity context, final String[] titles, ViewPager pager, ImageView indicatorIV,
			int nextViewMargin, int rightMargin, int leftMargin, int tabMargin) {
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		this.titles = titles;
		this.viewPager = pager;
		this.rightMargin = rightMargin;
		contentWidth = DensityUtil.measureTabsWidth(titles, DensityUtil.dpToPx(context, leftMargin), DensityUtil.dpToPx(context, tabMargin));
		// When the tabs are wider than the screen minus the right margin, the right margin becomes
		// nextViewMargin and the external view steps forward one tab per click; otherwise that
		// view is hidden.
		if (contentWidth > DensityUtil.getScreenWidth(this.context) - DensityUtil.dpToPx(this.context, this.rightMargin)) {
			this.rightMargin = nextViewMargin;
			if (indicatorIV != null) {
				indicatorIV.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Stops at the last tab, so the index never goes past titles.length - 1.
						if (currentIndex + 1 < titles.length) {
							setCurrentItem(currentIndex + 1);
						}
					}
				});

			}
		} else {
			if(indicatorIV!=null){
				indicatorIV.setVisibility(View.GONE);
			}
		}
		// layoutTabs throws a RuntimeException when titles is null or empty, so init needs at
		// least one title.
		layoutTabs();
	}

	/**
	 * Index of the checked tab. The check listener updates it, and setCurrentItem compares against
	 * it so the current tab is not clicked again.
	 */
	private int currentIndex = 0;

	/**
	 * The click reaches the RadioGroup check listener, which moves the indicator and the pager; an
	 * index with no button only updates currentIndex.
	 */
	public void setCurrentItem(int index) {
		if (currentIndex != index) {
			currentIndex = index;
			if (radioGroup.getChildAt(currentIndex) != null) {
				radioGroup.getChildAt(currentIndex).performClick();
			}
		}
	}

	/**
	 * Total width of the tabs in px from DensityUtil.measureTabsWidth; it is set by init and read
	 * by layoutTabs.
	 */
	private int contentWidth;

	private void initViews(Context context) {
		this.context = context;
		textColors = getResources().getColorStateList(R.color.checkbox_horizotal_color_top_tabs);
		RelativeLayout.LayoutParams containerLP = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
		container = new RelativeLayout(this.context);
		radioGroup = new RadioGroup(this.context);
		radioGroup.setOrientation(LinearLayout.HORIZONTAL);
		radioGroup.setLayoutParams(containerLP);
		container.addView(radioGroup);
		addView(container);

		// The indicator starts invisible and is shown by layoutTabs once the tab widths are known.
		if (indicator == null) {
			RelativeLayout.LayoutParams indicatorLP = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			indicatorLP.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.CENTER_HORIZONTAL);
			indicatorLP.setMargins(0, 0, 0, DensityUtil.dpToPx(MyApplication.getInstance(), 7));
			indicator = new ImageView(this.context);
			indicator.setBackgroundResource(R.drawable.indicator_tabs_trangle);
			indicator.setScaleType(ImageView.ScaleType.CENTER);
			indicator.setLayoutParams(indicatorLP);
			indicator.setVisibility(View.INVISIBLE);
			container.addView(indicator);
		}
	}

	private void layoutTabs() {

		indicator.setVisibility(View.VISIBLE);
		if (titles == null || titles.length <= 0) {
			throw new RuntimeException("tabs title is null");
		}
		int tabLength = titles.length;
		int minWidth = DensityUtil.getScreenWidth(context) - DensityUtil.dpToPx(context, this.rightMargin);
		// Tabs split the larger of the content width and the available width equally; e.g. 3 tabs
		// with 900 px available and 600 px of content get 300 px each.
		tabWidth = (contentWidth > minWidth) ? contentWidth / tabLength : minWidth / tabLength;
		updateIndicatorMargin();
		addTabButtons();
		radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Tab ids equal their indices (see addTab), so the checked id is used directly as
				// the child index and the pager page.
				if (radioGroup.getChildAt(checkedId) != null) {
					currentIndex = checkedId;
					animateIndicator(checkedId);
					viewPager.setCurrentItem(currentIndex);
				}
			}
		});
	}

	private void updateIndicatorMargin() {
		// The left margin is half of the tab width minus 58; e.g. a tab width of 300 gives a
		// margin of 121.
		indicatorOffset = (tabWidth - 58) / 2;
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) indicator.getLayoutParams();
		layoutParams.leftMargin = indicatorOffset;
		indicator.setLayoutParams(layoutParams);
	}

	private void addTabButtons() {
		if (titles != null) {
			for (int i = 0; i < titles.length; i++) {
				addTab(i, titles[i]);
			}
		}
	}

	private void addTab(int index, String title) {
		CustomRadioButton customRadioButton = new CustomRadioButton(context, null);
		customRadioButton.setDrawableWidth(20);
		customRadioButton.getPaint().setFakeBoldText(true);
		customRadioButton.setTextColor(textColors);
		customRadioButton.setGravity(Gravity.CENTER);
		customRadioButton.setTextSize(14);
		customRadioButton.setButtonDrawable(android.R.color.transparent);
		customRadioButton.setCompoundDrawables(null, null, null, null);
		// Only the first tab starts checked, and setId(index) ties each id to its position, which
		// the check listener relies on.
		customRadioButton.setChecked(index == 0);
		customRadioButton.setText(title);
		customRadioButton.setId(index);
		customRadioButton.setLayoutParams(new FrameLayout.LayoutParams(tabWidth, ViewGroup.LayoutParams.MATCH_PARENT));
		radioGroup.addView(customRadioButton);
	}

	private void animateIndicator(int index) {
		// Animates from the last end x to the new tab's x, and fillAfter holds the indicator
		// there. The view's layout position never changes, so indicatorX keeps the end point as
		// the start of the next animation.
		final TranslateAnimation animation = new TranslateAnimation(indicatorX, index * tabWidth, 0, 0);
		animation.setInterpolator(new LinearInterpolator());
		animation.setDuration(100);
		animation.setFillAfter(true);
		indicator.startAnimation(animation);
		indicatorX = index * tabWidth;
		// Scrolls to one tab left of the checked one so that its left neighbour stays in view.
		smoothScrollTo(indicatorX - tabWidth, 0);
	}

	/**
	 * Sets a red circle badge showing the label as the button's right compound drawable, which
	 * CustomRadioButton.onDraw places beside the text; a position with no button is ignored.
	 */
	public void setTabLabel(int position, String label) {
		if (radioGroup != null && radioGroup.getChildAt(position) != null) {
			CustomRadioButton button = (CustomRadioButton) radioGroup.getChildAt(position);
			TextDrawable drawable = TextDrawable.builder().defaults().textColor(Color.WHITE).typeface(Typeface.DEFAULT).fontSize(DensityUtil.dpToPx(context, 10)).toText().buildCircle(label, Color.RED);
			drawable.setBounds(0, -DensityUtil.dpToPx(context, 1), DensityUtil.dpToPx(context, 20), DensityUtil.dpToPx(context, 19));
			button.setCompoundDrawables(null, null, drawable, null);
		}
	}

	public void clearTabLabel(int position) {
		if (radioGroup != null && radioGroup.getChildAt(position) != null) {
			CustomRadioButton button = (CustomRadioButton) radioGroup.getChildAt(position);
			button.setCompoundDrawables(null, null, null, null);
		}
	}
}
