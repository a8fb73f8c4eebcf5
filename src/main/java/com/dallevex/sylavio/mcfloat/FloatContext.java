/*
 * Holds one application Context set through initContext and reads screen density from it or from a
 * given context.
 */
package com.dallevex.sylavio.mcfloat;

import android.content.Context;

/**
 * 保存通用mAppContext,放到一个类中统一处理
 */

public class FloatContext {
    private static Context mAppContext =null;

    public static void  initContext(Context context){
        mAppContext = context;
    }

    /**
     * initContext must run first, or mAppContext is still null.
     */
    public static float getDensity(){
        return mAppContext.getResources().getDisplayMetrics().density;
    }

    public static float getDensityWithContext(Context context){
        return context.getResources().getDisplayMetrics().density;
    }
}
