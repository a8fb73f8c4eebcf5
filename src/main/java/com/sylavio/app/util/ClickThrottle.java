/*
 * Debounces clicks and detects double taps by the wall-clock time between calls. Both checks share
 * lastClickTime, so mixing them on one instance changes the results of each.
 */
package com.sylavio.app.util;

public class ClickThrottle {
    private long intervalMs = 500;
    private long doubleClickMs = 300;
    private long lastClickTime = 0;

    public void setIntervalMs(long intervalMs) {
        this.intervalMs = intervalMs;
    }

    /**
     * 距上次点击未超过间隔时返回true
     */
    public boolean shouldThrottle() {
        long currentTime = System.currentTimeMillis();
        long timeInterval = currentTime - lastClickTime;

        // Every call resets lastClickTime, even a throttled one. With a 500 ms interval, taps at
        // 1000, 1400 and 1800 ms are all throttled after the first accepted tap.
        if (timeInterval > intervalMs) {
            lastClickTime = currentTime;
            return false;
        } else {
            lastClickTime = currentTime;
            return true;
        }
    }

    /**
     * 是否快速点击两下
     */
    public boolean isDoubleClick() {
        long thisClickTime = System.currentTimeMillis();

        if (thisClickTime - lastClickTime < doubleClickMs) {
            // Resetting to -1 makes the next gap huge, so a third quick tap starts a new pair.
            lastClickTime = -1;//使三击时无结果
            return true;
        } else {
            lastClickTime = thisClickTime;
            return false;
        }
    }
}
