/*
 * Exercises the in-app browser reached through CommonUtils.handleLink. An mctp link becomes a
 * McWebViewActivity whose url extra is the link in http form, and its pages call the app through
 * the JavaScript interface registered on the web view as mctools. Tests call those interface
 * methods by reflection and check what getUserInfo returns and that login leads to the login
 * screen. They also check that APK links and the page's clickDownload each queue exactly one
 * DownloadManager request, and that a page moved to a host outside the app's server gets no user
 * and starts no download. MainActivity is started before each test as the context every link is
 * handled from.
 */
package com.dallevex.sylavio.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.webkit.WebView;

import com.dallevex.sylavio.AppRunner;
import com.dallevex.sylavio.MyApplication;
import com.dallevex.sylavio.R;
import com.dallevex.sylavio.activity.MainActivity;
import com.dallevex.sylavio.activity.login.LoginActivity;
import com.dallevex.sylavio.activity.webview.McWebViewActivity;
import com.sylavio.app.util.CommonUtils;
import com.sylavio.util.CipherUtil;
import com.sylavio.util.SecretHolder;
import com.sylavio.util.network.HttpClientHolder;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URLDecoder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

/**
 * The in-app browser (McWebViewActivity) opened by an "mctp" link, the calls its pages make, and
 * the APK download that a link to an .apk starts (WebDownLoadApk).
 */
@RunWith(RobolectricTestRunner.class)
public class InAppBrowserTest {
    private AppRunner app;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        app = new AppRunner();
        main = AppRunner.start(MainActivity.class, new Intent(MyApplication.getInstance(), MainActivity.class));
    }

    @After
    public void tearDown() {
        app.stop();
    }

    private McWebViewActivity openBrowser(String link) {
        // handleLink only queues an intent on main, so that intent is taken and its activity
        // started here.
        CommonUtils.handleLink(main, link);
        return AppRunner.start(McWebViewActivity.class, shadowOf(main).getNextStartedActivity());
    }

    /**
     * Picks the first declared method whose name and number of parameters match, without checking
     * parameter types. setAccessible allows non-public methods, the result of invoke is returned
     * (null for a void method), and an AssertionError is thrown if nothing matches.
     */
    private static Object js(McWebViewActivity browser, String method, Object... args) throws Exception {
        Object bridge = shadowOf((WebView) browser.findViewById(R.id.web_view)).getJavascriptInterface("mctools");
        for (Method m : bridge.getClass().getDeclaredMethods()) {
            if (m.getName().equals(method) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                return m.invoke(bridge, args);
            }
        }
        throw new AssertionError("no bridge method " + method);
    }

    private static DownloadManager.Request onlyDownload() {
        ShadowDownloadManager downloads = shadowOf((DownloadManager) MyApplication.getInstance().getSystemService(Context.DOWNLOAD_SERVICE));
        // The count of 1 ensures a request exists, so the scan from id 0 upward stops at the first
        // id that has one.
        assertEquals(1, downloads.getRequestCount());
        for (long id = 0; ; id++) {
            if (downloads.getRequest(id) != null) {
                return downloads.getRequest(id);
            }
        }
    }

    @Test
    public void browserOpensTheLinkAndGivesItsPageTheSignedInUser() throws Exception {
        app.signIn(10001);
        McWebViewActivity browser = openBrowser("mctp://events.example/summer/12.html");
        assertEquals("http://events.example/summer/12.html", browser.getIntent().getStringExtra("url"));

        String token = (String) js(browser, "getUserInfo");
        // The token is URL-decoded and then decrypted with the app's secret, and it yields the
        // signed-in id "10001".
        assertEquals("10001", CipherUtil.decrypt(URLDecoder.decode(token, "UTF-8"), SecretHolder.getSecret()));

        View other = browser.findViewById(R.id.other_webview_btn);
        assertFalse(other.isShown());
        browser.findViewById(R.id.more_btn).performClick();
        // The other_webview_btn view is hidden until the more button is pressed.
        assertTrue(other.isShown());
        browser.findViewById(R.id.close_btn).performClick();
        assertTrue(browser.isFinishing());
    }

    @Test
    public void signedOutPageGetsNoUserAndCanAskForLogin() throws Exception {
        McWebViewActivity browser = openBrowser("mctp://events.example/summer/12.html");
        assertNull(js(browser, "getUserInfo"));
        js(browser, "login");
        // The page's login call opens LoginActivity from the browser.
        assertEquals(LoginActivity.class.getName(), shadowOf(browser).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void apkLinkIsDownloadedIntoTheDownloadFolder() throws Exception {
        // The APK is on the app's own server, whose address comes from the SERVER_SETTING system
        // property.
        String apk = System.getProperty(HttpClientHolder.SERVER_SETTING) + "/apk/skins-pack.apk";
        File old = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "temp.apk");
        old.getParentFile().mkdirs();
        // createNewFile returns true only if the file did not exist, so the deletion checked below
        // is of a file made by this test.
        assertTrue(old.createNewFile());

        CommonUtils.handleLink(main, apk);
        assertEquals("正在下载...", ShadowToast.getTextOfLatestToast());
        assertFalse("a previous download is removed first", old.exists());
        DownloadManager.Request request = onlyDownload();
        ShadowDownloadManager.ShadowRequest shadow = shadowOf(request);
        assertEquals(apk, shadow.getUri().toString());
        // The new download goes to temp.apk in the Download folder, the same name the earlier file
        // was deleted from.
        assertTrue(shadow.getDestination().toString().endsWith("/Download/temp.apk"));
        assertEquals(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED, shadow.getNotificationVisibility());
    }

    @Test
    public void browserPageCanStartAnApkDownload() throws Exception {
        McWebViewActivity browser = openBrowser("mctp://events.example/summer/12.html");
        String apk = System.getProperty(HttpClientHolder.SERVER_SETTING) + "/apk/summer-map.apk";
        js(browser, "clickDownload", apk);
        assertEquals(apk, shadowOf(onlyDownload()).getUri().toString());
    }

    @Test
    public void pageOutsideTheAppsServersGetsNoUserAndStartsNoDownload() throws Exception {
        app.signIn(10001);
        McWebViewActivity browser = openBrowser("mctp://events.example/summer/12.html");
        WebView web = (WebView) browser.findViewById(R.id.web_view);
        // Calling the client's shouldOverrideUrlLoading directly stands for the page moving to a
        // host outside the app's server.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://elsewhere.test/offer.html");

        assertNull(js(browser, "getUserInfo"));
        js(browser, "clickDownload", System.getProperty(HttpClientHolder.SERVER_SETTING) + "/apk/summer-map.apk");
        // The count is read directly because onlyDownload asserts exactly one request.
        assertEquals(0, shadowOf((DownloadManager) MyApplication.getInstance().getSystemService(Context.DOWNLOAD_SERVICE)).getRequestCount());
    }
}
