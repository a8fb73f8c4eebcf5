package com.sylavio.app.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.dallevex.sylavio.R;

/**
 * FrameLayout whose height follows its width at the aspectRatio attribute (width / height,
 * 16:9 when not given). With setAutoAspec(0) it measures like a plain FrameLayout.
 */
public class AutoAspectFrameLayout extends FrameLayout {

	private float aspectRatio = 16f / 9f;

	/**
	 * 1 keeps the aspect ratio, 0 fills as the layout params say.
	 */
	private int autoAspect = 1;

	public AutoAspectFrameLayout(Context context) {
		super(context);
	}

	public AutoAspectFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.AutoAspectFrameLayout);
		aspectRatio = ta.getFloat(R.styleable.AutoAspectFrameLayout_aspectRatio, aspectRatio);
		ta.recycle();
	}

	public void setAutoAspec(int autoAspect) {
		this.autoAspect = autoAspect;
		requestLayout();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (autoAspect == 1 && aspectRatio > 0) {
			int width = MeasureSpec.getSize(widthMeasureSpec);
			int height = (int) (width / aspectRatio);
			heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
