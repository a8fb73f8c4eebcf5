/*
 * Holds the activity weakly and sorts device angles, in degrees, into orientation constants that
 * subclasses use to set the activity's requested orientation.
 */
package com.dallevex.sylavio.activity.video;

import android.app.Activity;

import java.lang.ref.WeakReference;

/**
 * 对屏幕/显示朝向操作的抽象类
 */
public abstract class ScreenOrientationBase {

    /**
     * Portrait 1, landscape 0 and reverse landscape 8 equal the ActivityInfo SCREEN_ORIENTATION
     * values, so they can go straight to setRequestedOrientation. The value -100 marks an angle
     * that fits no range.
     */
    public static int PORTRAIT_ORIENTATION = 1;
    public static int LANDSCAPE_ORIENTATION = 0;
    public static int REVERSE_LANDSCAPE_ORIENTATION = 8;
    public static int UNSPECIFIED_ORIENTATION = -100;

    /**
     * Held weakly, so this object does not keep a finished activity reachable, and callers must
     * handle get() returning null.
     */
    protected WeakReference<Activity> activityRef = null;

    protected ScreenOrientationBase(Activity activity){
        bindActivity(activity);
    }

    protected void bindActivity(Activity activity) {
        activityRef = new WeakReference<Activity>(activity);
    }

    /**
     * The ranges do not overlap: 251–274 is landscape, 81–99 is reverse landscape, and 1–19 or
     * above 340 is portrait. Anything else, such as 45 or 0, yields UNSPECIFIED_ORIENTATION.
     */
    protected int angleToOrientation(int angle) {
        int orientation = UNSPECIFIED_ORIENTATION;
        if(isLandscapeAngle(angle)){
            orientation = LANDSCAPE_ORIENTATION;
        }
        else if(isReverseLandscapeAngle(angle)){
            orientation = REVERSE_LANDSCAPE_ORIENTATION;
        }
        else if(isPortraitAngle(angle)){
            orientation = PORTRAIT_ORIENTATION;
        }
        return orientation;
    }

    protected boolean isLandscapeAngle(int angle) {
        return  (250 < angle && angle < 275);
    }

    protected boolean isReverseLandscapeAngle(int angle) {
        return (80 < angle && angle < 100);
    }

    protected boolean isUpsideDownAngle(int angle){
        return (100 <= angle && angle <= 260);
    }

    protected boolean isPortraitAngle(int angle){
        return (angle > 0 && angle < 20) || angle > 340;
    }
}
