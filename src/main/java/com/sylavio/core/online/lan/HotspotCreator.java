package com.sylavio.core.online.lan;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import com.sylavio.util.LogUtil;

import java.lang.reflect.Method;

/**
 * Opens a Wi-Fi hotspot with the given name and WPA2 password. WifiManager has no public call for
 * a named hotspot, so its setWifiApEnabled is reached by reflection; where the platform lacks it or
 * refuses, the failure is logged and false returned.
 */
public class HotspotCreator {
    private static final String TAG = "HotspotCreator";

    private final WifiManager wifiManager;

    public HotspotCreator(Context context) {
        wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    public boolean createHotspot(String ssid, String pwd) {
        if (wifiManager == null) {
            return false;
        }
        if (wifiManager.isWifiEnabled()) {
            wifiManager.setWifiEnabled(false);
        }
        WifiConfiguration config = new WifiConfiguration();
        config.SSID = ssid;
        config.preSharedKey = pwd;
        config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
        config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
        config.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
        config.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
        config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
        try {
            Method method = wifiManager.getClass().getMethod("setWifiApEnabled", WifiConfiguration.class, boolean.class);
            boolean started = (Boolean) method.invoke(wifiManager, config, true);
            if (!started) {
                LogUtil.e(TAG, "hotspot not started: " + ssid);
            }
            return started;
        } catch (Exception e) {
            LogUtil.e(TAG, "hotspot not available: " + e);
            return false;
        }
    }
}
