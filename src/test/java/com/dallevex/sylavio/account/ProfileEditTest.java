/*
 * Tests the profile editor (UserSettings) against the backend that AppRunner holds. The first test
 * walks from the main screen's mine tab to the user's home page and opens the editor from its edit
 * icon. It changes the signature and nickname through the text dialog, then checks the backend
 * rows, the home page after the editor returns, and the nickname the application caches. The
 * second test checks that a picked photo, when no activity can take the following intent, leaves
 * the editor open.
 */
package com.dallevex.sylavio.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.widget.EditText;
import android.widget.TextView;

import com.dallevex.sylavio.AppRunner;
import com.dallevex.sylavio.MyApplication;
import com.dallevex.sylavio.R;
import com.dallevex.sylavio.activity.MainActivity;
import com.dallevex.sylavio.activity.login.UserSettings;
import com.dallevex.sylavio.activity.user.UserHomePageActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * The edit icon of the user's own home page opens the profile editor.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileEditTest {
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
     * Tapping the row opens a text dialog; the text goes into its input_str field and
     * twice_confirm submits it. This relies on the latest dialog being the one this tap just
     * opened.
     */
    private static void edit(UserSettings settings, int row, String text) {
        Screens.tap(settings.findViewById(row));
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.input_str)).setText(text);
        Screens.tap(dialog.findViewById(R.id.twice_confirm));
    }

    @Test
    public void signatureAndNicknameAreChangedFromTheHomePage() {
        app.signIn(10001);
        ActivityController<MainActivity> main = Screens.launchMain();
        Fragment mine = Screens.openMine(main.get());
        Screens.tap(mine.getView().findViewById(R.id.login_layout));
        UserHomePageActivity home = Screens.opened(main.get(), UserHomePageActivity.class);
        Screens.tap(home.findViewById(R.id.img_edit));
        // Kept so the home page can later be handed the editor's result.
        android.content.Intent toSettings = shadowOf(home).peekNextStartedActivityForResult().intent;
        UserSettings settings = Screens.opened(home, UserSettings.class);
        assertEquals("10001", ((TextView) settings.findViewById(R.id.box_id)).getText().toString());

        edit(settings, R.id.user_signature_layout, "Towers, moats and drawbridges.");
        TextView signature = (TextView) settings.findViewById(R.id.user_setting_signature);
        // The label changes only after the edit is processed, so the test waits instead of
        // asserting at once.
        AppRunner.waitFor("the new signature", () -> signature.getText().toString().equals("Towers, moats and drawbridges."));
        edit(settings, R.id.user_nickname_layout, "Brickwright2");
        TextView nickname = (TextView) settings.findViewById(R.id.user_setting_nickname);
        AppRunner.waitFor("the new nickname", () -> nickname.getText().toString().equals("Brickwright2"));
        assertEquals("Towers, moats and drawbridges.", app.backend.find("users", "userId", 10001).get("signature").getAsString());
        assertEquals("Brickwright2", app.backend.find("users", "userId", 10001).get("nickName").getAsString());

        settings.finish();
        // The editor comes back canceled with no data, yet the home page must still show the new
        // signature, which the next line checks.
        shadowOf(home).receiveResult(toSettings, Activity.RESULT_CANCELED, null);
        assertTrue(AppRunner.visibleTexts(home.getWindow().getDecorView()).contains("Towers, moats and drawbridges."));
        assertEquals("Brickwright2", MyApplication.getInstance().getNickName());
    }

    @Test
    public void aPickedPhotoWithNoCropAppLeavesTheEditorOpen() {
        app.signIn(10001);
        UserSettings settings = AppRunner.start(UserSettings.class, new Intent(MyApplication.getInstance(), UserSettings.class));
        Screens.tap(settings.findViewById(R.id.user_profile_layout));
        Screens.tap(ShadowDialog.getLatestDialog().findViewById(R.id.take_album));
        Intent pick = shadowOf(settings).getNextStartedActivity();
        // From here on, starting an intent that no registered activity handles throws
        // ActivityNotFoundException, as on a phone without a crop app.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);

        shadowOf(settings).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        // The editor must stay open after such a pick instead of finishing.
        assertFalse(settings.isFinishing());
    }
}
