package com.tencent.bugly.beta;

/**
 * Stand-in for Tencent Bugly's upgrade module (com.tencent.bugly:crashreport_upgrade): the upgrade
 * service is not rebuilt here, so a check asks no server and finds no upgrade; nothing is shown.
 */
public class Beta {
    public static void checkUpgrade(boolean isManual, boolean isSilence) {
    }
}
