/*
 * Walks to screens off the main path and checks what they show and do. Robolectric only records
 * the activities the app starts, so next() fetches each recorded intent and the test starts that
 * screen itself through AppRunner. Downloads, Wi-Fi and the web view are checked through
 * Robolectric's shadows of the platform services.
 */
package com.dallevex.sylavio.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.dallevex.sylavio.AppRunner;
import com.dallevex.sylavio.R;
import com.dallevex.sylavio.activity.MainActivity;
import com.dallevex.sylavio.activity.about.AboutActivity;
import com.dallevex.sylavio.activity.appwall.AliAppWallActivity;
import com.dallevex.sylavio.activity.appwall.AppWallActivity;
import com.dallevex.sylavio.activity.setting.SystemSettings;
import com.sylavio.app.util.CommonUtils;
import com.sylavio.core.online.lan.LanWiFiConnectTestActivity;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

/**
 * The screens beside the main path: About, the app walls, the LAN test.
 */
@RunWith(RobolectricTestRunner.class)
public class SideScreensTest {
    private AppRunner app;

    @Before
    public void setUp() throws Exception {
        app = new AppRunner();
    }

    @After
    public void tearDown() {
        app.stop();
    }

    /**
     * Idles first, so a start posted to the main looper has been recorded before the intent is
     * taken.
     */
    private static Intent next() {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void aboutShowsTheVersionAndTheChannel() {
        MainActivity main = app.launch();
        main.findViewById(R.id.mine_layout).performClick();
        main.findViewById(R.id.setting).performClick();
        // The settings button on the Me tab leads here, checked by the class name in its intent.
        Intent settings = next();
        assertEquals(SystemSettings.class.getName(), settings.getComponent().getClassName());
        SystemSettings screen = AppRunner.start(SystemSettings.class, settings);
        screen.findViewById(R.id.about_layout).performClick();
        AboutActivity about = AppRunner.start(AboutActivity.class, next());

        assertEquals("当前版本 1.0", ((TextView) about.findViewById(R.id.version)).getText().toString());
        // Seven taps on the icon bring up a toast with the channel name; the prefix is matched as
        // spelled in the app.
        for (int i = 0; i < 7; i++) {
            about.findViewById(R.id.app_icon).performClick();
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("channal name: "));
    }

    @Test
    public void theAppWallListsTheServersAppsAndDownloadsOne() {
        MainActivity main = app.launch();
        CommonUtils.handleLink(main, "activity://{\"className\":\"" + AppWallActivity.class.getName() + "\"}");
        AppWallActivity wall = AppRunner.start(AppWallActivity.class, next());
        ListView list = (ListView) wall.findViewById(R.id.app_list);
        // More than two rows means the server's apps have arrived.
        AppRunner.waitFor("the apps", () -> list.getAdapter() != null && list.getAdapter().getCount() > 2);
        List<String> texts = AppRunner.visibleTexts(list);
        assertTrue(texts.toString(), texts.contains("Seed Finder") && texts.contains("Skin Studio"));

        Button download = (Button) list.getChildAt(1).findViewById(R.id.start_or_downlaod_btn);
        assertEquals("下载", download.getText().toString());
        // Storage is set as mounted and given block figures before the click, which then queues
        // request 0 with the row's app URL.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1024, 1024, 1024);
        download.performClick();
        DownloadManager downloads = (DownloadManager) wall.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals("http://apps.example/tool0.apk", shadowOf(shadowOf(downloads).getRequest(0)).getUri().toString());

        // Loading more after the first page shows the no-more-data toast. The ads endpoint is
        // still hit only once, so the wall asked for nothing further.
        wall.onLoadMore();
        AppRunner.waitFor("the end of the list", () -> wall.getString(R.string.no_more_data).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, app.backend.requests().stream().filter(r -> r.startsWith("GET /api/m/mc/v6/ads/4")).count());
    }

    @Test
    public void theAliAppWallOpensTheStorePageAndTipsOnce() {
        AliAppWallActivity store = AppRunner.start(AliAppWallActivity.class, new Intent());
        // The store page is loaded into the web view that is the content view's first child.
        assertTrue(shadowOf(firstWebView(store)).getLastLoadedUrl().startsWith("http://apps.yunos.com/app/double11.html"));
        assertEquals("应用推荐来自YunOS应用商店", ShadowToast.getTextOfLatestToast());
    }

    private static WebView firstWebView(android.app.Activity activity) {
        android.view.ViewGroup content = (android.view.ViewGroup) activity.findViewById(android.R.id.content);
        return (WebView) content.getChildAt(0);
    }

    @Test
    public void theLanTestJoinsAndHostsTheGamesWifi() {
        LanWiFiConnectTestActivity lan = AppRunner.start(LanWiFiConnectTestActivity.class, new Intent());
        Button join = (Button) lan.findViewById(com.sylavio.core.R.id.button1);
        Button host = (Button) lan.findViewById(com.sylavio.core.R.id.button2);
        assertEquals("点击连接Wifi", join.getText().toString());
        assertEquals("点击创建Wifi热点", host.getText().toString());

        WifiManager wifi = (WifiManager) lan.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // Wi-Fi starts off, so the join button must switch it on. It then adds a configuration
        // whose SSID carries quotes, the form the platform uses for plain network names.
        wifi.setWifiEnabled(false);
        join.performClick();
        assertTrue(wifi.isWifiEnabled());
        List<WifiConfiguration> networks = wifi.getConfiguredNetworks();
        assertEquals("\"gamebox\"", networks.get(networks.size() - 1).SSID);

        // Hosting a hotspot leaves the Wi-Fi client off.
        host.performClick();
        assertFalse("hosting turns the Wi-Fi client off", wifi.isWifiEnabled());
    }
}
