package com.dallevex.sylavio.activity.comment;

import android.animation.ValueAnimator;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

/**
 * Hides the comment page's top bar while the comment list scrolls up, and brings it back at the
 * list's top, by animating the bar's height.
 */
public class CommentTopBarHelper {

    private static final long DURATION_MILLIS = 200;

    /**
     * Shrinks the bar to the given height; 0 hides it.
     */
    public static void moveTopBar(RelativeLayout top, int height) {
        animateHeight(top, height);
    }

    public static void restoreTopBar(RelativeLayout top, int height) {
        animateHeight(top, height);
    }

    private static void animateHeight(final RelativeLayout top, int height) {
        ValueAnimator animator = ValueAnimator.ofInt(top.getHeight(), height);
        animator.setDuration(DURATION_MILLIS);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                ViewGroup.LayoutParams params = top.getLayoutParams();
                params.height = (Integer) animation.getAnimatedValue();
                top.setLayoutParams(params);
            }
        });
        animator.start();
    }
}
