/*
 * Runs the report screen for comment 4000 against AppRunner's backend, whose tables the tests read
 * and change directly. Each case waits until the captcha picture is drawn, reads the code the
 * backend stored last, fills the form and presses the confirm button. It then checks the toast and
 * what reached the commentReports table. Refusals must leave the screen open and store no report.
 */
package com.dallevex.sylavio.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ImageView;

import com.dallevex.sylavio.AppRunner;
import com.dallevex.sylavio.R;
import com.dallevex.sylavio.activity.common.UserReportActivity;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Reporting a comment, with the captcha the server draws.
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
                .putExtra("commmendId", 4000L).putExtra("beReplyId", -2L);
        UserReportActivity report = AppRunner.start(UserReportActivity.class, intent);
        ImageView captcha = (ImageView) report.findViewById(R.id.authCode);
        // Waits until the captcha image has a drawable, so the backend has drawn the code that
        // captchaCode reads.
        AppRunner.waitFor("the captcha", () -> captcha.getDrawable() != null);
        return report;
    }

    /**
     * What the user reads off the captcha picture: the code the server drew last.
     */
    private String captchaCode() {
        JsonArray captchas = app.backend.table("captchas");
        // Takes the last entry, because a wrong code makes the backend draw a new captcha, adding
        // one row to this table.
        return captchas.get(captchas.size() - 1).getAsJsonObject().get("code").getAsString();
    }

    private void submit(UserReportActivity report, int type, String code) {
        // Type 0 means no report type is picked, which drives the missing-type refusal.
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
        assertEquals(4000, sent.get("commentId").getAsLong());
        // The screen was opened with beReplyId -2 yet sends replyId -1 for a report on the comment
        // itself.
        assertEquals(-1, sent.get("replyId").getAsLong());
        // Matches the clicked report_type_106 button.
        assertEquals("106", sent.get("informTypes").getAsString());
        waitForToast("举报成功");
    }

    /**
     * Checks each refusal in turn: no type, a wrong code, a comment the backend marks deleted,
     * then a signed-out user. The wrong code draws one more captcha and clears the typed text.
     * Waiting for both makes the next captchaCode the one on screen.
     */
    @Test
    public void aReportIsRefusedWithoutTypeRightCaptchaLiveCommentOrSignIn() {
        app.signIn(10001);
        UserReportActivity report = openReport();
        submit(report, 0, captchaCode());
        waitForToast("请选择举报类型");

        int captchas = app.backend.table("captchas").size();
        submit(report, R.id.report_type_105, "no-such-code");
        waitForToast("验证码错误");
        AppRunner.waitFor("a new captcha", () -> app.backend.table("captchas").size() == captchas + 1);
        assertFalse(report.isFinishing());

        EditText typed = (EditText) report.findViewById(R.id.auth_edit);
        AppRunner.waitFor("the new captcha shown", () -> typed.getText().length() == 0);
        app.backend.find("comments", "commentId", 4000).addProperty("deleted", true);
        submit(report, R.id.report_type_105, captchaCode());
        waitForToast("评论已被删除");

        com.dallevex.sylavio.MyApplication.getInstance().logout(report);
        submit(report, R.id.report_type_105, captchaCode());
        waitForToast("请先登录");
        assertEquals(0, app.backend.table("commentReports").size());
    }
}
