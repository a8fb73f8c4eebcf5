/*
 * Builds a WifiConfiguration for an open, WEP or WPA/WPA2 network and joins that network. connect
 * adds the configuration, registers a receiver through the subclass's register, then enables the
 * network and reconnects. The receiver waits for one of two broadcasts: a network-state change
 * showing a connection to the target SSID, or a supplicant disconnect with an authentication
 * error. finish turns either one into a single onConnectSuccess or onConnectFailed call and
 * unregisters the receiver. stateReceiver is the shared state that marks an attempt as pending, so
 * a new connect drops an earlier pending attempt without calling back.
 */
package com.sylavio.core.online.lan;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.sylavio.util.LogUtil;

import java.util.List;

/**
 * Joins a Wi-Fi network through WifiManager and reports the outcome once. Receivers go through
 * register/unregister so that the caller decides which context holds them.
 */
public abstract class WifiConnector {
    private static final String TAG = "WifiConnector";

    /**
     * Security types for createConfiguration; any other value means a WPA/WPA2 pre-shared key.
     */
    public static final int TYPE_OPEN = 1;
    public static final int TYPE_WEP = 2;

    /**
     * Null when the system service is unavailable; each public method that uses it checks for null
     * first.
     */
    private final WifiManager wifiManager;
    /**
     * Non-null only while a connect attempt is waiting; finish treats it as the sign that an
     * outcome is still owed, so broadcasts after the first outcome are ignored.
     */
    private BroadcastReceiver stateReceiver;
    /**
     * Kept in the same quoted form that createConfiguration produces, so that it can be compared
     * directly with the quoted name from getConnectionInfo.
     */
    private String targetSsid;

    public WifiConnector(Context context) {
        wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    public abstract void unregister(BroadcastReceiver receiver);

    /**
     * Subclasses choose the context that holds the receiver; the Intent returned is not read here.
     */
    public abstract Intent register(BroadcastReceiver receiver, IntentFilter filter);

    /**
     * Called at most once per connect call; an attempt replaced by a newer connect gets neither
     * callback.
     */
    public abstract void onConnectSuccess();

    public abstract void onConnectFailed();

    public void enableWifi() {
        if (wifiManager != null && !wifiManager.isWifiEnabled()) {
            wifiManager.setWifiEnabled(true);
        }
    }

    public void startScan() {
        if (wifiManager != null) {
            wifiManager.startScan();
        }
    }

    public List<ScanResult> getScanResults() {
        // Returns null when the service is missing, so callers have to handle null as well as an
        // empty list.
        return wifiManager == null ? null : wifiManager.getScanResults();
    }

    public WifiConfiguration createConfiguration(String ssid, String pwd, int type) {
        WifiConfiguration config = new WifiConfiguration();
        // WifiConfiguration expects a plain network name in double quotes; for example, MyNet
        // becomes "MyNet".
        config.SSID = quote(ssid);
        if (type == TYPE_OPEN) {
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        } else if (type == TYPE_WEP) {
            // A quoted WEP key is read as ASCII text, for example 5 or 13 characters for a 40-bit
            // or 104-bit key.
            config.wepKeys[0] = quote(pwd);
            config.wepTxKeyIndex = 0;
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
            config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
            config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
            config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
        } else {
            // A quoted preSharedKey is a passphrase; both WPA and RSN, each with CCMP or TKIP, are
            // allowed so that either kind of access point can match.
            config.preSharedKey = quote(pwd);
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
            config.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
            config.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
            config.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
            config.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
            config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
            config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
        }
        return config;
    }

    /**
     * Adds the network, switches to it, and waits for the connected (or authentication failed)
     * broadcast before calling back.
     */
    public void connect(WifiConfiguration config) {
        if (wifiManager == null || config == null) {
            onConnectFailed();
            return;
        }
        // addNetwork reports failure with a negative id, and that check happens before any
        // receiver is registered.
        int networkId = wifiManager.addNetwork(config);
        if (networkId < 0) {
            LogUtil.e(TAG, "addNetwork failed: " + config.SSID);
            onConnectFailed();
            return;
        }
        // The target and the receiver are set up before enableNetwork, so that a connection
        // broadcast arriving right after the switch is not missed.
        targetSsid = config.SSID;
        listenForResult();
        // Short-circuit evaluation means reconnect runs only if enableNetwork succeeded;
        // finish(false) both unregisters the receiver and reports the failure.
        if (!wifiManager.enableNetwork(networkId, true) || !wifiManager.reconnect()) {
            LogUtil.e(TAG, "enableNetwork failed: " + config.SSID);
            finish(false);
        }
    }

    private void listenForResult() {
        // Drops any receiver left over from an earlier attempt, so that only one is registered at
        // a time.
        stopListening();
        stateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(intent.getAction())) {
                    NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                    // The broadcast shows that some network connected; the SSID check against
                    // getConnectionInfo keeps a connection to a different network from counting.
                    WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                    if (info != null && info.isConnected() && wifiInfo != null
                            && targetSsid != null && targetSsid.equals(wifiInfo.getSSID())) {
                        finish(true);
                    }
                } else if (WifiManager.SUPPLICANT_STATE_CHANGED_ACTION.equals(intent.getAction())) {
                    SupplicantState state = intent.getParcelableExtra(WifiManager.EXTRA_NEW_STATE);
                    // The error defaults to 0 when the extra is absent, so only an explicit
                    // authentication error ends the attempt; other disconnects keep waiting.
                    int error = intent.getIntExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, 0);
                    if (state == SupplicantState.DISCONNECTED && error == WifiManager.ERROR_AUTHENTICATING) {
                        finish(false);
                    }
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
        register(stateReceiver, filter);
    }

    private void finish(boolean success) {
        // A null receiver means the outcome was already reported or the attempt was replaced, so
        // the call does nothing.
        if (stateReceiver == null) {
            return;
        }
        stopListening();
        if (success) {
            onConnectSuccess();
        } else {
            onConnectFailed();
        }
    }

    private void stopListening() {
        if (stateReceiver != null) {
            // Cleared before unregister, so that finish and stopListening see no receiver even if
            // unregister throws.
            BroadcastReceiver receiver = stateReceiver;
            stateReceiver = null;
            try {
                unregister(receiver);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
    }

    private static String quote(String value) {
        // Wraps the value as it is; a null value becomes the text null inside quotes.
        return "\"" + value + "\"";
    }
}
