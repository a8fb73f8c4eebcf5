package com.sylavio.app.widget;

import android.content.Context;
import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * TextView with clickable spans that takes a touch only when it lands on a span, so taps on the
 * rest of the text still reach the row it sits in.
 */
public class SpanStrTextView extends TextView {

	private boolean spanHit;

	public SpanStrTextView(Context context) {
		super(context);
	}

	public SpanStrTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		spanHit = false;
		super.onTouchEvent(event);
		return spanHit;
	}

	/**
	 * Movement method that clicks the span under the finger and reports to a SpanStrTextView
	 * whether a span was hit.
	 */
	public static class ClickableMovementMethod extends LinkMovementMethod {

		private static ClickableMovementMethod instance;

		public static ClickableMovementMethod getInstance() {
			if (instance == null) {
				instance = new ClickableMovementMethod();
			}
			return instance;
		}

		@Override
		public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
			int action = event.getAction();
			if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_DOWN) {
				int x = (int) event.getX() - widget.getTotalPaddingLeft() + widget.getScrollX();
				int y = (int) event.getY() - widget.getTotalPaddingTop() + widget.getScrollY();
				Layout layout = widget.getLayout();
				int line = layout.getLineForVertical(y);
				int off = layout.getOffsetForHorizontal(line, x);
				ClickableSpan[] links = buffer.getSpans(off, off, ClickableSpan.class);
				if (links.length != 0) {
					if (action == MotionEvent.ACTION_UP) {
						links[0].onClick(widget);
					} else {
						Selection.setSelection(buffer, buffer.getSpanStart(links[0]), buffer.getSpanEnd(links[0]));
					}
					if (widget instanceof SpanStrTextView) {
						((SpanStrTextView) widget).spanHit = true;
					}
					return true;
				}
				Selection.removeSelection(buffer);
			}
			return false;
		}
	}
}
