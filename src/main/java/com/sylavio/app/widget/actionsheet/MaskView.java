/*
 * Puts a translucent full-size layer into a host view group and fades it with alpha animations.
 * isShowing holds the logical state: show and hide return early when it already matches. Otherwise
 * they flip it at once and call the listener at once, not after the fade.
 */
package com.sylavio.app.widget.actionsheet;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.RelativeLayout;

/**
 * Dimmed layer added as the first child of the given view group, so it lies behind that group's
 * other children. It fades in and out; a tap on it hides it when it can be cancelled.
 */
public class MaskView extends RelativeLayout {

    /**
     * ARGB black with alpha 0x88 out of 0xFF, so what lies under the mask stays visible.
     */
    private static final int MASK_COLOR = 0x88000000;

    private boolean canCancel = true;
    private long durationMillis = 200L;
    private boolean isShowing = false;
    private OnMaskListener onMaskListener;

    public MaskView(Context context, ViewGroup targetView) {
        super(context);
        setBackgroundColor(MASK_COLOR);
        setVisibility(GONE);
        // Joining the host here means that building a MaskView is enough to attach it; it stays
        // GONE until show.
        targetView.addView(this, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // With canCancel false the tap is still taken by the mask but ignored.
                if (canCancel) {
                    hide();
                }
            }
        });
    }

    public void setCanCancel(boolean canCancel) {
        this.canCancel = canCancel;
    }

    public void setDurationMillis(long durationMillis) {
        this.durationMillis = durationMillis;
    }

    public void setOnMaskListener(OnMaskListener onMaskListener) {
        this.onMaskListener = onMaskListener;
    }

    public void show() {
        if (isShowing) {
            return;
        }
        isShowing = true;
        setVisibility(VISIBLE);
        clearAnimation();
        AlphaAnimation animation = new AlphaAnimation(0, 1);
        // The duration is read on each call, so setDurationMillis applies to the next show or
        // hide.
        animation.setDuration(durationMillis);
        startAnimation(animation);
        if (onMaskListener != null) {
            onMaskListener.onShow();
        }
    }

    /**
     * Hiding a mask that is not shown does nothing, so the listener hears each hide once.
     */
    public void hide() {
        if (!isShowing) {
            return;
        }
        isShowing = false;
        clearAnimation();
        AlphaAnimation animation = new AlphaAnimation(1, 0);
        animation.setDuration(durationMillis);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Checked again because show may have run during the fade; in that case the view
                // must stay visible.
                if (!isShowing) {
                    setVisibility(GONE);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        startAnimation(animation);
        if (onMaskListener != null) {
            onMaskListener.onHide();
        }
    }

    public interface OnMaskListener {
        public void onShow();

        public void onHide();
    }
}
