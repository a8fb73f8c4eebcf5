package com.sylavio.app.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * View that can be handed touch events by its parent, for when a scrolling parent takes them
 * away: a press and release that stay within the touch slop count as a click.
 */
public class OptimizedClickView extends View {

	private float downX;
	private float downY;
	private boolean pressedInside = false;

	public OptimizedClickView(Context context) {
		super(context);
	}

	public OptimizedClickView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void handleTouch(MotionEvent event) {
		int touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				downX = event.getRawX();
				downY = event.getRawY();
				pressedInside = true;
				break;
			case MotionEvent.ACTION_MOVE:
				if (Math.abs(event.getRawX() - downX) > touchSlop || Math.abs(event.getRawY() - downY) > touchSlop) {
					pressedInside = false;
				}
				break;
			case MotionEvent.ACTION_UP:
				if (pressedInside) {
					pressedInside = false;
					performClick();
				}
				break;
			case MotionEvent.ACTION_CANCEL:
				pressedInside = false;
				break;
			default:
				break;
		}
	}
}
