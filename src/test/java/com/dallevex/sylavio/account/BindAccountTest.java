/*
 * Each test signs user 10001 in, opens the account screen and drives one binding through its
 * outside sign-in. For QQ, the activity result the QQ agent would send back is delivered by hand.
 * For YY, the bind screen's name and password fields are typed in and submitted. Success is
 * checked both in the user record held by app.backend and in the application's own copy. A refused
 * binding is checked by its toast, with the user's field left as an empty string.
 */
package com.dallevex.sylavio.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.dallevex.sylavio.AppRunner;
import com.dallevex.sylavio.MyApplication;
import com.dallevex.sylavio.R;
import com.dallevex.sylavio.activity.login.UserAccountActivity;
import com.dallevex.sylavio.activity.login.UserBindYYActivity;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The account screen binds a QQ account (through the QQ app) or a YY account (through the YY
 * sign-in) to the signed-in user.
 */
@RunWith(RobolectricTestRunner.class)
public class BindAccountTest {
    /**
     * A new runner per test, stopped again in tearDown.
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
     * Builds the result intent in the QQ agent's shape: a key_response extra holding JSON with ret
     * 0, a token, a lifetime and the openid. The token and openid are pasted in unescaped, so they
     * must not contain quotes.
     */
    private static Intent qqReply(String token, String openId) {
        return new Intent().putExtra("key_response",
                "{\"ret\":0,\"access_token\":\"" + token + "\",\"expires_in\":\"7776000\",\"openid\":\"" + openId + "\"}");
    }

    /**
     * Registers the QQ agent activity with the package manager so the intent the QQ entry starts
     * can resolve; user 10001 is signed in first.
     */
    private UserAccountActivity accountScreen(long userId) {
        app.signIn(userId);
        shadowOf(MyApplication.getInstance().getPackageManager()).addActivityIfNotPresent(
                new ComponentName("com.tencent.mobileqq", "com.tencent.open.agent.AgentActivity"));
        return AppRunner.start(UserAccountActivity.class, new Intent());
    }

    @Test
    public void qqAccountIsBoundThroughTheQqApp() {
        UserAccountActivity account = accountScreen(10001);
        Screens.tap(account.findViewById(R.id.user_account_qq_layout));
        // The tap starts the QQ agent for a result. This returns that intent, or null if nothing
        // was started, which would then fail on the next line.
        Intent toQq = shadowOf(account).getNextStartedActivityForResult().intent;
        assertEquals("com.tencent.mobileqq", toQq.getComponent().getPackageName());
        // Delivers the reply to the account screen's onActivityResult, matched to the intent it
        // started.
        shadowOf(account).receiveResult(toQq, Activity.RESULT_OK,
                qqReply("6F1C7A0B9E2D4C3B8A7F6E5D4C3B2A19", "QQE8F38474D4CB1389D9F061358D3638"));

        TextView status = (TextView) account.findViewById(R.id.user_account_qq_status);
        // The status row ends with the QQ nickname once the binding has come back from the
        // backend.
        AppRunner.waitFor("the bound QQ", () -> status.getText().toString().endsWith("砖块匠"));
        JsonObject user = app.backend.find("users", "userId", 10001);
        assertEquals("QQE8F38474D4CB1389D9F061358D3638", user.get("qqId").getAsString());
        assertEquals("QQE8F38474D4CB1389D9F061358D3638", MyApplication.getInstance().getQqId());
    }

    @Test
    public void qqAccountOfAnotherUserIsNotBound() {
        UserAccountActivity account = accountScreen(10001);
        Screens.tap(account.findViewById(R.id.user_account_qq_layout));
        Intent toQq = shadowOf(account).getNextStartedActivityForResult().intent;
        shadowOf(account).receiveResult(toQq, Activity.RESULT_OK,
                qqReply("A1B2C3D4E5F60718293A4B5C6D7E8F90", "QQC2729D39499FB39396B60937047B5B"));

        Screens.waitForToast("该QQ号已绑定其他账号");
        // A refused QQ leaves the server field as an empty string, while the application holds
        // null.
        assertEquals("", app.backend.find("users", "userId", 10001).get("qqId").getAsString());
        assertTrue(MyApplication.getInstance().getQqId() == null);
    }

    @Test
    public void yyAccountIsBoundAfterItsSignIn() {
        UserAccountActivity account = accountScreen(10001);
        Screens.tap(account.findViewById(R.id.user_account_yy_layout));
        // Screens.opened returns the activity that the tap started from the account screen.
        UserBindYYActivity bind = Screens.opened(account, UserBindYYActivity.class);
        ((EditText) bind.findViewById(R.id.login_name)).setText("lavaforge");
        ((EditText) bind.findViewById(R.id.login_pw)).setText("magma-flow-5");
        Screens.tap(bind.findViewById(R.id.login_btn));

        // The bind screen finishing is the sign that the binding succeeded.
        AppRunner.waitFor("the binding", bind::isFinishing);
        assertEquals("880010005", app.backend.find("users", "userId", 10001).get("yy").getAsString());
        // The backend's udbAccounts table links the YY uid to user 10001. This is a separate id
        // from the yy value on the user record.
        assertEquals(10001, app.backend.find("udbAccounts", "yyuid", 50010005).get("userId").getAsLong());
    }

    @Test
    public void yyAccountOfAnotherUserIsNotBound() {
        UserAccountActivity account = accountScreen(10001);
        Screens.tap(account.findViewById(R.id.user_account_yy_layout));
        UserBindYYActivity bind = Screens.opened(account, UserBindYYActivity.class);
        ((EditText) bind.findViewById(R.id.login_name)).setText("cavediver");
        ((EditText) bind.findViewById(R.id.login_pw)).setText("deep-down-3");
        Screens.tap(bind.findViewById(R.id.login_btn));

        Screens.waitForToast("该YY号已绑定其他账号");
        // A refused binding keeps the bind screen open.
        assertFalse(bind.isFinishing());
        assertEquals("", app.backend.find("users", "userId", 10001).get("yy").getAsString());
    }
}
