/*
 * Drives phone registration through the screens. openRegister goes from the account screen through
 * the YY bind screen to the register screen, each started from the intent the screen before it
 * sent. The SMS code is read back from the backend's "udbSms" table, where each sent code is
 * recorded with its phone. The tests cover a new phone that ends signed in with a new
 * "udbAccounts" row, a phone that is already registered (dialog, no SMS sent) and a wrong code
 * (error toast, no account).
 */
package com.dallevex.sylavio.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;

import com.dallevex.sylavio.AppRunner;
import com.dallevex.sylavio.MyApplication;
import com.dallevex.sylavio.R;
import com.dallevex.sylavio.activity.login.LoginSettingActivity;
import com.dallevex.sylavio.activity.login.RegisterActivity;
import com.dallevex.sylavio.activity.login.RegisterNextActivity;
import com.dallevex.sylavio.activity.login.UserAccountActivity;
import com.dallevex.sylavio.activity.login.UserBindYYActivity;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.BackendServer;

/**
 * Phone registration: the account screen's YY entry, its register link, the phone number and the
 * SMS code the sign-in service sent, then the first login of the new account.
 */
@RunWith(RobolectricTestRunner.class)
public class RegisterTest {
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

    private RegisterActivity openRegister() {
        // An empty intent is enough; the account screen needs no extras here.
        UserAccountActivity account = AppRunner.start(UserAccountActivity.class, new Intent());
        Screens.tap(account.findViewById(R.id.user_account_yy_layout));
        UserBindYYActivity bind = Screens.opened(account, UserBindYYActivity.class);
        Screens.tap(bind.findViewById(R.id.register_btn));
        return Screens.opened(bind, RegisterActivity.class);
    }

    private static String smsCodeFor(BackendServer backend, String phone) {
        // Returns the code of the first SMS record whose phone matches. It throws AssertionError
        // when none matches, so the test fails where the code is missing instead of typing a null.
        for (com.google.gson.JsonElement e : backend.table("udbSms")) {
            JsonObject sms = e.getAsJsonObject();
            if (sms.get("phone").getAsString().equals(phone)) {
                return sms.get("code").getAsString();
            }
        }
        throw new AssertionError("no SMS code was sent to " + phone);
    }

    @Test
    public void newPhoneRegistersAndSignsInAsNewUser() {
        RegisterActivity register = openRegister();
        ((EditText) register.findViewById(R.id.phone_number)).setText("13900000007");
        // Sending the number is what leads to the SMS record that smsCodeFor reads on the next
        // screen.
        Screens.tap(register.findViewById(R.id.register_next));
        RegisterNextActivity next = Screens.opened(register, RegisterNextActivity.class);

        ((EditText) next.findViewById(R.id.register_pw)).setText("block-party-7");
        ((EditText) next.findViewById(R.id.register_SMS_code)).setText(smsCodeFor(app.backend, "13900000007"));
        Screens.tap(next.findViewById(R.id.register_btn));

        // A successful registration ends on the login settings screen.
        LoginSettingActivity settings = Screens.opened(next, LoginSettingActivity.class);
        long newUser = MyApplication.getInstance().getLoginUserId();
        assertTrue(MyApplication.getInstance().isLoggedIn());
        // The new id must be above 10003, so it is none of the ids these tests use as existing
        // users.
        assertTrue(newUser > 10003);
        // The new user's account row holds the phone number as its account.
        assertEquals("13900000007", app.backend.find("udbAccounts", "userId", newUser).get("account").getAsString());
        assertTrue(settings != null);
    }

    @Test
    public void registeredPhoneIsOfferedTheLoginInstead() {
        RegisterActivity register = openRegister();
        ((EditText) register.findViewById(R.id.phone_number)).setText("13800000002");
        Screens.tap(register.findViewById(R.id.register_next));
        // The dialog appears only after the backend answers, so the test waits for it to show.
        AppRunner.waitFor("the already-registered dialog", () -> org.robolectric.shadows.ShadowDialog.getLatestDialog() != null
                && org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
        // A substring search of the table's JSON text: the phone appears in no SMS record, so no
        // code was sent.
        assertFalse(app.backend.table("udbSms").toString().contains("13800000002"));
    }

    @Test
    public void wrongSmsCodeCreatesNoAccount() {
        RegisterActivity register = openRegister();
        ((EditText) register.findViewById(R.id.phone_number)).setText("13900000008");
        Screens.tap(register.findViewById(R.id.register_next));
        RegisterNextActivity next = Screens.opened(register, RegisterNextActivity.class);
        String code = smsCodeFor(app.backend, "13900000008");
        ((EditText) next.findViewById(R.id.register_pw)).setText("block-party-8");
        ((EditText) next.findViewById(R.id.register_SMS_code)).setText(code.equals("000000") ? "111111" : "000000");
        Screens.tap(next.findViewById(R.id.register_btn));

        Screens.waitForToast(next.getString(R.string.user_register_msg_auth_code_error));
        assertFalse(MyApplication.getInstance().isLoggedIn());
        // The phone appears nowhere in the accounts table's text, so no account row was made.
        assertTrue(app.backend.table("udbAccounts").toString().indexOf("13900000008") < 0);
    }
}
