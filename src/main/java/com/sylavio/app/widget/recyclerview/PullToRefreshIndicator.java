/*
 * Draws a 270-degree stroked arc and spins it by moving the arc's start angle with a repeating
 * ValueAnimator, one full turn per second. Attach, detach and visibility changes all pass through
 * updateAnimation, which creates the animator when the view is both shown and attached to a
 * window, and cancels and drops it otherwise. The animator's update listener and onDraw share the
 * degrees field: the listener writes the angle and requests a redraw, and onDraw reads it.
 */
package com.sylavio.app.widget.recyclerview;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;
import android.view.animation.LinearInterpolator;

/**
 * Spinning arc shown while the header refreshes. It turns while attached and visible.
 */
public class PullToRefreshIndicator extends View {

  /**
   * Side length used when the parent does not fix the size; at density 2 it becomes 60 px.
   */
  private static final int DEFAULT_SIZE_DP = 30;

  private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final RectF arcBounds = new RectF();
  /**
   * Start angle of the arc, from 0 to 360, written by the animator and read by onDraw.
   */
  private float degrees;
  /**
   * Non-null only while spinning; updateAnimation uses null to mean that a new animator has to be
   * built.
   */
  private ValueAnimator animator;

  public PullToRefreshIndicator(Context context) {
    super(context);
    paint.setStyle(Paint.Style.STROKE);
    paint.setStrokeCap(Paint.Cap.ROUND);
    // Stroke width of 2 dp in pixels; onDraw insets the arc bounds by this width so the stroke
    // stays inside the view.
    paint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
    paint.setColor(Color.WHITE);
  }

  public void setIndicatorColor(int color) {
    paint.setColor(color);
    invalidate();
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    int size = (int) (DEFAULT_SIZE_DP * getResources().getDisplayMetrics().density);
    // resolveSize keeps an exact parent size, caps the default at an at-most limit, and uses the
    // default unchanged when the size is unspecified.
    setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
  }

  @Override
  protected void onDraw(Canvas canvas) {
    float inset = paint.getStrokeWidth();
    arcBounds.set(inset, inset, getWidth() - inset, getHeight() - inset);
    canvas.drawArc(arcBounds, degrees, 270, false, paint);
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    updateAnimation();
  }

  @Override
  protected void onDetachedFromWindow() {
    // Called here because updateAnimation does not run on detach, and the infinitely repeating
    // animator would otherwise keep going.
    stopAnimation();
    super.onDetachedFromWindow();
  }

  @Override
  protected void onVisibilityChanged(View changedView, int visibility) {
    super.onVisibilityChanged(changedView, visibility);
    updateAnimation();
  }

  private void updateAnimation() {
    // isShown needs this view and every ancestor to be visible, and a null window token means the
    // view is not attached; the animator runs only when both hold.
    if (isShown() && getWindowToken() != null) {
      // A running animator is left alone, so repeated attach or visibility calls never stack extra
      // animators.
      if (animator == null) {
        animator = ValueAnimator.ofFloat(0, 360);
        animator.setDuration(1000);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
          @Override
          public void onAnimationUpdate(ValueAnimator animation) {
            degrees = (Float) animation.getAnimatedValue();
            invalidate();
          }
        });
        animator.start();
      }
    } else {
      stopAnimation();
    }
  }

  private void stopAnimation() {
    if (animator != null) {
      animator.cancel();
      // Cleared so that the next updateAnimation builds a fresh animator.
      animator = null;
    }
  }
}
