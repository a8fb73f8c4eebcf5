/*
 * Handles one bottom view fixed at the right edge, revealed by dragging the surface left. Unlike
 * the library, it has no other drag edges or show modes, no swipe listeners and no public open or
 * open-status calls, so close() is the only way code can change the state.
 */
package com.daimajia.swipe;

import android.content.Context;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.ViewDragHelper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Stand-in for daimajia's AndroidSwipeLayout (com.daimajia.swipe:library, not served). As in the
 * library, the last child is the surface and the child before it the bottom view; the bottom view
 * sits at the right edge and is revealed by dragging the surface to the left.
 */
public class SwipeLayout extends FrameLayout {
    private final ViewDragHelper dragHelper;
    private boolean swipeEnabled = true;
    private boolean open;

    public SwipeLayout(Context context) {
        this(context, null);
    }

    public SwipeLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SwipeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        dragHelper = ViewDragHelper.create(this, new DragCallback());
    }

    public void setSwipeEnabled(boolean enabled) {
        swipeEnabled = enabled;
    }

    public void close() {
        slideTo(0);
        open = false;
    }

    private View getSurfaceView() {
        return getChildCount() == 0 ? null : getChildAt(getChildCount() - 1);
    }

    private View getBottomView() {
        return getChildCount() < 2 ? null : getChildAt(getChildCount() - 2);
    }

    private int bottomWidth() {
        View bottom = getBottomView();
        return bottom == null ? 0 : bottom.getMeasuredWidth();
    }

    private void slideTo(int left) {
        View surface = getSurfaceView();
        if (surface == null) {
            return;
        }
        if (ViewCompat.isLaidOut(this) && dragHelper.smoothSlideViewTo(surface, getPaddingLeft() + left, surface.getTop())) {
            ViewCompat.postInvalidateOnAnimation(this);
        } else {
            requestLayout();
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        View bottomView = getBottomView();
        if (bottomView != null) {
            int r = getWidth() - getPaddingRight();
            bottomView.layout(r - bottomView.getMeasuredWidth(), bottomView.getTop(), r, bottomView.getBottom());
        }
        View surface = getSurfaceView();
        if (surface != null && open) {
            surface.offsetLeftAndRight(-bottomWidth());
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!swipeEnabled || getBottomView() == null) {
            return super.onInterceptTouchEvent(ev);
        }
        return dragHelper.shouldInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!swipeEnabled || getBottomView() == null) {
            return super.onTouchEvent(event);
        }
        dragHelper.processTouchEvent(event);
        return true;
    }

    @Override
    public void computeScroll() {
        if (dragHelper.continueSettling(true)) {
            ViewCompat.postInvalidateOnAnimation(this);
        }
    }

    private class DragCallback extends ViewDragHelper.Callback {
        @Override
        public boolean tryCaptureView(View child, int pointerId) {
            return child == getSurfaceView();
        }

        @Override
        public void onViewCaptured(View capturedChild, int activePointerId) {
            if (getParent() != null) {
                getParent().requestDisallowInterceptTouchEvent(true);
            }
        }

        @Override
        public int getViewHorizontalDragRange(View child) {
            return bottomWidth();
        }

        @Override
        public int clampViewPositionHorizontal(View child, int left, int dx) {
            int min = getPaddingLeft() - bottomWidth();
            return Math.max(min, Math.min(left, getPaddingLeft()));
        }

        @Override
        public int clampViewPositionVertical(View child, int top, int dy) {
            return child.getTop();
        }

        @Override
        public void onViewReleased(View releasedChild, float xvel, float yvel) {
            int offset = getPaddingLeft() - releasedChild.getLeft();
            boolean toOpen = xvel < 0 || (xvel == 0 && offset > bottomWidth() / 2);
            open = toOpen;
            dragHelper.settleCapturedViewAt(getPaddingLeft() - (toOpen ? bottomWidth() : 0), releasedChild.getTop());
            ViewCompat.postInvalidateOnAnimation(SwipeLayout.this);
        }
    }
}
