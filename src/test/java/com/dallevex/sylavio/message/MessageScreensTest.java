/*
 * Covers two message screens as signed-in user 10001: answering a comment reply from the replies
 * tab, and deleting a system message through its long-press popup. Each test acts on the UI, then
 * checks the result in app.backend's tables; the deletion test also checks the local DAO.
 */
package com.dallevex.sylavio.message;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.dallevex.sylavio.AppRunner;
import com.dallevex.sylavio.R;
import com.dallevex.sylavio.activity.message.MessageCommentAllReplyActivity;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MessageScreensTest {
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

    /**
     * Returns the last row of a backend table by walking it to the end. An empty table leaves last
     * as null, and the call then throws.
     */
    private static JsonObject last(standin.BackendServer backend, String table) {
        JsonElement last = null;
        for (JsonElement e : backend.table(table)) {
            last = e;
        }
        return last.getAsJsonObject();
    }

    @Test
    public void answersACommentReplyFromTheRepliesScreen() throws Exception {
        // Starts the replies screen and moves its pager to index 1, the page whose rows hold the
        // reply answered below.
        Activity screen = AppRunner.start(MessageCommentAllReplyActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MessageCommentAllReplyActivity.class));
        ((android.support.v4.view.ViewPager) screen.findViewById(R.id.pager)).setCurrentItem(1);
        Screens.waitShown(app, screen, "Thanks, the lighting tip worked!");
        Screens.inRowOf(screen, "Thanks, the lighting tip worked!", R.id.reply_bt).performClick();
        // The reply box belongs to the MessageReplyFragment's view, not the activity's. If no such
        // fragment is attached, tab stays null and the lookup below throws.
        android.view.View tab = null;
        for (android.support.v4.app.Fragment f : ((android.support.v4.app.FragmentActivity) screen).getSupportFragmentManager().getFragments()) {
            if (f instanceof com.dallevex.sylavio.activity.message.MessageReplyFragment) {
                tab = f.getView();
            }
        }
        EditText input = (EditText) tab.findViewById(R.id.comment_edittext);
        // The test polls until the box is on screen after the reply button's click, and only then
        // types into it.
        AppRunner.waitFor("the reply box", () -> input.isShown());
        input.setText("Glad it helped, enjoy the castle!");
        tab.findViewById(R.id.msg_send).performClick();
        AppRunner.waitFor("the confirmation", () -> "回复成功！".equals(ShadowToast.getTextOfLatestToast()));

        // The newest comments row is taken as the one this send created, so older rows in the
        // table do not affect the checks.
        JsonObject comment = last(app.backend, "comments");
        assertEquals("Glad it helped, enjoy the castle!", comment.get("content").getAsString());
        assertEquals(4001, comment.get("beCmtId").getAsLong());
        assertEquals(3001, comment.get("objectId").getAsLong());
        assertEquals(2, comment.get("commentSubjectType").getAsInt());
        // The send also adds a notice row, addressed to 10003, the user whose reply was answered.
        JsonObject notice = last(app.backend, "msgBiz");
        assertEquals(10003, notice.get("receiveUserId").getAsLong());
        assertEquals(1, notice.get("bizType").getAsInt());
    }

    @Test
    public void deletingASystemMessageRemovesItForTheUser() throws Exception {
        Activity screen = AppRunner.start(com.dallevex.sylavio.activity.message.SystemMessageActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), com.dallevex.sylavio.activity.message.SystemMessageActivity.class));
        Screens.waitShown(app, screen, "Comment removed");
        // The long press is fired straight on the row's parent AdapterView. The row's own position
        // is passed both as the position and as the id argument.
        android.view.View row = Screens.rowOf(screen, "Comment removed");
        android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) row.getParent();
        int position = list.getPositionForView(row);
        list.getOnItemLongClickListener().onItemLongClick(list, row, position, position);
        // The popup opened by the long press is the latest one the application shadow recorded,
        // and its system_msg entry performs the delete.
        android.widget.PopupWindow popup = org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        popup.getContentView().findViewById(R.id.system_msg).performClick();

        // Scans msgStates for the row of user 10001 and message 202, keeping the last match. The
        // wait passes once that row is marked deleted.
        AppRunner.waitFor("the deletion on the server", () -> {
            JsonObject state = null;
            for (JsonElement e : app.backend.table("msgStates")) {
                JsonObject s = e.getAsJsonObject();
                if (s.get("userId").getAsLong() == 10001 && s.get("msgId").getAsLong() == 202) {
                    state = s;
                }
            }
            return state != null && state.get("deleted").getAsBoolean();
        });
        // Once the server has the deletion, the list must drop the row and the local DAO must no
        // longer find message 202.
        AppRunner.waitFor("the row gone", () -> !Screens.shows(screen, "Comment removed"));
        assertEquals(null, new com.sylavio.persistence.MessageSystemDao(screen).findByMessageId(202));
    }
}
