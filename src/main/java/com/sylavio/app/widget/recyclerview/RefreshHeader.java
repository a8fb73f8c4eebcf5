/*
 * Shows a pull-to-refresh header whose visible height is the layout height of an inner container,
 * starting at 0 and growing as the user drags. onPull adds drag offsets to that height and
 * switches between normal and release-to-refresh once it passes headerHeight, the height measured
 * at construction. onRelease either starts refreshing and settles the header at headerHeight, or
 * collapses it to 0. finishRefreshing shows the done state and later calls resetHeader, which
 * collapses the header and then returns to normal. setState is the single place that swaps the
 * arrow and progress views, the arrow flips and the status text.
 */
package com.sylavio.app.widget.recyclerview;

import android.animation.ValueAnimator;
import android.content.Context;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dallevex.sylavio.R;

public class RefreshHeader extends LinearLayout {

  /**
   * The states are ordered so that the numeric checks in onPull (state <=
   * STATE_RELEASE_TO_REFRESH) and onRelease (state < STATE_REFRESHING) mean "not yet refreshing or
   * done".
   */
  public final static int STATE_NORMAL = 0;
  public final static int STATE_RELEASE_TO_REFRESH = 1;
  public final static int STATE_REFRESHING = 2;
  public final static int STATE_DONE = 3;
  /**
   * Measured once in initView; it is both the drag threshold for release-to-refresh and the height
   * the header holds while refreshing.
   */
  public int headerHeight;
  PullToRefreshIndicator indicator;
  private LinearLayout headerContainer;
  private ImageView arrowView;
  private SimpleView progressView;
  private TextView statusText;
  private Animation flipUpAnimation;
  private Animation flipDownAnimation;
  private int state = STATE_NORMAL;
  /**
   * Text shown in STATE_NORMAL; setNormalHint replaces it.
   */
  private int normalHint = R.string.listview_header_hint_normal;

  public RefreshHeader(Context context) {
    super(context);
    initView();
  }

  public RefreshHeader(Context context, @Nullable AttributeSet attrs) {
    super(context, attrs);
    initView();
  }

  private void initView() {
    headerContainer = (LinearLayout) LayoutInflater.from(getContext())
                                                   .inflate(R.layout.recyclerview_header_layout, null);
    LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    params.setMargins(0, 0, 0, 0);
    this.setLayoutParams(params);
    this.setPadding(0, 0, 0, 0);
    // The container starts at height 0, so the header is collapsed; bottom gravity keeps its
    // content pinned to the bottom edge as the height grows.
    addView(headerContainer,
      new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0));
    setGravity(Gravity.BOTTOM);
    arrowView = ((ImageView) findViewById(R.id.listview_header_arrow));
    statusText = ((TextView) findViewById(R.id.refresh_status_textview));
    progressView = ((SimpleView) findViewById(R.id.listview_header_progressbar));
    indicator = new PullToRefreshIndicator(getContext());
    indicator.setIndicatorColor(-4868683);
    progressView.setView(indicator);
    // fillAfter keeps the arrow at -180 degrees after the 180 ms flip, so flipDownAnimation can
    // rotate it back from there.
    flipUpAnimation = new RotateAnimation(0.0F, -180.0F, Animation.RELATIVE_TO_SELF, 0.5F,
      Animation.RELATIVE_TO_SELF, 0.5F);
    flipUpAnimation.setDuration(180L);
    flipUpAnimation.setFillAfter(true);
    flipDownAnimation = new RotateAnimation(-180.0F, 0.0F, Animation.RELATIVE_TO_SELF, 0.5F,
      Animation.RELATIVE_TO_SELF, 0.5F);
    flipDownAnimation.setDuration(180L);
    flipDownAnimation.setFillAfter(true);
    measure(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    headerHeight = getMeasuredHeight();
  }

  public void setArrowImageView(final int resId) {
    arrowView.setImageResource(resId);
  }

  public int getState() {
    return this.state;
  }

  /**
   * Returns early on an unchanged state, so animations and text change only on real transitions.
   * this.state still holds the old state until the last line, which lets the switch choose the
   * arrow animation: RELEASE to NORMAL plays flipDown, while REFRESHING to NORMAL only clears the
   * animation.
   */
  public void setState(int state) {
    if (state == this.state) {
      return;
    }
    if (state == STATE_NORMAL) {
      arrowView.setVisibility(View.VISIBLE);
      progressView.setVisibility(View.INVISIBLE);
    } else if (state == STATE_REFRESHING) {
      arrowView.setVisibility(View.INVISIBLE);
      progressView.setVisibility(View.VISIBLE);
      arrowView.clearAnimation();
      // Entering refreshing animates from wherever the drag left the header back to headerHeight.
      animateHeight(headerHeight);
    } else if (state == STATE_RELEASE_TO_REFRESH) {
      progressView.setVisibility(View.INVISIBLE);
      arrowView.setVisibility(View.VISIBLE);
    } else if (state == STATE_DONE) {
      arrowView.setVisibility(View.INVISIBLE);
      progressView.setVisibility(View.INVISIBLE);
    }
    switch (state) {
      case STATE_NORMAL:
        if (this.state == STATE_RELEASE_TO_REFRESH) {
          arrowView.startAnimation(flipDownAnimation);
        }
        if (this.state == STATE_REFRESHING) {
          arrowView.clearAnimation();
        }
        statusText.setText(normalHint);
        break;
      case STATE_RELEASE_TO_REFRESH:
        if (this.state != STATE_RELEASE_TO_REFRESH) {
          arrowView.clearAnimation();
          arrowView.startAnimation(flipUpAnimation);
          statusText.setText(R.string.listview_header_hint_release);
        }
        break;
      case STATE_REFRESHING:
        statusText.setText(R.string.refreshing);
        break;
      case STATE_DONE:
        statusText.setText(R.string.refresh_done);
        break;
      default:
    }
    // Stored only after the switch, because the switch compares against the previous state.
    this.state = state;
  }

