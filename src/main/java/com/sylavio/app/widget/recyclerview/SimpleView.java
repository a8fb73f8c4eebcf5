/*
 * A FrameLayout whose content can be swapped: setView removes every existing child, then adds the
 * given view stretched to fill both width and height.
 */
package com.sylavio.app.widget.recyclerview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Holds exactly one child, the view last given to {@link #setView(View)}.
 */
public class SimpleView extends FrameLayout {

  public SimpleView(Context context) {
    super(context);
  }

  public SimpleView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public void setView(View view) {
    removeAllViews();
    addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
  }
}
