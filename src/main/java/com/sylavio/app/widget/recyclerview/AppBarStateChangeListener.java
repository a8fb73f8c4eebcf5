package com.sylavio.app.widget.recyclerview;

import android.support.design.widget.AppBarLayout;

/**
 * Reports when an AppBarLayout becomes fully expanded, fully collapsed, or in between; each state
 * is reported once when it is entered.
 */
public abstract class AppBarStateChangeListener implements AppBarLayout.OnOffsetChangedListener {

  public enum State {
    EXPANDED,
    COLLAPSED,
    IDLE
  }

  private State currentState = State.IDLE;

  @Override
  public final void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
    State state;
    if (verticalOffset == 0) {
      state = State.EXPANDED;
    } else if (Math.abs(verticalOffset) >= appBarLayout.getTotalScrollRange()) {
      state = State.COLLAPSED;
    } else {
      state = State.IDLE;
    }
    if (state != currentState) {
      currentState = state;
      onStateChanged(appBarLayout, state);
    }
  }

  public abstract void onStateChanged(AppBarLayout appBarLayout, State state);
}
