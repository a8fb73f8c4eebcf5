/*
 * Every test reaches the settings screen through firstLogin. That signs in a YY name which the
 * backend answers as an account with no user yet. The test then sets a nickname or an avatar and
 * checks the backend user whose id the application now holds. The avatar test replays the gallery
 * pick and the crop by hand, writes the cropped file itself, and finally compares the bytes served
 * at the new avatar URL with that file.
 */
package com.dallevex.sylavio.account;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.widget.EditText;

import com.dallevex.sylavio.AppRunner;
import com.dallevex.sylavio.MyApplication;
import com.dallevex.sylavio.R;
import com.dallevex.sylavio.activity.login.LoginActivity;
import com.dallevex.sylavio.activity.login.LoginSettingActivity;
import com.google.gson.JsonObject;
import com.sylavio.util.network.HttpClientHolder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

/**
 * The first login of a YY account that has no user yet (code 201) asks for a nickname and an
 * avatar.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginSettingTest {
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
     * Types the credentials and taps login, then expects the login screen to have started
     * LoginSettingActivity.
     */
    private LoginSettingActivity firstLogin() {
        LoginActivity login = AppRunner.start(LoginActivity.class, new Intent());
        ((EditText) login.findViewById(R.id.login_name)).setText("newcomer");
        ((EditText) login.findViewById(R.id.login_pw)).setText("fresh-start-9");
        Screens.tap(login.findViewById(R.id.login_btn));
        return Screens.opened(login, LoginSettingActivity.class);
    }

    /**
     * Looks the user up by the application's current login id, so it follows whatever id the first
     * login was given.
     */
    private JsonObject serverUser() {
        return app.backend.find("users", "userId", MyApplication.getInstance().getLoginUserId());
    }

    @Test
    public void newUserSetsNickname() {
        LoginSettingActivity settings = firstLogin();
        ((EditText) settings.findViewById(R.id.nickname_edit)).setText("Obsidian7");
        Screens.tap(settings.findViewById(R.id.login_setting_complete));

        AppRunner.waitFor("the settings to close", settings::isFinishing);
        assertEquals("Obsidian7", serverUser().get("nickName").getAsString());
        assertEquals("Obsidian7", MyApplication.getInstance().getNickName());
        // On success the settings screen starts an intent whose action is the login-success
        // action.
        assertEquals("com.dallevex.sylavio.loginsuc", shadowOf(settings).getNextStartedActivity().getAction());
    }

    @Test
    public void nicknameTakenByAnotherUserIsRefused() {
        LoginSettingActivity settings = firstLogin();
        ((EditText) settings.findViewById(R.id.nickname_edit)).setText("CaveDiver");
        Screens.tap(settings.findViewById(R.id.login_setting_complete));

        Screens.waitForToast("该昵称已被使用");
        // A refused name leaves the server's nickName empty and the screen open.
        assertEquals("", serverUser().get("nickName").getAsString());
        assertTrue(!settings.isFinishing());
    }

    @Test
    public void tooShortNicknameIsNotSent() {
        LoginSettingActivity settings = firstLogin();
        ((EditText) settings.findViewById(R.id.nickname_edit)).setText("Ab3");
        Screens.tap(settings.findViewById(R.id.login_setting_complete));

        // Read straight after the tap with no wait, because the length check runs before any
        // request is sent.
        assertEquals(settings.getString(R.string.user_login_setting_nickname_tip_less), Screens.toast());
        // Requests are recorded as "METHOD path", so the update endpoint must not appear.
        assertTrue(!app.backend.requests().contains("POST /api/m/mc/v7/user/updateNickName"));
    }

    @Test
    public void avatarFromGalleryIsUploadedAndSet() throws Exception {
        LoginSettingActivity settings = firstLogin();
        Screens.tap(settings.findViewById(R.id.user_profile));
        Screens.tap(ShadowDialog.getLatestDialog().findViewById(R.id.take_album));
        Intent pick = shadowOf(settings).getNextStartedActivity();
        assertEquals("android.intent.action.PICK", pick.getAction());
        // The pick result carries a media content URI as its data. The screen answers it by
        // starting a crop.
        shadowOf(settings).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));

        Intent crop = shadowOf(settings).getNextStartedActivity();
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        // the start's cache clean empties this folder: the crop comes after it, as on a phone
        AppRunner.waitFor("the start tasks", () -> MyApplication.getInstance().isAllDone());
        // The crop output is written to mctools/user/profile as a 150 by 150 JPEG at quality 90,
        // standing where a real crop would leave it.
        File cropped = new File(Environment.getExternalStorageDirectory(), "mctools/user/profile");
        try (FileOutputStream out = new FileOutputStream(cropped)) {
            Bitmap.createBitmap(150, 150, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The crop result has no data, so the screen has to read the file on disk.
        shadowOf(settings).receiveResult(crop, Activity.RESULT_OK, null);

        AppRunner.waitFor("the new avatar", () -> serverUser().get("avatarUrl").getAsString().startsWith("http://sylavio.oss.example/sylavio/face/"));
        String avatar = serverUser().get("avatarUrl").getAsString();
        // The OSS key is the avatar URL without its host. The table's text is used as the failure
        // message.
        assertTrue(app.backend.table("ossObjects").toString(), app.backend.table("ossObjects").toString()
                .contains(avatar.substring("http://sylavio.oss.example/".length())));
        AppRunner.waitFor("the app's copy", () -> avatar.equals(MyApplication.getInstance().getAvatarUrl()));
        // The avatar is fetched through the app's shared OkHttp client. Its body must equal the
        // cropped file byte for byte, which shows the upload kept the file unchanged.
        try (okhttp3.Response shown = HttpClientHolder.client.newCall(new okhttp3.Request.Builder().url(avatar).build()).execute()) {
            assertArrayEquals(Files.readAllBytes(cropped.toPath()), shown.body().bytes());
        }
    }
}
