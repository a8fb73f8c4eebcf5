package com.dallevex.sylavio.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.dallevex.sylavio.AppRunner;
import com.dallevex.sylavio.R;
import com.dallevex.sylavio.activity.common.UserReportActivity;
import com.dallevex.sylavio.activity.dialog.ReportForbidDialog;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.Json;

/**
 * Reporting a comment (with the captcha the server draws) and a moderator muting a post's author.
 */
@RunWith(RobolectricTestRunner.class)
public class ReportTest {
    private AppRunner app;

    @Before
    public void setUp() throws Exception {
        app = new AppRunner();
    }

    @After
    public void tearDown() {
        app.stop();
    }

    /**
     * The report screen as a comment list opens it for a comment (not one of its replies).
     */
    private UserReportActivity openReport() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), UserReportActivity.class)
                .putExtra("commmendId", 501L).putExtra("beReplyId", -2L);
        UserReportActivity report = AppRunner.start(UserReportActivity.class, intent);
        ImageView captcha = (ImageView) report.findViewById(R.id.authCode);
        AppRunner.waitFor("the captcha", () -> captcha.getDrawable() != null);
        return report;
    }

    /**
     * What the user reads off the captcha picture: the code the server drew last.
     */
    private String captchaCode() {
        JsonArray captchas = app.backend.table("captchas");
        return captchas.get(captchas.size() - 1).getAsJsonObject().get("code").getAsString();
    }

    private void submit(UserReportActivity report, int type, String code) {
        if (type != 0) {
            report.findViewById(type).performClick();
        }
        ((EditText) report.findViewById(R.id.auth_edit)).setText(code);
        report.findViewById(R.id.yes).performClick();
    }

    private void waitForToast(String text) {
        AppRunner.waitFor("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void aReportWithTheRightCaptchaReachesTheServer() {
        app.signIn(10001);
        UserReportActivity report = openReport();
        submit(report, R.id.report_type_106, captchaCode());
        AppRunner.waitFor("the report to be sent", report::isFinishing);

        JsonArray reports = app.backend.table("commentReports");
        assertEquals(1, reports.size());
        JsonObject sent = reports.get(0).getAsJsonObject();
        assertEquals(10001, sent.get("userId").getAsLong());
        assertEquals(501, sent.get("commentId").getAsLong());
        assertEquals(-1, sent.get("replyId").getAsLong());
        assertEquals("106", sent.get("informTypes").getAsString());
        waitForToast("举报成功");
    }

    @Test
    public void aReportIsRefusedWithoutTypeRightCaptchaOrSignIn() {
        app.signIn(10001);
        UserReportActivity report = openReport();
        submit(report, 0, captchaCode());
        waitForToast("请选择举报类型");

        int captchas = app.backend.table("captchas").size();
        submit(report, R.id.report_type_105, "no-such-code");
        waitForToast("验证码错误");
        AppRunner.waitFor("a new captcha", () -> app.backend.table("captchas").size() == captchas + 1);
        assertFalse(report.isFinishing());

        com.dallevex.sylavio.MyApplication.getInstance().logout(report);
        submit(report, R.id.report_type_105, captchaCode());
        waitForToast("请先登录");
        assertEquals(0, app.backend.table("commentReports").size());
    }

    /**
     * A post in a forum of its own, written by CaveDiver (10003), and RedstoneRae (10002) its
     * moderator with the right to mute.
     */
    private void seedForum() {
        app.backend.table("posts").add(Json.obj("id", 99001, "tiebaId", 99, "userId", 10003, "title", "Spam spam", "forbid", 0));
        app.backend.table("postReplies").add(Json.obj("commentId", 99002, "tieId", 99001, "userId", 10003, "forbid", 0));
        JsonArray codes = new JsonArray();
        codes.add("forbid_tie");
        app.backend.table("forumRoles").add(Json.obj("tiebaId", 99, "userId", 10002, "codes", codes));
    }

    private ReportForbidDialog openMute(Activity host, int[] result) {
        ReportForbidDialog dialog = new ReportForbidDialog(host, new String[] {"Spamming", "Personal attacks", "Off-topic flooding"},
                code -> result[0] = code);
        dialog.reset(10003, 99001);
        dialog.show();
        return dialog;
    }

    private static CheckBox reason(ReportForbidDialog dialog, int index) {
        LinearLayout rows = (LinearLayout) dialog.findViewById(R.id.ly_forbid);
        return (CheckBox) ((LinearLayout) rows.getChildAt(index / 3)).getChildAt(index % 3);
    }

    @Test
    public void aModeratorMutesThePostsAuthorForTheDaysChosen() {
        seedForum();
        app.signIn(10002);
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        int[] result = {0};
        ReportForbidDialog dialog = openMute(host, result);
        reason(dialog, 0).setChecked(true);
        ((android.widget.RadioButton) dialog.findViewById(R.id.rb_three_day)).setChecked(true);
        dialog.findViewById(R.id.btn_confirm).performClick();
        assertFalse(dialog.isShowing());
        AppRunner.waitFor("the mute's answer", () -> result[0] != 0);

        assertEquals(200, result[0]);
        JsonObject forbid = app.backend.table("forbids").get(0).getAsJsonObject();
        assertEquals(10003, forbid.get("userId").getAsLong());
        assertEquals(3, forbid.get("days").getAsInt());
        assertEquals("Spamming;", forbid.get("reason").getAsString());
        assertEquals(1, app.backend.find("posts", "id", 99001).get("forbid").getAsInt());
        assertEquals(1, app.backend.find("postReplies", "commentId", 99002).get("forbid").getAsInt());
        waitForToast("禁言成功");
    }

    @Test
    public void aMuteNeedsAReasonAndTheModeratorsRight() {
        seedForum();
        app.signIn(10001);
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        int[] result = {0};
        ReportForbidDialog dialog = openMute(host, result);
        dialog.findViewById(R.id.btn_confirm).performClick();
        waitForToast("请选择禁言的原因");
        assertTrue(dialog.isShowing());

        ((EditText) dialog.findViewById(R.id.ed_reason)).setText("flooding the forum");
        dialog.findViewById(R.id.btn_confirm).performClick();
        AppRunner.waitFor("the mute's answer", () -> result[0] != 0);
        assertEquals(403, result[0]);
        waitForToast("没有权限");
        assertEquals(0, app.backend.table("forbids").size());
        assertEquals(0, app.backend.find("posts", "id", 99001).get("forbid").getAsInt());
    }
}
