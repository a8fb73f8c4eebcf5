/*
 * Three sign-in paths: a YY name and password from the mine page, the same name with a wrong
 * password, and a new QQ account from the login screen. Checks cover the mine page texts, the
 * application's login state and cookies, and which backend requests were recorded.
 */
package com.dallevex.sylavio.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.widget.EditText;

import com.dallevex.sylavio.AppRunner;
import com.dallevex.sylavio.MyApplication;
import com.dallevex.sylavio.R;
import com.dallevex.sylavio.activity.MainActivity;
import com.dallevex.sylavio.activity.login.LoginActivity;
import com.dallevex.sylavio.activity.login.LoginSettingActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

/**
 * The first two tests reach the login screen by tapping the mine page's login row. The third opens
 * the login screen with the QQ agent registered.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    private AppRunner app;

    @Before
    public void setUp() throws Exception {
        app = new AppRunner();
    }

    @After
    public void tearDown() {
        app.stop();
        Screens.close();
    }

    @Test
    public void yyAccountSignsInFromTheMinePage() {
        ActivityController<MainActivity> main = Screens.launchMain();
        Fragment mine = Screens.openMine(main.get());
        // Before sign-in, the mine page shows its signed-out text.
        assertTrue(AppRunner.visibleTexts(mine.getView()).contains("未登录"));

        Screens.tap(mine.getView().findViewById(R.id.login_layout));
        LoginActivity login = Screens.opened(main.get(), LoginActivity.class);
        ((EditText) login.findViewById(R.id.login_name)).setText("brickwright");
        ((EditText) login.findViewById(R.id.login_pw)).setText("castle-2000");
        Screens.tap(login.findViewById(R.id.login_btn));
        // The login screen finishing marks a successful sign-in.
        AppRunner.waitFor("the login to finish", login::isFinishing);

        // Returns to the main screen so the mine page shows the signed-in profile.
        Screens.backTo(main);
        List<String> texts = AppRunner.visibleTexts(mine.getView());
        assertTrue(texts.toString(), texts.contains("Brickwright"));
        assertTrue(texts.contains("I build castles."));
        // brickwright maps to user 10001. A successful YY sign-in is followed by the app's own
        // login request, which sets a session cookie.
        assertEquals(10001, MyApplication.getInstance().getLoginUserId());
        assertTrue(app.backend.requests().contains("POST /api/m/mc/v7/user/login"));
        assertTrue(MyApplication.getInstance().getCookies().containsKey("session"));
    }

    @Test
    public void wrongPasswordIsRefusedBySignInService() {
        ActivityController<MainActivity> main = Screens.launchMain();
        Fragment mine = Screens.openMine(main.get());
        Screens.tap(mine.getView().findViewById(R.id.login_layout));
        LoginActivity login = Screens.opened(main.get(), LoginActivity.class);
        ((EditText) login.findViewById(R.id.login_name)).setText("brickwright");
        ((EditText) login.findViewById(R.id.login_pw)).setText("castle-1999");
        Screens.tap(login.findViewById(R.id.login_btn));

        // The YY sign-in refuses the password, so the app's login endpoint is never called.
        Screens.waitForToast(login.getString(R.string.udb_login_account_error));
        assertFalse(login.isFinishing());
        assertFalse(MyApplication.getInstance().isLoggedIn());
        assertFalse(app.backend.requests().contains("POST /api/m/mc/v7/user/login"));
    }

    @Test
    public void newQqAccountSignsInFromTheLoginScreenWithItsQqName() {
        LoginActivity login = Screens.loginScreenWith("com.tencent.mobileqq", "com.tencent.open.agent.AgentActivity");
        Screens.tap(login.findViewById(R.id.login_qq));
        // Here the QQ agent is started with a plain start, taken with getNextStartedActivity
        // rather than the for-result variant.
        Intent toQq = shadowOf(login).getNextStartedActivity();
        shadowOf(login).receiveResult(toQq, Activity.RESULT_OK, new Intent().putExtra("key_response",
                "{\"ret\":0,\"access_token\":\"6F42301496829A10049CAD5ED1A995B7\",\"expires_in\":\"7776000\",\"openid\":\"QQ0A11B2C3D4E5F60718293A4B5C6D7E\"}"));

        LoginSettingActivity settings = Screens.opened(login, LoginSettingActivity.class);
        // A new QQ account opens the settings screen with the nickname field already filled from
        // the QQ name.
        assertEquals("砖块匠", ((EditText) settings.findViewById(R.id.nickname_edit)).getText().toString());
        assertEquals("qq", MyApplication.getInstance().getLoginType());
        assertTrue(app.backend.requests().contains("POST /api/m/mc/v7/user/login_qq"));
    }
}
