/*
 * Edit text that turns a short tap into a callback when the user is logged in, and opens login
 * instead when not. A tap is tracked by a pressed flag and the time of the down event. Turning
 * clicks off makes the view consume every touch without passing it on.
 */
package com.sylavio.app.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

import com.dallevex.sylavio.MyApplication;
import com.sylavio.app.util.CommonUtils;

public class ClickLinstenerEditText extends EditText {
	private boolean pressed = false;
	private long pressTime = 0;
	private OnClickEditTextListener clickListener;
	private boolean clickEnabled = true;

	public ClickLinstenerEditText(Context context) {
		super(context);
	}

	public ClickLinstenerEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ClickLinstenerEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public interface OnClickEditTextListener {
		public void onEditTextClick();
	}

	public void setOnClickEidtTextListener(OnClickEditTextListener listener) {
		this.clickListener = listener;
	}

	public void setClickEnable(boolean enable) {
		this.clickEnabled = enable;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (clickEnabled) {
			switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					pressed = true;
					pressTime = System.currentTimeMillis();
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					if (pressed) {
						// A tap counts only when ACTION_UP arrives less than 500 ms after
						// ACTION_DOWN; a cancel or a longer press only resets the state.
						if (event.getAction() == MotionEvent.ACTION_UP && System.currentTimeMillis() - pressTime < 500) {
							if (MyApplication.getInstance().isLoggedIn()) {
								if (clickListener != null) {
									clickListener.onEditTextClick();
								}
							} else {
								Context context = getContext().getApplicationContext();
								CommonUtils.gotoLogin(context, "", "");
								// Returning here skips both super and the reset below, so pressed
								// stays true until the next up or cancel event.
								return true;
							}
						}
						pressTime = 0;
						pressed = false;
					}
				// The up/cancel case falls through into default, which only breaks, so the event
				// still goes on to EditText.
				default:
					break;
			}
			return super.onTouchEvent(event);
		} else {
			// With clicks off, the event is consumed here and EditText's own touch handling never
			// runs.
			return true;
		}
	}
}
