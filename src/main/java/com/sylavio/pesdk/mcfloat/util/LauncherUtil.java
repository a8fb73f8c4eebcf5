package com.sylavio.pesdk.mcfloat.util;

import android.content.SharedPreferences;

import com.dallevex.sylavio.MyApplication;

/**
 * The app's settings store: notification and privacy switches and their sync times.
 */
public class LauncherUtil {
    public static SharedPreferences getPrefs(int mode) {
        return MyApplication.getInstance().getSharedPreferences("launcher", mode);
    }
}
