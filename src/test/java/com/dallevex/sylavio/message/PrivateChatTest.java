/*
 * Exercises the private chat between signed-in user 10001 and partners 10002 and 10003. It covers
 * sending, receiving by push, blocking, clearing the history, and refusal by a user who takes no
 * stranger messages. Every test opens the chat through openChat. Outcomes are read from
 * app.backend's msgPrivate and userRelas tables, from toasts and from the local MessagePrivateDao.
 */
package com.dallevex.sylavio.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;

import com.dallevex.sylavio.AppRunner;
import com.dallevex.sylavio.R;
import com.dallevex.sylavio.activity.message.PrivateChatMainActivity;
import com.dallevex.sylavio.activity.message.PrivateChatSettingsActivity;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import standin.Json;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PrivateChatTest {
    private AppRunner app;

    @Before
    public void setUp() throws Exception {
        app = new AppRunner();
        app.signIn(10001);
    }

    @After
    public void tearDown() {
        app.stop();
    }

    /** The chat as MainActivity opens it for a private-message notification. */
    private PrivateChatMainActivity openChat(long partner, String nick) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PrivateChatMainActivity.class)
                .putExtra("sendUserId", partner).putExtra("nickName", nick);
        return AppRunner.start(PrivateChatMainActivity.class, intent);
    }

    /**
     * Returns the last msgPrivate row, taken as the newest message. An empty table makes the call
     * throw.
     */
    private JsonObject lastPrivate() {
        JsonElement last = null;
        for (JsonElement e : app.backend.table("msgPrivate")) {
            last = e;
        }
        return last.getAsJsonObject();
    }

    @Test
    public void sendsAMessageAndReceivesTheReply() throws Exception {
        PrivateChatMainActivity chat = openChat(10002, "RedstoneRae");
        Screens.waitShown(app, chat, "Want to build one together?");
        ((EditText) chat.findViewById(R.id.chat_edittext)).setText("Sure, Saturday?");
        chat.findViewById(R.id.msg_send).performClick();
        // Polls until the newest msgPrivate row holds the sent text, then checks that the message
        // went to 10002.
        AppRunner.waitFor("the message on the server", () -> "Sure, Saturday?".equals(lastPrivate().get("content").getAsString()));
        assertEquals(10002, lastPrivate().get("receiveUserId").getAsLong());
        Screens.waitShown(app, chat, "Sure, Saturday?");

        // the partner answers from their phone; a push tells the app
        app.backend.table("msgPrivate").add(Json.obj("id", 1100, "sendUserId", 10002, "receiveUserId", 10001,
                "content", "Saturday works.", "sendDate", System.currentTimeMillis()));
        // The reply row with id 1100 is put on the server first. The push then names the same
        // message id 1100, with type 4, sender 10002 and receiver 10001.
        PushTest.deliver(PushTest.customMessage(4, 0, 10001, 10002, "RedstoneRae", 1100, "", "Saturday works."));
        Screens.waitShown(app, chat, "Saturday works.");
        // Checks every stored row between 10002 and 10001 and ORs each match into stored, so the
        // row's place in the list does not matter. A matching row must hold the text, messageType
        // 0 and messageId 1100.
        boolean stored = false;
        for (com.sylavio.model.persistence.MessagePrivateList row : new com.sylavio.persistence.MessagePrivateDao(chat).queryByUser(10002, 10001)) {
            stored |= "Saturday works.".equals(row.content) && row.messageType == 0 && row.messageId == 1100;
        }
        assertTrue(stored);
    }

    /**
     * Sends a down event and an up event 50 ms apart at point (2, 2) of the view. The view thus
     * gets real touch events, which performClick never passes to an OnTouchListener.
     */
    private static void tap(android.view.View view) {
        long t = android.os.SystemClock.uptimeMillis();
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 2, 2, 0));
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_UP, 2, 2, 0));
    }

    /**
     * Clicks ok on the most recently shown dialog, so the action just before it must have opened
     * one, or the lookup throws.
     */
    private static void confirm() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.ok).performClick();
    }

    @Test
    public void settingsBlockThePartnerAndClearTheHistory() throws Exception {
        PrivateChatMainActivity chat = openChat(10002, "RedstoneRae");
        Screens.waitShown(app, chat, "Want to build one together?");
        chat.findViewById(R.id.chat_user_layout).performClick();
        // The settings screen is built from the intent the chat recorded when its user area was
        // clicked.
        Intent next = shadowOf(chat).getNextStartedActivity();
        PrivateChatSettingsActivity settings = Robolectric.buildActivity(PrivateChatSettingsActivity.class, next).setup().get();
        // The test waits for the "3条" label to appear before acting, as the sign that the settings
        // screen has loaded.
        Screens.waitShown(app, settings, "3条");

        tap(settings.findViewById(R.id.two_btn));
        confirm();
        // Blocking takes a tap and a confirmation. The test then waits for relation 5 between
        // 10001 and 10002 on the server, and for the toast.
        AppRunner.waitFor("the blacklist on the server", () -> Screens.related(app.backend, 10001, 10002, 5));
        AppRunner.waitFor("the toast", () -> "已拉入黑名单".equals(ShadowToast.getTextOfLatestToast()));

        settings.findViewById(R.id.three).performClick();
        confirm();
        // Clearing the history must bring the label to "0条" and leave no rows between the pair in
        // the local DAO.
        Screens.waitShown(app, settings, "0条");
        assertEquals(0, new com.sylavio.persistence.MessagePrivateDao(settings).queryByUser(10002, 10001).size());

        // The chat activity opened earlier is reused. After the block, a send must show the
        // refusal toast and add no row to msgPrivate.
        int before = app.backend.table("msgPrivate").size();
        ((EditText) chat.findViewById(R.id.chat_edittext)).setText("Still there?");
        chat.findViewById(R.id.msg_send).performClick();
        AppRunner.waitFor("the refusal", () -> "你已将对方加入黑名单".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(before, app.backend.table("msgPrivate").size());
    }

    @Test
    public void aUserWhoTakesNoStrangerMessagesRefusesMine() throws Exception {
        // Gives partner 10003 msgUnknown 0, then removes every userRelas row from 10003 to 10001.
        // The loop walks backwards so that a removal never shifts an index still to be visited:
        // with matches at 2 and 3, row 3 goes first, then row 2.
        Screens.setting(app.backend, 10003, "msgUnknown", 0);
        for (int i = app.backend.table("userRelas").size() - 1; i >= 0; i--) {
            JsonObject r = app.backend.table("userRelas").get(i).getAsJsonObject();
            if (r.get("userId").getAsLong() == 10003 && r.get("targetId").getAsLong() == 10001) {
                app.backend.table("userRelas").remove(i);
            }
        }
        PrivateChatMainActivity chat = openChat(10003, "CaveDiver");
        Screens.waitShown(app, chat, "Which seed is your cave on?");
        int before = app.backend.table("msgPrivate").size();
        ((EditText) chat.findViewById(R.id.chat_edittext)).setText("The seed is 12345.");
        chat.findViewById(R.id.msg_send).performClick();
        AppRunner.waitFor("the refusal", () -> "对方不接收陌生人私信".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(before, app.backend.table("msgPrivate").size());

        // Adds a relation row from 10003 to 10001 with rela 1, then clicks send again without
        // retyping. The test thus relies on the refused text still being in the box.
        app.backend.table("userRelas").add(Json.obj("userId", 10003, "targetId", 10001, "rela", 1, "time", System.currentTimeMillis()));
        chat.findViewById(R.id.msg_send).performClick();
        AppRunner.waitFor("the message on the server", () -> "The seed is 12345.".equals(lastPrivate().get("content").getAsString()));
    }
}