  /**
   * Negative heights clamp to 0; there is no upper bound, so a drag can stretch the header past
   * headerHeight.
   */
  public void setVisibleHeight(final int height) {
    int clampedHeight = height;
    if (height < 0) {
      clampedHeight = 0;
    }
    LayoutParams layoutParams =
      (LayoutParams) headerContainer.getLayoutParams();
    layoutParams.height = clampedHeight;
    headerContainer.setLayoutParams(layoutParams);
  }

  public int getVisibleHeight() {
    return ((LayoutParams) headerContainer.getLayoutParams()).height;
  }

  /**
   * Runs for 300 ms, and each frame passes the interpolated value to setVisibleHeight.
   */
  private void animateHeight(final int height) {
    ValueAnimator animator = ValueAnimator.ofInt(getVisibleHeight(), height);
    animator.setDuration(300).start();
    animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
      @Override
      public void onAnimationUpdate(ValueAnimator animation) {
        setVisibleHeight((Integer) animation.getAnimatedValue());
      }
    });
    animator.start();
  }

  /**
   * A drag with a non-positive offset is ignored while the header is collapsed; otherwise the
   * offset is added to the height. Example with headerHeight 120: visible 100 plus offset 30 gives
   * 130, which is RELEASE_TO_REFRESH; a following offset of -20 gives 110, back to NORMAL. The
   * state is left alone once refreshing or done.
   */
  public void onPull(final float offset) {
    if (getVisibleHeight() > 0 || offset > 0)  {
      setVisibleHeight((int) offset + getVisibleHeight());
      if (state <= STATE_RELEASE_TO_REFRESH) {
        if (getVisibleHeight() > headerHeight) {
          setState(STATE_RELEASE_TO_REFRESH);
        } else {
          setState(STATE_NORMAL);
        }
      }
    }
  }

  /**
   * Shows the done text for 200 ms before resetHeader starts collapsing the header.
   */
  public void finishRefreshing() {
    setState(STATE_DONE);
    new Handler().postDelayed(new Runnable() {
      @Override
      public void run() {
        resetHeader();
      }
    }, 200);
  }

  /**
   * Like finishRefreshing, with the tip in place of the done text for delayMillis.
   */
  public void finishRefreshing(CharSequence tip, long delayMillis) {
    // setText runs after setState so the tip overwrites the done text, and the header is held at
    // headerHeight while the tip shows.
    setState(STATE_DONE);
    statusText.setText(tip);
    animateHeight(headerHeight);
    new Handler().postDelayed(new Runnable() {
      @Override
      public void run() {
        resetHeader();
      }
    }, delayMillis);
  }

  /**
   * The text on screen changes at once only in STATE_NORMAL; otherwise the new hint appears on the
   * next change to normal.
   */
  public void setNormalHint(int resId) {
    normalHint = resId;
    if (state == STATE_NORMAL) {
      statusText.setText(resId);
    }
  }

  /**
   * The collapse takes 300 ms, and the switch to normal comes at 500 ms, so the arrow and normal
   * hint reappear only after the header has shrunk.
   */
  public void resetHeader() {
    animateHeight(0);
    new Handler().postDelayed(new Runnable() {
      @Override
      public void run() {
        setState(STATE_NORMAL);
      }
    }, 500);
  }

  /**
   * Returns true only when this call starts a refresh. With headerHeight 120: a release at 150
   * from NORMAL or RELEASE enters REFRESHING, returns true and settles at 120. A release at 80
   * collapses to 0 and returns false. While already refreshing, the header animates back to 120
   * and the call returns false.
   */
  public boolean onRelease() {
    boolean isOnRefresh = false;
    int height = getVisibleHeight();
    if (height > headerHeight && state < STATE_REFRESHING) {
      setState(STATE_REFRESHING);
      isOnRefresh = true;
    }
    if (state == STATE_REFRESHING && height <= headerHeight) {
    }
    if (state != STATE_REFRESHING) {
      animateHeight(0);
    }
    if (state == STATE_REFRESHING) {
      animateHeight(headerHeight);
    }
    return isOnRefresh;
  }
}
