/*
 * Test screen with two buttons that exercise the LAN Wi-Fi helpers. The first button builds an
 * anonymous WifiConnector whose register and unregister hooks put broadcast receivers on this
 * activity and whose success and failure callbacks only log. It then turns Wi-Fi on, starts a
 * scan, logs each SSID it gets back and connects to a fixed network. The second button builds a
 * HotspotCreator and asks it for a hotspot with fixed credentials. Each click makes a new helper,
 * so wifiConnector only ever holds the one from the latest click.
 */
package com.sylavio.core.online.lan;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.Button;

import com.sylavio.core.R;
import com.sylavio.util.LogUtil;

import java.util.List;

public class LanWiFiConnectTestActivity extends Activity {
    private Button connectButton, hotspotButton;
    /**
     * Set to this activity in onCreate so the anonymous click listeners have a Context to hand to
     * the helpers.
     */
    private Context context = null;
    private WifiConnector wifiConnector;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        this.context = this;
        setContentView(R.layout.activity_test);
        connectButton = (Button) findViewById(R.id.button1);
        hotspotButton = (Button) findViewById(R.id.button2);


        //SET TEXT
        connectButton.setText("点击连接Wifi");
        hotspotButton.setText("点击创建Wifi热点");
        connectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new connector replaces the old one on every click, so receivers registered by
                // an earlier connector are no longer reachable through this field.
                wifiConnector = new WifiConnector(context) {
                    @Override
                    public void unregister(BroadcastReceiver receiver) {
                        LanWiFiConnectTestActivity.this.unregisterReceiver(receiver);
                    }

                    @Override
                    public Intent register(BroadcastReceiver receiver, IntentFilter filter) {
                        LanWiFiConnectTestActivity.this.registerReceiver(receiver, filter);
                        return null;
                    }

                    @Override
                    public void onConnectSuccess() {
                        Log.v("WiFiConnectTestActivity", "have connected success!");
                        Log.v("WiFiConnectTestActivity", "###############################");
                    }

                    @Override
                    public void onConnectFailed() {
                        Log.v("WiFiConnectTestActivity", "have connected failed!");
                        Log.v("WiFiConnectTestActivity", "###############################");
                    }
                };
                wifiConnector.enableWifi();
                wifiConnector.startScan();
                List<ScanResult> ssids = wifiConnector.getScanResults();
                // A null list only skips the logging loop; the connect call below still runs.
                if (ssids != null) {
                    for (ScanResult info : ssids) {
                        LogUtil.d("WiFiConnectTestActivity", "ssid=" + info.SSID);
                    }
                }
                wifiConnector.connect(wifiConnector.createConfiguration("gamebox", "123456", 19));

            }
        });

        //  创建Wifi
        hotspotButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Kept local to the click, so nothing in the activity keeps a reference to the
                // creator afterwards.
                HotspotCreator hotspotCreator = new HotspotCreator(context);

                hotspotCreator.createHotspot("gamebox", "123456");
            }
        });

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false means no options menu is shown for this screen.
        return false;
    }


    @Override
    public void onResume() {

        super.onResume();
        Log.d("Rssi", "Registered");

    }

    @Override
    public void onPause() {

        super.onPause();
        Log.d("Rssi", "Unregistered");

    }
}
