/*
 * Tests the settings screens against the backend's "userSettings" and "userRelas" rows:
 * notification and privacy switches, blacklist removal, logout, and system settings while signed
 * out. The switch tests build their screens with Robolectric controllers, destroy them, and only
 * then wait for the saved values in the user's settings row. flip drives WiperSwitch with raw
 * touch events, and pushOn reads the push library's private "enabled" field by reflection.
 */
package com.dallevex.sylavio.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.dallevex.sylavio.AppRunner;
import com.dallevex.sylavio.MyApplication;
import com.dallevex.sylavio.R;
import com.dallevex.sylavio.activity.MainActivity;
import com.dallevex.sylavio.activity.login.LoginActivity;
import com.dallevex.sylavio.activity.setting.BlacklistManage;
import com.dallevex.sylavio.activity.setting.MessageNotifySettings;
import com.dallevex.sylavio.activity.setting.PrivacySettings;
import com.dallevex.sylavio.activity.setting.SystemSettings;
import com.google.gson.JsonObject;
import com.sylavio.app.widget.WiperSwitch;
import com.umeng.message.PushAgent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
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
     * Read fresh on each call, so waits that poll it see later updates.
     */
    private JsonObject serverSettings(long userId) {
        return app.backend.find("userSettings", "userId", userId);
    }

    /**
     * A touch down and then up at (2, 2), 50 ms apart: a tap inside the switch's bounds delivered
     * as touch events.
     */
    private static void flip(WiperSwitch button) {
        long now = SystemClock.uptimeMillis();
        button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 2, 2, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 2, 2, 0));
    }

    private static boolean pushOn() throws Exception {
        // A private field, read by reflection; if it is renamed, this throws NoSuchFieldException.
        java.lang.reflect.Field enabled = PushAgent.class.getDeclaredField("enabled");
        enabled.setAccessible(true);
        return enabled.getBoolean(PushAgent.getInstance(MyApplication.getInstance()));
    }

    @Test
    public void pushSwitchOffStopsPushAndIsSavedForTheUser() throws Exception {
        app.signIn(10002);
        ActivityController<MessageNotifySettings> screen = Robolectric.buildActivity(MessageNotifySettings.class, new Intent()).setup();
        WiperSwitch push = (WiperSwitch) screen.get().findViewById(R.id.open_message_push_notify_btn);
        WiperSwitch replies = (WiperSwitch) screen.get().findViewById(R.id.comment_reply_notify_btn);
        // The reply switch turns on once user 10002's settings have loaded, so this marks the
        // loaded state.
        AppRunner.waitFor("the user's settings", replies::getChecked);
        assertFalse(((WiperSwitch) screen.get().findViewById(R.id.system_message_notify_btn)).getChecked());

        flip(push);
        // Turning push off must also turn off the reply switch.
        assertFalse(push.getChecked() || replies.getChecked());
        screen.pause().stop().destroy();

        // The save happens as the screen closes, so the server row is checked only after destroy.
        AppRunner.waitFor("the settings on the server", () -> serverSettings(10002).get("msgNotifyToast").getAsInt() == 0);
        assertEquals(0, serverSettings(10002).get("msgPrivateToast").getAsInt());
        assertEquals(0, serverSettings(10002).get("msgBizToast").getAsInt());
        assertFalse(pushOn());
    }

    @Test
    public void strangersAreKeptOutOfPrivateMessages() {
        app.signIn(10001);
        ActivityController<PrivacySettings> screen = Robolectric.buildActivity(PrivacySettings.class, new Intent()).setup();
        Screens.tap(screen.get().findViewById(R.id.private_message_layout));
        // Limits private messages to users the signed-in user follows, so strangers get msgUnknown
        // 0.
        Screens.tap(ShadowDialog.getLatestDialog().findViewById(R.id.radio_myattend));
        flip((WiperSwitch) screen.get().findViewById(R.id.open_my_message_board_btn));
        screen.pause().stop().destroy();

        AppRunner.waitFor("the settings on the server", () -> serverSettings(10001).get("msgUnknown").getAsInt() == 0);
        assertEquals(0, serverSettings(10001).get("msgBoard").getAsInt());
        // The notification setting was not touched and stays 1.
        assertEquals(1, serverSettings(10001).get("msgNotifyToast").getAsInt());
    }

    @Test
    public void blacklistedUserIsLetBackIn() {
        app.signIn(10002);
        PrivacySettings privacy = AppRunner.start(PrivacySettings.class, new Intent());
        Screens.tap(privacy.findViewById(R.id.blacklist_manage_layout));
        BlacklistManage blacklist = Screens.opened(privacy, BlacklistManage.class);
        ListView list = (ListView) blacklist.findViewById(R.id.list);
        // Names are matched trimmed, since they may carry trailing room for badges.
        AppRunner.waitFor("the blacklist", () -> Screens.shows(list, "CaveDiver"));

        // The row's button removes the blacklisted user.
        Screens.tap(UserHomeTest.rowOf(list, "CaveDiver").findViewById(R.id.btn));
        // Must equal the app's success message exactly.
        Screens.waitForToast("解除黑名单成功");
        assertFalse(Screens.shows(list, "CaveDiver"));
        // Relation 5 is the blacklist; none may remain from user 10002 to user 10003.
        assertFalse(Screens.related(app.backend, 10002, 10003, 5));
    }

    @Test
    public void logoutFromSystemSettingsSignsOut() {
        app.signIn(10001);
        ActivityController<MainActivity> main = Screens.launchMain();
        Fragment mine = Screens.openMine(main.get());
        Screens.tap(main.get().findViewById(R.id.sys_setting));
        SystemSettings settings = Screens.opened(main.get(), SystemSettings.class);
        Screens.tap(settings.findViewById(R.id.user_logout_btn));
        Screens.tap(ShadowDialog.getLatestDialog().findViewById(R.id.confirm));

        // Logout finishes the settings screen, signs out and clears the stored cookies.
        assertTrue(settings.isFinishing());
        assertFalse(MyApplication.getInstance().isLoggedIn());
        assertTrue(MyApplication.getInstance().getCookies().isEmpty());
        // The main screen is paused and resumed, as when the screen over it closes, so the mine
        // page can show the signed-out state.
        Screens.backTo(main);
        assertTrue(AppRunner.visibleTexts(mine.getView()).contains("未登录"));
    }

    @Test
    public void signedOutSettingsOfferLoginAndAbout() {
        SystemSettings settings = AppRunner.start(SystemSettings.class, new Intent());
        // Signed out, the logout button is hidden and the user row opens the login screen instead.
        assertEquals(View.GONE, settings.findViewById(R.id.user_logout_btn).getVisibility());
        Screens.tap(settings.findViewById(R.id.user_setting_layout));
        Screens.opened(settings, LoginActivity.class);
        Screens.tap(settings.findViewById(R.id.about_layout));
        Screens.opened(settings, com.dallevex.sylavio.activity.about.AboutActivity.class);
    }
}
