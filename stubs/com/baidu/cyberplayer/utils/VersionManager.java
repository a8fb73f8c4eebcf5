package com.baidu.cyberplayer.utils;

import android.os.Build;

import java.util.Locale;

/**
 * Stand-in for the Baidu cyberplayer SDK's native-library version service (the Baidu service that
 * hands out the player's native libraries is not rebuilt). It tells the device's CPU type from the
 * ABIs the system reports, and answers the download-URL request with the address of the zip of the
 * libraries for that CPU type, which the stand-in backend serves (the app downloads it through its
 * server setting). Callbacks run on a new thread, as the SDK's network requests do not run on the
 * caller's thread.
 */
public class VersionManager {

    public enum CPU_TYPE {
        ARMV5_NORMAL, ARMV6_NORMAL, ARMV6_VFP, ARMV7_VFP, ARMV7_NEON, X86_NORMAL, MIPS_NORMAL
    }

    public interface RequestCpuTypeAndFeatureCallback {
        void onComplete(CPU_TYPE type, int errorCode);
    }

    public interface RequestDownloadUrlForCurrentVersionCallback {
        void onComplete(String url, int errorCode);
    }

    private static final int ERROR_NONE = 0;
    private static final int ERROR_UNSUPPORTED = -1;
    private static final String DOWNLOAD_URL = "http://cyberplayer.example/sdk/%s/cyberplayer-libs.zip";

    private static VersionManager instance;

    public static synchronized VersionManager getInstance() {
        if (instance == null) {
            instance = new VersionManager();
        }
        return instance;
    }

    public void getCurrentSystemCpuTypeAndFeature(int timeoutMs, String ak, String sk,
                                                  final RequestCpuTypeAndFeatureCallback callback) {
        final CPU_TYPE type = detectCpuType();
        new Thread(new Runnable() {
            @Override
            public void run() {
                callback.onComplete(type, type == null ? ERROR_UNSUPPORTED : ERROR_NONE);
            }
        }, "VersionManager").start();
    }

    public void getDownloadUrlForCurrentVersion(int timeoutMs, CPU_TYPE type, String ak, String sk,
                                                final RequestDownloadUrlForCurrentVersionCallback callback) {
        final String url = type == null ? null : String.format(DOWNLOAD_URL, type.name().toLowerCase(Locale.ENGLISH));
        new Thread(new Runnable() {
            @Override
            public void run() {
                callback.onComplete(url, url == null ? ERROR_UNSUPPORTED : ERROR_NONE);
            }
        }, "VersionManager").start();
    }

    private static CPU_TYPE detectCpuType() {
        String[] abis = Build.SUPPORTED_ABIS;
        String abi = abis != null && abis.length > 0 ? abis[0] : System.getProperty("os.arch", "");
        if (abi == null) {
            return null;
        }
        if (abi.startsWith("arm64") || abi.startsWith("armeabi-v7a")) {
            return CPU_TYPE.ARMV7_NEON;
        }
        if (abi.startsWith("armeabi")) {
            return CPU_TYPE.ARMV5_NORMAL;
        }
        if (abi.startsWith("x86") || abi.equals("amd64")) {
            return CPU_TYPE.X86_NORMAL;
        }
        if (abi.startsWith("mips")) {
            return CPU_TYPE.MIPS_NORMAL;
        }
        return null;
    }
}
