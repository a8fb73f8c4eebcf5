/*
 * Image view that ignores its parent's measure specs and always sizes itself to the full screen
 * width minus a horizontal margin, with the height taken from a width-to-height ratio; both values
 * come from XML attributes, with defaults of 30 dp and 3.0.
 */
package com.sylavio.app.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import com.dallevex.sylavio.MyApplication;
import com.dallevex.sylavio.R;
import com.sylavio.util.DensityUtil;

public class AspectRatioImageView extends AppCompatImageView {

	/**
	 * the margin left and right .dp
	 */
	private int horizontalMargin;

	/**
	 * the ratio of width/height
	 */
	private float aspectRatio;

	public AspectRatioImageView(Context context) {
		super(context);
		initAttributes(context, null);
	}

	public AspectRatioImageView(Context context, @Nullable AttributeSet attrs) {
		super(context, attrs);
		initAttributes(context, attrs);
	}

	public AspectRatioImageView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initAttributes(context, attrs);
	}


	private void initAttributes(Context context, AttributeSet attrs) {
		TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView);
		// The margin is read as a plain int and converted from dp only at measure time; recycle
		// frees the TypedArray once both values are copied.
		horizontalMargin = ta.getInt(R.styleable.AspectRatioImageView_arImageView0_horizontalMargin, 30);
		aspectRatio = ta.getFloat(R.styleable.AspectRatioImageView_arImageView1_aspectRatio, 3.0f);
		ta.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// If dpToPx gives 90 px for 30 dp on a 1080 px screen, the width is 990 and, at ratio 3.0,
		// the height is 330; both specs are EXACTLY, so the parent cannot change them.
		int width = DensityUtil.getScreenWidth(MyApplication.getInstance()) - DensityUtil.dpToPx(MyApplication.getInstance(), horizontalMargin);
		int height = (int) (width / aspectRatio);
		super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
	}
}
