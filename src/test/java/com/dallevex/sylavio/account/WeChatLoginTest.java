/*
 * Plays WeChat's half of the sign-in. The login button's outgoing request is read from the
 * application's started intents, and the reply is an intent started straight into the app's
 * WXEntryActivity with the SDK's reply extras. In these tests the code passed decides the outcome:
 * one code signs in the bound user 10003, another creates a new user, and a code already used is
 * refused.
 */
package com.dallevex.sylavio.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.dallevex.sylavio.AppRunner;
import com.dallevex.sylavio.MyApplication;
import com.dallevex.sylavio.R;
import com.dallevex.sylavio.activity.login.LoginActivity;
import com.dallevex.sylavio.activity.login.LoginSettingActivity;
import com.dallevex.sylavio.wxapi.WXEntryActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The login screen asks WeChat to sign in; WeChat hands its reply (an authorization code) to the app's WXEntryActivity, which
 * exchanges it and logs in at the backend.
 */
@RunWith(RobolectricTestRunner.class)
public class WeChatLoginTest {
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
     * The reply carries error code 0, the given code as the auth token and a fixed state string.
     */
    private static WXEntryActivity weChatReplies(String code) {
        // WeChat answers an app that has started: its start tasks (the cache clean among them) are done
        AppRunner.waitFor("the start tasks", () -> MyApplication.getInstance().isAllDone());
        Intent reply = new Intent(MyApplication.getInstance(), WXEntryActivity.class)
                .putExtra("_wxapi_command_type", 1)
                .putExtra("_wxapi_baseresp_errcode", 0)
                .putExtra("_wxapi_sendauth_resp_token", code)
                .putExtra("_wxapi_sendauth_resp_state", "sylavio_login");
        return AppRunner.start(WXEntryActivity.class, reply);
    }

    @Test
    public void boundWeChatAccountSignsInFromTheLoginScreen() {
        // The login screen is opened with WeChat's entry activity registered, so the login button
        // finds the app.
        LoginActivity login = Screens.loginScreenWith("com.tencent.mm", "com.tencent.mm.plugin.base.stub.WXEntryActivity");
        Screens.tap(login.findViewById(R.id.login_wx));
        // The request is started through the application context, so it is read from the
        // application's shadow. Its scope asks for user info.
        Intent toWeChat = shadowOf(MyApplication.getInstance()).getNextStartedActivity();
        assertEquals("snsapi_userinfo", toWeChat.getStringExtra("_wxapi_sendauth_req_scope"));

        weChatReplies("081aBcD2eFgH3iJkL4mNoP5qRsT6uV");
        // The login screen finishing marks a completed login. The checks below then expect user
        // 10003 signed in, login type "wx", and a call to the WeChat login endpoint.
        AppRunner.waitFor("the login screen to close", login::isFinishing);
        assertTrue(MyApplication.getInstance().isLoggedIn());
        assertEquals(10003, MyApplication.getInstance().getLoginUserId());
        assertEquals("wx", MyApplication.getInstance().getLoginType());
        assertTrue(app.backend.requests().contains("POST /api/m/mc/v7/user/login_weixin"));
    }

    @Test
    public void newWeChatAccountTakesItsWeChatAvatar() {
        WXEntryActivity entry = weChatReplies("071xYz2w3Ab4Cd5Ef6Gh7Ij8Kl9Mn0");
        // This code belongs to an account with no bound user, so the entry activity goes on to the
        // login settings screen.
        LoginSettingActivity settings = Screens.opened(entry, LoginSettingActivity.class);
        long userId = MyApplication.getInstance().getLoginUserId();
        // The avatar is stored in the background, so the test polls the backend's user row until
        // its avatar URL points at the app's face storage.
        AppRunner.waitFor("the WeChat avatar to be stored as the user's", () ->
                app.backend.find("users", "userId", userId).get("avatarUrl").getAsString().startsWith("http://sylavio.oss.example/sylavio/face/"));
        // The new user's id must be above 10003, the bound user's id.
        assertTrue(settings != null && userId > 10003);
    }

    @Test
    public void usedCodeIsRefused() {
        WXEntryActivity first = weChatReplies("081aBcD2eFgH3iJkL4mNoP5qRsT6uV");
        AppRunner.waitFor("the login", first::isFinishing);
        // Logs out so the second reply is handled as a fresh login.
        MyApplication.getInstance().logout(first);

        WXEntryActivity again = weChatReplies("081aBcD2eFgH3iJkL4mNoP5qRsT6uV");
        // A reused code is refused: a failure toast appears, the entry screen finishes and no
        // login is made.
        Screens.waitForToast("微信授权失败");
        assertTrue(again.isFinishing());
        assertFalse(MyApplication.getInstance().isLoggedIn());
    }
}
