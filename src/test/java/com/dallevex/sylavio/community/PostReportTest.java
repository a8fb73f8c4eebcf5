/*
 * Covers reporting a post and muting its author from the post detail screen. open launches the app
 * and starts the post with a string post id and forum 1, then waits for the "1/1" text; openReport
 * goes from the top menu to the report screen, waits for the captcha picture and selects report
 * type 106. captchaShown reads the code of the newest captchas row. The tests check the toasts and
 * the postReports and forbids tables, and that a muted author cannot reply.
 */
package com.dallevex.sylavio.community;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.EditText;

import com.dallevex.sylavio.AppRunner;
import com.dallevex.sylavio.R;
import com.dallevex.sylavio.activity.community.CommunityReportActivity;
import com.dallevex.sylavio.activity.community.TopicDetailActivity;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Reporting a post with the captcha the report form shows, and a moderator muting a post's
 * author from the post page with one of the server's reasons.
 */
@RunWith(RobolectricTestRunner.class)
public class PostReportTest {
    /**
     * Runner for the current test, created in setUp and stopped in tearDown.
     */
    private AppRunner app;

    @Before
    public void setUp() throws Exception {
        app = new AppRunner();
    }

    @After
    public void tearDown() {
        app.stop();
    }

    private TopicDetailActivity open(long postId) {
        app.launch();
        TopicDetailActivity detail = AppRunner.start(TopicDetailActivity.class, Community.intent(TopicDetailActivity.class)
                .putExtra("postId", String.valueOf(postId)).putExtra("forumId", 1L));
        Community.waitForText("the post", detail, "1/1");
        return detail;
    }

    private CommunityReportActivity openReport(TopicDetailActivity detail) {
        detail.findViewById(R.id.top_menu).performClick();
        detail.findViewById(R.id.post_report_layout).performClick();
        CommunityReportActivity report = Community.follow(detail, CommunityReportActivity.class);
        // the code is typed once the picture shows (the screen then holds the captcha's token)
        AppRunner.waitFor("the captcha", () -> ((android.widget.ImageView) report.findViewById(R.id.authCode)).getDrawable() != null);
        // Report type 106 is selected only after the captcha has loaded.
        report.findViewById(R.id.report_type_106).performClick();
        return report;
    }

    private String captchaShown() {
        // The code of the last captchas row, the newest one issued; it throws when no captcha has
        // been issued yet.
        return app.backend.table("captchas").get(app.backend.table("captchas").size() - 1).getAsJsonObject().get("code").getAsString();
    }

    @Test
    public void reportWithTheCaptchaShownIsKept() {
        app.signIn(10001);
        CommunityReportActivity report = openReport(open(1002));
        ((EditText) report.findViewById(R.id.auth_edit)).setText(captchaShown());
        report.findViewById(R.id.yes).performClick();

        AppRunner.waitFor("the report to be sent", report::isFinishing);
        assertEquals("举报成功", ShadowToast.getTextOfLatestToast());
        JsonObject kept = Community.lastOf(app.backend, "postReports");
        assertEquals(1002, kept.get("tieId").getAsLong());
        assertEquals(10001, kept.get("userId").getAsLong());
    }

    @Test
    public void aWrongCaptchaIsRefusedAndANewOneShown() {
        app.signIn(10001);
        CommunityReportActivity report = openReport(open(1002));
        ((EditText) report.findViewById(R.id.auth_edit)).setText("x" + captchaShown());
        report.findViewById(R.id.yes).performClick();

        AppRunner.waitFor("the refusal", () -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()));
        // A second captcha request after the refusal shows a new picture, and no report row is
        // stored.
        AppRunner.waitFor("a new captcha", () -> Community.count(app.backend, "/img_validate/code") == 2);
        assertEquals(0, app.backend.table("postReports").size());
    }

    @Test
    public void moderatorMutesThePostsAuthorWithTheServersReasons() {
        app.signIn(10002);
        TopicDetailActivity detail = open(1002);
        Community.textView(detail, "禁言").performClick();
        // Waits until a dialog exists and is showing, since it opens after the tap.
        AppRunner.waitFor("the mute dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog mute = ShadowDialog.getLatestDialog();
        Community.waitForText("the server's reasons", mute.getWindow().getDecorView(), "Personal attacks");
        mute.findViewById(R.id.btn_confirm).performClick();
        AppRunner.waitFor("the refusal", () -> "请选择禁言的原因".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(mute.isShowing());

        Community.textView(mute.getWindow().getDecorView(), "Spamming").performClick();
        ((android.widget.RadioButton) mute.findViewById(R.id.rb_three_day)).setChecked(true);
        mute.findViewById(R.id.btn_confirm).performClick();
        AppRunner.waitFor("the mute", () -> "禁言成功".equals(ShadowToast.getTextOfLatestToast()));
        JsonObject forbid = Community.lastOf(app.backend, "forbids");
        assertEquals(10003, forbid.get("userId").getAsLong());
        assertEquals(3, forbid.get("days").getAsInt());
        // The stored reason ends with a semicolon after the one reason chosen.
        assertEquals("Spamming;", forbid.get("reason").getAsString());
        // Post 1002's forbid flag is set to 1 alongside the forbids row.
        assertEquals(1, Community.post(app.backend, 1002).get("forbid").getAsInt());

        // The signed-in user is switched to the muted author on the same open screen, with no
        // reload, before trying to reply.
        app.signIn(10003);
        detail.findViewById(R.id.topic_interact_reply).performClick();
        AppRunner.waitFor("the muted user's reply refused", () -> "你已被禁言，不能回复".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, Community.count(app.backend, "addTieComment"));
    }
}
