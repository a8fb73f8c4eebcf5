/*
 * Drives the share sheet with one post's title, content, page link and image link, then checks
 * what each platform button hands on. Each test registers the platform's target activity (or none)
 * so the package manager can resolve the app, taps that button and inspects the intent Robolectric
 * records instead of starting it. The QQ path is started for a result whose reply the test feeds
 * back by hand. WeChat is started without a result and is read from the application's queue.
 */
package com.dallevex.sylavio.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

import com.dallevex.sylavio.AppRunner;
import com.dallevex.sylavio.MyApplication;
import com.dallevex.sylavio.R;
import com.dallevex.sylavio.share.SharePlaformActivity;
import com.sylavio.model.entity.ShareEntity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;

/**
 * The share sheet, opened the way a post's share button opens it, hands the page to the chosen
 * platform's app.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {
    /**
     * Created fresh in setUp and stopped in tearDown, after the screens the test opened are
     * closed.
     */
    private AppRunner app;

    @Before
    public void setUp() throws Exception {
        app = new AppRunner();
    }

    @After
    public void tearDown() {
        Screens.close();
        app.stop();
    }

    /**
     * Passes the post under the extra key "ShareEntity". Its page and image links are later
     * matched literally against what the platforms receive.
     */
    private SharePlaformActivity shareSheet() {
        ShareEntity post = new ShareEntity();
        post.setTitle("Sky Castle tour");
        post.setContent("A castle above the clouds, with a working drawbridge.");
        post.setTagUrl("http://forum.example/tie/8801.html");
        post.setImgUrl("http://img.example/tie/8801.png");
        return AppRunner.start(SharePlaformActivity.class,
                new Intent(MyApplication.getInstance(), SharePlaformActivity.class).putExtra("ShareEntity", post));
    }

    /**
     * Registers an activity under the given package so queries for that app find it. Without it
     * the sheet takes the not-installed branch, as the Weibo test shows.
     */
    private static void install(String packageName, String activity) {
        shadowOf(MyApplication.getInstance().getPackageManager()).addActivityIfNotPresent(new ComponentName(packageName, activity));
    }

    @Test
    public void postIsSharedToQq() {
        install("com.tencent.mobileqq", "com.tencent.open.agent.AgentActivity");
        SharePlaformActivity share = shareSheet();
        Screens.tap(share.findViewById(R.id.share_qq));

        // The QQ hand-off is started for a result on the sheet itself, so it is taken from the
        // sheet's shadow rather than the application's.
        Intent toQq = shadowOf(share).getNextStartedActivityForResult().intent;
        Bundle params = toQq.getBundleExtra("key_params");
        assertEquals("action_share", toQq.getStringExtra("key_action"));
        assertEquals("http://forum.example/tie/8801.html", params.getString("targetUrl"));
        assertEquals("http://img.example/tie/8801.png", params.getString("imageUrl"));
        // Feeds back a reply whose JSON has ret 0, which the sheet must treat as success for the
        // toast below to appear.
        shadowOf(share).receiveResult(toQq, Activity.RESULT_OK, new Intent().putExtra("key_response", "{\"ret\":0}"));

        Screens.waitForToast(share.getString(R.string.weibosdk_share_success));
        // The result is handled asynchronously, so the test waits for the sheet to close after the
        // success toast.
        AppRunner.waitFor("the sheet to close", share::isFinishing);
    }

    @Test
    public void postIsHandedToWeChat() {
        install("com.tencent.mm", "com.tencent.mm.plugin.base.stub.WXEntryActivity");
        SharePlaformActivity share = shareSheet();
        Screens.tap(share.findViewById(R.id.share_wechat));

        ShadowApplication shadowApp = shadowOf(MyApplication.getInstance());
        Intent[] toWeChat = new Intent[1];
        // The array holds the intent because a lambda can only capture effectively final locals.
        // The poll repeats until the application's shadow records a start, because WeChat is
        // opened through the application context rather than the sheet.
        AppRunner.waitFor("WeChat to be opened", () -> (toWeChat[0] = shadowApp.getNextStartedActivity()) != null);
        assertEquals("com.tencent.mm", toWeChat[0].getComponent().getPackageName());
        assertEquals("http://forum.example/tie/8801.html", toWeChat[0].getStringExtra("_wxwebpageobject_webpageUrl"));
        assertEquals("Sky Castle tour", toWeChat[0].getStringExtra("_wxobject_title"));
    }

    @Test
    public void weiboWithoutItsAppClosesTheSheet() {
        SharePlaformActivity share = shareSheet();
        Screens.tap(share.findViewById(R.id.share_sina));
        // With no Weibo activity registered, the toast and the sheet's finish happen during the
        // tap itself, so both are checked without waiting.
        assertEquals("请安装微博客户端", Screens.toast());
        assertTrue(share.isFinishing());
    }
}
