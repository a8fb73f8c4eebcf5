/*
 * Covers the comment screens: article comments, a resource's rated comments and their first
 * replies, the all-replies screen of one comment, user message boards, the user's own comments
 * with paging, and the signed-out case. setUp signs user 10001 in for every test, so the one
 * signed-out test turns login off itself. Screens start from explicit intents and are checked
 * through the Screens helpers, the latest toast or popup, the next started activity, and the
 * backend's comments, commentReplies and commentLights tables.
 */
package com.dallevex.sylavio.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.dallevex.sylavio.AppRunner;
import com.dallevex.sylavio.R;
import com.dallevex.sylavio.activity.comment.CommentActivity;
import com.dallevex.sylavio.activity.resource.ResourceDetailActivity;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Every test runs with a 360x640 dp, xhdpi screen configuration.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class CommentsTest {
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
     * Walks the comments table to its end and returns the last row, read as the newest comment. On
     * an empty table, last stays null and the call throws NullPointerException.
     */
    JsonObject lastComment() {
        JsonElement last = null;
        for (JsonElement e : app.backend.table("comments")) {
            last = e;
        }
        return last.getAsJsonObject();
    }

    /**
     * True when commentLights holds a row for this user and this comment with replyId 0; rows with
     * any other replyId are skipped.
     */
    private static boolean liked(standin.BackendServer backend, long userId, long commentId) {
        for (JsonElement e : backend.table("commentLights")) {
            JsonObject l = e.getAsJsonObject();
            if (l.get("userId").getAsLong() == userId && l.get("commentId").getAsLong() == commentId && l.get("replyId").getAsLong() == 0) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void articleCommentsPostAndLike() throws Exception {
        // resourceType 1 and objectId '801' as a String; the stored comment must then carry
        // commentSubjectType 1 and objectId 801 as a number.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CommentActivity.class)
                .putExtra("resourceType", 1).putExtra("objectId", "801").putExtra("focus", false);
        CommentActivity screen = AppRunner.start(CommentActivity.class, intent);
        Screens.waitShown(app, screen, "Torches first, then the bed.");

        EditText input = (EditText) screen.findViewById(R.id.comment_edittext);
        input.setText("Sleep near the door, not in it.");
        screen.findViewById(R.id.msg_send).performClick();
        Screens.waitShown(app, screen, "Sleep near the door, not in it.");
        // The input must be emptied after a successful send.
        assertEquals("", input.getText().toString());
        JsonObject posted = lastComment();
        assertEquals("Sleep near the door, not in it.", posted.get("content").getAsString());
        assertEquals(801, posted.get("objectId").getAsLong());
        assertEquals(1, posted.get("commentSubjectType").getAsInt());
        assertEquals(10001, posted.get("userId").getAsLong());

        // Liking 'Torches first, then the bed.' must turn its like label into '1赞' and leave
        // comment 4301 with one recorded like and lightCounts 1.
        Screens.inRowOf(screen, "Torches first, then the bed.", R.id.like).performClick();
        AppRunner.waitFor("the like shown", () -> "1赞".equals(
                ((android.widget.TextView) Screens.inRowOf(screen, "Torches first, then the bed.", R.id.like)).getText().toString()));
        assertTrue(liked(app.backend, 10001, 4301));
        assertEquals(1, app.backend.find("comments", "commentId", 4301).get("lightCounts").getAsInt());
    }

    @Test
    public void resourceCommentsRateWithAComment() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ResourceDetailActivity.class)
                .putExtra("extra_string_resource_id", 3001L);
        Activity detail = AppRunner.start(ResourceDetailActivity.class, intent);
        // The comment tab may not exist yet when the screen starts, so the test waits for it
        // before the click.
        AppRunner.waitFor("the tabs", () -> detail.findViewById(R.id.tab_comment) != null);
        detail.findViewById(R.id.tab_comment).performClick();
        Screens.waitShown(app, detail, "玩家评分：7.0");
        Screens.waitShown(app, detail, "Try glowstone under the carpet.");

        detail.findViewById(R.id.comment_bt).performClick();
        // The rating dialog is the latest dialog after R.id.comment_bt; five stars set there must
        // be stored as ratingScore 10.
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        ((android.widget.RatingBar) dialog.findViewById(R.id.comment_ratingbar)).setRating(5);
        ((EditText) dialog.findViewById(R.id.comment_edittext)).setText("Best castle I have played.");
        dialog.findViewById(R.id.comment_ok).performClick();
        android.widget.ListView list = ((com.sylavio.app.widget.pulltorefresh.PullToRefreshExpandableListView) detail.findViewById(R.id.listview))
                .getrefreshableView();
        // Screens.scrollTo returns whether the text was reached, so waitFor retries it until the
        // new comment, and then the new score, is in the list.
        AppRunner.waitFor("the new comment in the list", () -> Screens.scrollTo(list, detail, "Best castle I have played."));
        // The score moves from '玩家评分：7.0' to '玩家评分：8.0' while '3人评分' shows. That fits a plain
        // mean: two earlier scores averaging 7.0 sum to 14, and 14 + 10 over 3 gives 8.0.
        AppRunner.waitFor("the new score", () -> Screens.scrollTo(list, detail, "玩家评分：8.0"));
        Screens.waitShown(app, detail, "3人评分");
        JsonObject posted = lastComment();
        assertEquals("Best castle I have played.", posted.get("content").getAsString());
        assertEquals(10, posted.get("ratingScore").getAsInt());
    }

    @Test
    public void allRepliesOfACommentReplyAndLike() throws Exception {
        // The extra keys are 'commmendId' and 'beReplyId' exactly as spelled; 4000 is the comment
        // whose replies are shown.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), com.dallevex.sylavio.activity.user.message.CommentAllReplyActivity.class)
                .putExtra("commmendId", 4000L).putExtra("beReplyId", -2L);
        Activity screen = AppRunner.start(com.dallevex.sylavio.activity.user.message.CommentAllReplyActivity.class, intent);
        Screens.waitShown(app, screen, "Sea lanterns are harder to get early on.");
        EditText input = (EditText) screen.findViewById(R.id.comment_edittext);
        input.setText("Glowstone is easier after the first nether trip.");
        screen.findViewById(R.id.msg_send).performClick();
        Screens.waitShown(app, screen, "Glowstone is easier after the first nether trip.");
        // Keeps the last row of commentReplies as the reply just sent; an empty table leaves reply
        // null and the next assertion throws.
        JsonObject reply = null;
        for (JsonElement e : app.backend.table("commentReplies")) {
            reply = e.getAsJsonObject();
        }
        assertEquals("Glowstone is easier after the first nether trip.", reply.get("replyContent").getAsString());
        assertEquals(4000, reply.get("commentId").getAsLong());
        Screens.inRowOf(screen, "Sea lanterns work too.", R.id.like).performClick();
        // Reply 6001 must reach lightCounts 3 in the backend, and the screen must then show '3赞'
        // with the '点赞成功' toast.
        AppRunner.waitFor("the reply like", () -> app.backend.find("commentReplies", "replyId", 6001).get("lightCounts").getAsInt() == 3);
        Screens.waitShown(app, screen, "3赞");
        assertEquals("点赞成功", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());

        // Tapping the row's R.id.warper opens a popup, and its R.id.delete entry must be GONE for
        // this reply.
        Screens.inRowOf(screen, "Sea lanterns work too.", R.id.warper).performClick();
        android.view.View menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        assertEquals("the reply menu offers no delete", android.view.View.GONE, menu.findViewById(R.id.delete).getVisibility());
    }

    @Test
    public void allRepliesShowOnceAfterTheScreenIsRecreated() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), com.dallevex.sylavio.activity.user.message.CommentAllReplyActivity.class)
                .putExtra("commmendId", 4000L).putExtra("beReplyId", -2L);
        org.robolectric.android.controller.ActivityController<com.dallevex.sylavio.activity.user.message.CommentAllReplyActivity> screen =
                org.robolectric.Robolectric.buildActivity(com.dallevex.sylavio.activity.user.message.CommentAllReplyActivity.class, intent).setup();
        Screens.waitShown(app, screen.get(), "Sea lanterns are harder to get early on.");
        // After recreating the activity there must still be exactly one added fragment; null
        // entries in the fragment list are skipped, not counted.
        screen.recreate();
        Screens.waitShown(app, screen.get(), "Sea lanterns are harder to get early on.");
        int shown = 0;
        for (android.support.v4.app.Fragment f : screen.get().getSupportFragmentManager().getFragments()) {
            shown += f != null && f.isAdded() ? 1 : 0;
        }
        assertEquals(1, shown);
    }

    /** Taps the comment as a finger would; its replies open under it. */
    private static void tapComment(Activity screen, String text) {
        // The row's parent is cast to AdapterView, so the row must sit directly in the list. The
        // click uses the row's own position and id 0, and the main looper is idled so work the
        // click posted runs before returning.
        android.view.View row = Screens.rowOf(screen, text);
        android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) row.getParent();
        list.performItemClick(row, list.getPositionForView(row), 0);
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void commentsShowTheirFirstRepliesAndLeadToAllOfThem() throws Exception {
        // Adds three replies to comment 4000 before the screen opens, on floors 3 to 5. Each gets
        // replyId 6100 + floor and a createTime one millisecond further per floor, so floor 3 gets
        // replyId 6103.
        for (int floor = 3; floor <= 5; floor++) {
            app.backend.table("commentReplies").add(standin.Json.obj("replyId", 6100 + floor, "commentId", 4000, "userId", 10003,
                    "beUserId", 0, "replyContent", "Reply on floor " + floor, "createTime", 1741019000000L + floor,
                    "lightCounts", 0, "floorCount", floor, "deleted", false));
        }
        Activity detail = AppRunner.start(ResourceDetailActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                ResourceDetailActivity.class).putExtra("extra_string_resource_id", 3001L));
        AppRunner.waitFor("the tabs", () -> detail.findViewById(R.id.tab_comment) != null);
        detail.findViewById(R.id.tab_comment).performClick();
        Screens.waitShown(app, detail, "Try glowstone under the carpet.");
        tapComment(detail, "Try glowstone under the carpet.");
        android.widget.ListView list = ((com.sylavio.app.widget.pulltorefresh.PullToRefreshExpandableListView) detail.findViewById(R.id.listview))
                .getrefreshableView();
        // The first reply and the fifth must both be reachable in the list after the comment is
        // tapped.
        AppRunner.waitFor("the first reply", () -> Screens.scrollTo(list, detail, "Sea lanterns work too."));
        AppRunner.waitFor("the fifth reply", () -> Screens.scrollTo(list, detail, "Reply on floor 5"));
        // R.id.all_reply in the fifth floor's row must start CommentAllReplyActivity with
        // commmendId 4000, read back from the next started intent.
        Screens.inRowOf(detail, "Reply on floor 5", R.id.all_reply).performClick();
        Intent all = shadowOf(detail).getNextStartedActivity();
        assertEquals(com.dallevex.sylavio.activity.user.message.CommentAllReplyActivity.class.getName(), all.getComponent().getClassName());
        assertEquals(4000L, all.getLongExtra("commmendId", 0));

        // The same tap must open the replies of a comment on the board of user 10001, the
        // signed-in user.
        Activity board = openBoard(10001, "Me");
        Screens.waitShown(app, board, "Your castle map is amazing");
        tapComment(board, "Your castle map is amazing");
        Screens.waitShown(app, board, "Maybe in summer!");
    }

    /**
     * Starts the message board of the given user, passing its id and display name as extras.
     */
    private Activity openBoard(long userId, String name) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), com.dallevex.sylavio.activity.user.message.UserMessageActivity.class)
                .putExtra("userId", userId).putExtra("userName", name);
        return AppRunner.start(com.dallevex.sylavio.activity.user.message.UserMessageActivity.class, intent);
    }

    @Test
    public void userMessageBoardShowsAndTakesMessages() throws Exception {
        Activity screen = openBoard(10003, "CaveDiver");
        Screens.waitShown(app, screen, "Your cave seeds list was super useful.");
        EditText input = (EditText) screen.findViewById(R.id.comment_edittext);
        input.setText("Found a diamond cave with your seed!");
        screen.findViewById(R.id.msg_send).performClick();
        Screens.waitShown(app, screen, "Found a diamond cave with your seed!");
        // A board message is stored with the board owner 10003 as objectId, commentSubjectType 3,
        // and the writer 10001 as userId.
        JsonObject posted = lastComment();
        assertEquals(10003, posted.get("objectId").getAsLong());
        assertEquals(3, posted.get("commentSubjectType").getAsInt());
        assertEquals(10001, posted.get("userId").getAsLong());
    }

    @Test
    public void aClosedBoardRefusesMessages() throws Exception {
        // Sets the msgBoard setting of user 10002 to 0 before opening the board. The send must
        // then be refused with a toast and leave the comments table at its earlier size.
        Screens.setting(app.backend, 10002, "msgBoard", 0);
        Activity screen = openBoard(10002, "RedstoneRae");
        Screens.waitShown(app, screen, "Your circuits are next level.");
        int before = app.backend.table("comments").size();
        ((EditText) screen.findViewById(R.id.comment_edittext)).setText("Hello there!");
        screen.findViewById(R.id.msg_send).performClick();
        AppRunner.waitFor("the refusal", () -> "对方已关闭留言板".equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
        assertEquals(before, app.backend.table("comments").size());
    }

    /** Scrolls the list to its end and lets it come to rest, as a fling would. */
    private static void scrollToEnd(android.widget.AbsListView list) {
        // After selecting the last row and idling the main looper, the list is cast to
        // AbsListView.OnScrollListener and told the scroll is IDLE. A list that does not implement
        // that listener throws ClassCastException.
        list.setSelection(list.getCount() - 1);
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        ((android.widget.AbsListView.OnScrollListener) list).onScrollStateChanged(list, android.widget.AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
    }

    @Test
    public void myCommentsPageToTheEnd() throws Exception {
        Activity screen = AppRunner.start(com.dallevex.sylavio.activity.mycomment.MyCommentActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), com.dallevex.sylavio.activity.mycomment.MyCommentActivity.class));
        Screens.waitShown(app, screen, "Second visit, found the cellar this time.");
        android.widget.ExpandableListView list = (android.widget.ExpandableListView) screen.findViewById(R.id.map_list);
        // The first page brings 10 groups, and the next scroll to the end brings 2 more, to 12.
        AppRunner.waitFor("the first page", () -> list.getExpandableListAdapter().getGroupCount() == 10);

        scrollToEnd(list);
        AppRunner.waitFor("the second page", () -> list.getExpandableListAdapter().getGroupCount() == 12);
        AppRunner.waitFor("the oldest comment", () -> Screens.scrollTo(list, screen, "Try glowstone under the carpet."));
        tapComment(screen, "Try glowstone under the carpet.");
        AppRunner.waitFor("its replies", () -> Screens.scrollTo(list, screen, "Sea lanterns work too."));
        // The request count is taken as a mark, so the final check looks only at requests made
        // after it.
        int requests = app.backend.requests().size();

        scrollToEnd(list);
        // At the end, the '无更多评论' toast must show, the groups must stay at 12, and no request
        // after the mark may contain 'myComments'.
        AppRunner.waitFor("the end", () -> "无更多评论".equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
        assertEquals(12, list.getExpandableListAdapter().getGroupCount());
        List<String> all = app.backend.requests();
        for (String r : all.subList(requests, all.size())) {
            assertTrue(r, !r.contains("myComments"));
        }
    }

    @Test
    public void signedOutCommentingLeadsToLogin() throws Exception {
        // Turns login off after setUp signed 10001 in, so this screen opens signed out.
        com.dallevex.sylavio.MyApplication.getInstance().setLogin(false);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CommentActivity.class)
                .putExtra("resourceType", 1).putExtra("objectId", "801").putExtra("focus", false);
        CommentActivity screen = AppRunner.start(CommentActivity.class, intent);
        Screens.waitShown(app, screen, "Torches first, then the bed.");
        int before = app.backend.table("comments").size();
        ((EditText) screen.findViewById(R.id.comment_edittext)).setText("Anonymous tip for everyone");
        screen.findViewById(R.id.msg_send).performClick();
        // Sending must start LoginActivity and add nothing to comments.
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(com.dallevex.sylavio.activity.login.LoginActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(before, app.backend.table("comments").size());
    }
}
