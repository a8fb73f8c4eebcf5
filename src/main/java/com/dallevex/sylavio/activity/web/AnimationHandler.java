/*
 * Static helpers that run a short view animation, combining a fade with a slide or a shrink, and
 * set the view's visibility from the animation listener. display fades in while sliding back from
 * a 200-pixel offset. disappear fades out while sliding 200 pixels away, then hides the view.
 * goneByScal fades and shrinks to nothing in 200 ms, then hides the view. Each call first clears
 * the view's current animation, so a new call replaces the old one.
 */
package com.dallevex.sylavio.activity.web;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;

public class AnimationHandler {

    private static final String TAG = "AnimationHandler";

    /**
     * 由上而下动画.
     */
    public static final int TOP_TO_BOTTOM = 0;

    /**
     * 由左而右动画.
     */
    public static final int LEFT_TO_RIGHT = 1;

    /**
     * 由右而左动画.
     */
    public static final int RIGHT_TO_LEFT = 2;

    /**
     * 由下而上动画.
     */
    public static final int BOTTOM_TO_TOP = 3;
    
    /**
     * SCALE_IN, SCALE_OUT, FADE_IN and FADE_OUT have no case in either switch, so passing them to
     * display or disappear leaves the offsets at 0,0 and gives a plain fade.
     */
    public static final int SCALE_IN = 4;
    
    public static final int SCALE_OUT = 5;

    public static final int FADE_IN = 6;

    public static final int FADE_OUT = 7;

    /**
     * Length in milliseconds used by the two-argument display and disappear overloads.
     */
    public static final int DURATION = 500;

    public static final int DURATION_SCALE = 300;

    public static void display(View v, int type) {
        display(v, type, DURATION);
    }

    public static void display(final View v, int type, int duration) {
            if (v == null) {
                    return;
            }

        // These are start offsets in pixels. For example, TOP_TO_BOTTOM starts 200 pixels above
        // (y0 = -200) and moves to 0, so the view drops into place.
        float x0 = 0, y0 = 0;
        switch (type) {
        case TOP_TO_BOTTOM:
            y0 = -200;
            x0 = 0;
            break;
        case BOTTOM_TO_TOP:
            y0 = 200;
            x0 = 0;
            break;
        case LEFT_TO_RIGHT:
            y0 = 0;
            x0 = -200;
            break;
        case RIGHT_TO_LEFT:
            y0 = 0;
            x0 = 200;
            break;
        }

        // Passing true makes the alpha and translate animations share the set's interpolator, so
        // both run in step.
        AnimationSet animSet = new AnimationSet(true);
        Animation alphaAnimation = new AlphaAnimation(0, 1);
        alphaAnimation.setDuration(duration);
        animSet.addAnimation(alphaAnimation);

        Animation anim = new TranslateAnimation(x0, 0, y0, 0);

        anim.setDuration(duration);
        animSet.addAnimation(anim);
        animSet.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                v.setVisibility(View.GONE);
            }
            
            @Override
            public void onAnimationRepeat(Animation animation) {
                
            }
            
            @Override
            public void onAnimationEnd(Animation animation) {
                v.setVisibility(View.VISIBLE);
            }
        });

        // Clearing first cancels whatever animation is still attached before the new set starts.
        v.clearAnimation();
        v.startAnimation(animSet);
    }

    public static void disappear(View v, int type) {
        disappear(v, type, DURATION);
    }

    public static void disappear(final View v, int type, int duration) {
                if (v == null) {
                        return;
                }
                // Here the offsets are end points rather than start points. For example,
                // TOP_TO_BOTTOM moves down to y = 200 while fading, so the view leaves in the
                // direction the name gives.
                float x0 = 0, y0 = 0;
                switch (type) {
        case TOP_TO_BOTTOM:
            y0 = 200;
            x0 = 0;
            break;
        case BOTTOM_TO_TOP:
            y0 = -200;
            x0 = 0;
            break;
        case LEFT_TO_RIGHT:
            y0 = 0;
            x0 = 200;
            break;
        case RIGHT_TO_LEFT:
            y0 = 0;
            x0 = -200;
            break;
                }

        Animation anim = new AlphaAnimation(1, 0);
        anim.setDuration(duration);

        Animation anim2 = new TranslateAnimation(0, x0, 0, y0);
        anim2.setDuration(duration);

        AnimationSet animSet = new AnimationSet(true);
        animSet.addAnimation(anim);
        animSet.addAnimation(anim2);
        animSet.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                v.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Hiding on end matters because the set does not keep its final transform, so
                // without it the view would snap back into sight once the animation finishes.
                v.setVisibility(View.GONE);
            }
        });
        v.clearAnimation();
        v.startAnimation(animSet);
    }
    
    public static void goneByScal(View v) {
        if (v == null) {
            return;
        }
        Animation anim = new AlphaAnimation(1, 0);
        anim.setDuration(200);

        // Scales both axes from 1 to 0 around the view's top-left corner, the default pivot for
        // this constructor.
        Animation anim2 = new ScaleAnimation(1, 0, 1, 0);
        anim2.setDuration(200);
        AnimationSet animSet = new AnimationSet(true);
        animSet.addAnimation(anim);
        animSet.addAnimation(anim2);
        animSet.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                v.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                v.setVisibility(View.GONE);
            }
        });

        v.clearAnimation();
        v.startAnimation(animSet);
    }

}
