/*
 * Base activity that closes itself when the user swipes right across the screen. Every touch
 * passes through dispatchTouchEvent, which feeds a VelocityTracker and records the down point and
 * whether it lies in excludeRect. On release it compares distance and speed against the thresholds
 * and may call finish. The event is then always passed on to normal dispatch. onCreate converts
 * the thresholds from dp to pixels for the device and reports app start to the push agent.
 */
package com.dallevex.sylavio.activity.common;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.VelocityTracker;

import com.sylavio.util.DensityUtil;
import com.umeng.message.PushAgent;

public class GestureBackBaseActivity extends Activity {
    /**
     * These thresholds are static, so onCreate in any subclass instance rewrites them for all
     * instances. The initial values apply only until the first onCreate has run.
     */
    private static int velocityThreshold = 2000;
    private static int minDistance = 100;
    private static int maxDistance = 300;
    private static int maxVerticalOffset = 90;
    public boolean touchStartedInRect;
    /**
     * Compared with raw screen coordinates, so subclasses must set it in screen pixels. When it is
     * null, no area is excluded.
     */
    public Rect excludeRect;

    private float downX;
    private float downY;
    private float upX;
    private float upY;

    private VelocityTracker velocityTracker;

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        trackVelocity(ev);
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getRawX();
                downY = ev.getRawY();
                checkTouchStartInRect();
                break;
            case MotionEvent.ACTION_UP:
                // touches that started in the excluded rect never close the screen
                if (!touchStartedInRect) {
                    upX = ev.getRawX();
                    upY = ev.getRawY();

                    int dX = (int) (upX - downX);
                    int dY = (int) (upY - downY);

                    int yVelocity = computeYVelocity();
                    int xVelocity = computeXVelocity();

                    // a fast or medium rightward slide that is mostly horizontal closes the screen
                    if (dX > 0 && (xVelocity > velocityThreshold && dX > minDistance || dX > maxDistance)
                            && xVelocity > yVelocity && Math.abs(dX) > Math.abs(dY)
                            && Math.abs(dY) < maxVerticalOffset) {
                        finish();
                    }
                }
                // The tracker is released after every touch-up, and trackVelocity obtains a fresh
                // one on the next event.
                resetVelocityTracker();
                break;
            default:
                break;
        }
        return super.dispatchTouchEvent(ev);
    }

    private void checkTouchStartInRect() {
        if (excludeRect != null) {
            if ((downX >= excludeRect.left && downX <= excludeRect.right) &&
                    (downY >= excludeRect.top && downY <= excludeRect.bottom)) {
                touchStartedInRect = true;
            } else {
                touchStartedInRect = false;
            }
        } else {
            touchStartedInRect = false;
        }
    }

    private void trackVelocity(MotionEvent event) {
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(event);
    }

    private void resetVelocityTracker() {
        velocityTracker.recycle();
        velocityTracker = null;
    }

    private int computeYVelocity() {
        // Velocity is computed in pixels per second. Only its size is returned, so direction comes
        // from dX alone.
        velocityTracker.computeCurrentVelocity(1000);
        int velocity = (int) velocityTracker.getYVelocity();
        return Math.abs(velocity);
    }

    private int computeXVelocity() {
        velocityTracker.computeCurrentVelocity(1000);
        int velocity = (int) velocityTracker.getXVelocity();
        return Math.abs(velocity);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        minDistance = DensityUtil.dpToPx(this, 50);
        maxDistance = DensityUtil.dpToPx(this, 150);
        maxVerticalOffset = DensityUtil.dpToPx(this, 30);
        velocityThreshold = DensityUtil.dpToPx(this, 1000);
        PushAgent.getInstance(this).onAppStart();
    }
}
