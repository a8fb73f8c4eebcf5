/*
 * Most tests open the help center and wait for its topics, then follow a topic into a settings
 * screen, open the support chat, or reopen the center after the runner has stopped. The last test
 * starts from the login screen instead.
 */
package com.dallevex.sylavio.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.dallevex.sylavio.AppRunner;
import com.dallevex.sylavio.MyApplication;
import com.dallevex.sylavio.R;
import com.dallevex.sylavio.activity.login.LoginActivity;
import com.dallevex.sylavio.activity.login.RetrievePWActivity;
import com.dallevex.sylavio.activity.setting.HelperCenterActivity;
import com.dallevex.sylavio.activity.setting.MessageNotifySettings;
import com.dallevex.sylavio.activity.setting.VideoDownloadSettings;
import com.dallevex.sylavio.activity.webview.McWebViewActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The help center (its topics link into the app's own screens), online support, and the YY
 * password page.
 */
@RunWith(RobolectricTestRunner.class)
public class HelpAndSupportTest {
    private AppRunner app;
    /**
     * Set by the test that stops the runner itself, so that tearDown does not stop it a second
     * time.
     */
    private boolean stopped;

    @Before
    public void setUp() throws Exception {
        app = new AppRunner();
    }

    @After
    public void tearDown() {
        Screens.close();
        if (!stopped) {
            app.stop();
        }
    }

    /**
     * The "Turn off notifications" topic showing is taken as the sign that the topics have loaded.
     */
    private static HelperCenterActivity helpCenter() {
        HelperCenterActivity help = AppRunner.start(HelperCenterActivity.class, new Intent());
        AppRunner.waitFor("the help topics", () -> Screens.withText(help.getWindow().getDecorView(), "Turn off notifications") != null);
        return help;
    }

    @Test
    public void helpTopicsOpenTheAppsOwnSettings() {
        HelperCenterActivity help = helpCenter();
        assertNotNull(Screens.withText(help.getWindow().getDecorView(), "Account"));
        Screens.tap(Screens.withText(help.getWindow().getDecorView(), "Turn off notifications"));
        // Only checks that the notification settings were started. The help screen stays current,
        // so the next tap still works on its views.
        Screens.opened(help, MessageNotifySettings.class);

        Screens.tap(Screens.withText(help.getWindow().getDecorView(), "Video download quality"));
        VideoDownloadSettings video = Screens.opened(help, VideoDownloadSettings.class);
        Screens.tap(video.findViewById(R.id.video_definition_layout));
        // The quality dialog opened by the definition row is the latest dialog shown.
        Dialog quality = ShadowDialog.getLatestDialog();
        Screens.tap(quality.findViewById(R.id.radio_high));
        // Picking radio_high changes the text of the row in the video screen.
        assertEquals("高清", ((TextView) video.findViewById(R.id.download_definition_choose)).getText().toString());
    }

    @Test
    public void helpTopicsAreKeptForWhenTheServerIsDown() {
        // The first load, with the backend running, saves the topics. The second start, after
        // app.stop, can only show "Bind QQ or YY" from that saved copy.
        helpCenter().finish();
        app.stop();
        stopped = true;
        HelperCenterActivity offline = AppRunner.start(HelperCenterActivity.class, new Intent());
        AppRunner.waitFor("the saved help topics", () -> Screens.withText(offline.getWindow().getDecorView(), "Bind QQ or YY") != null);
    }

    @Test
    public void onlineSupportOpensTheChatForSignedInUser() {
        app.signIn(10001);
        HelperCenterActivity help = helpCenter();
        View online = help.findViewById(R.id.online_support);
        // The support entry is visible for user 10001 once that user is signed in.
        assertEquals(View.VISIBLE, online.getVisibility());
        Screens.tap(online);
        Intent chat = shadowOf(help).getNextStartedActivity();
        assertEquals(McWebViewActivity.class.getName(), chat.getComponent().getClassName());
        // The chat opens in the app's web view, with the product and type id in the query string.
        assertEquals("http://kf.example/s/chat/app.html?product=box&typeId=44", chat.getStringExtra("url"));
    }

    @Test
    public void forgottenPasswordOpensTheYyPasswordPage() {
        LoginActivity login = AppRunner.start(LoginActivity.class, new Intent(MyApplication.getInstance(), LoginActivity.class));
        // The register_btn tap leads to the password page, as the next line checks.
        Screens.tap(login.findViewById(R.id.register_btn));
        RetrievePWActivity retrieve = Screens.opened(login, RetrievePWActivity.class);
        // The page's WebView is the first child of the content view.
        WebView page = (WebView) ((android.view.ViewGroup) retrieve.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("https://aq.yy.com/p/pwd/fgt/m/index.do", shadowOf(page).getLastLoadedUrl());
    }
}
