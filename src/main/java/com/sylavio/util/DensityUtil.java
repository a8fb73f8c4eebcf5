package com.sylavio.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Paint;
import android.util.DisplayMetrics;
import android.util.TypedValue;

/**
 * Screen size and dp/px conversion.
 */
public class DensityUtil {

    /**
     * Text size of a tab title, in sp, as {@link #measureTabsWidth} measures it.
     */
    private static final int TAB_TEXT_SIZE_SP = 14;

    public static int dpToPx(Context context, float dp) {
        return (int) (dp * getDensity(context) + 0.5f);
    }

    public static float getDensity(Context context) {
        return context.getResources().getDisplayMetrics().density;
    }

    public static float applyDimension(Context context, int unit, float value) {
        return TypedValue.applyDimension(unit, value, context.getResources().getDisplayMetrics());
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    /**
     * The size of the activity's display as {width, height} in px.
     */
    public static int[] getScreenSize(Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return new int[]{metrics.widthPixels, metrics.heightPixels};
    }

    /**
     * Width in px of a row of tabs: the left margin, then each bold title at the tab text size
     * followed by the tab margin. Margins are in px.
     */
    public static int measureTabsWidth(String[] titles, int leftMargin, int tabMargin) {
        Paint paint = new Paint();
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, TAB_TEXT_SIZE_SP,
                Resources.getSystem().getDisplayMetrics()));
        paint.setFakeBoldText(true);
        float width = leftMargin;
        for (String title : titles) {
            width += paint.measureText(title) + tabMargin;
        }
        return (int) width;
    }
}
