/*
 * Static helpers that ask ConnectivityManager about the active network and Environment and StatFs
 * about external storage. They also hold the name of the server environment in use.
 */
package com.sylavio.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.StatFs;

/**
 * Network state, and the server environment the app talks to.
 */
public class NetToolUtil {
    public static final String testEnvironment = "test";
    public static final String devEnv = "dev";

    /**
     * The environment in use; null is production.
     */
    public static String environment = null;

    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        // With no active network the info is null, and the result is false.
        return info != null && info.isConnected();
    }

    public static boolean isWifi(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        // The network must be both connected and of Wi-Fi type, so a connection over mobile data
        // gives false.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public static boolean isSdCardAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Free bytes on external storage.
     */
    public static long getSdCardAvailableSize() {
        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
        // StatFs.getAvailableBytes counts the bytes this app may use, which can be fewer than all
        // free bytes.
        return stat.getAvailableBytes();
    }

    private static NetworkInfo getActiveNetwork(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // When no ConnectivityManager is returned, this is treated as having no active network.
        return manager == null ? null : manager.getActiveNetworkInfo();
    }
}
