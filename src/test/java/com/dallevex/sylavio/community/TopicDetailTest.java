/*
 * Drives the post detail screen under Robolectric against the backend that AppRunner holds. Every
 * test gets a fresh AppRunner from setUp, may sign a user in, and opens TopicDetailActivity
 * through open() with a post id and a forum id. It then waits for text it knows the post shows
 * before tapping anything. Results are read from the screen, the latest toast or dialog, and the
 * backend's tables (postReplies, postStores, posts) and request counts per address, and tearDown
 * stops the runner after each test.
 */
package com.dallevex.sylavio.community;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ListView;

import com.dallevex.sylavio.AppRunner;
import com.dallevex.sylavio.R;
import com.dallevex.sylavio.activity.community.TopicDetailActivity;
import com.dallevex.sylavio.activity.community.WritePostActivity;
import com.dallevex.sylavio.activity.login.LoginActivity;
import com.dallevex.sylavio.share.SharePlaformActivity;
import com.sylavio.model.entity.ShareEntity;
import com.google.gson.JsonObject;
import com.sylavio.app.widget.pulltorefresh.PullToRefreshListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Reading a forum post: its replies page by page and the author's only, liking and keeping it,
 * replying with a picture, deleting one's own reply, and the moderator's rights.
 */
@RunWith(RobolectricTestRunner.class)
public class TopicDetailTest {
    /**
     * Replaced in every setUp and stopped in every tearDown; its backend field is what the
     * assertions query for tables, stored files and request counts.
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

    /**
     * Launches the app before starting the screen. postId is put as a String and forumId as a
     * long, the same extra types every test in these files uses to open this screen.
     */
    private TopicDetailActivity open(long postId, long forumId) {
        app.launch();
        return AppRunner.start(TopicDetailActivity.class, Community.intent(TopicDetailActivity.class)
                .putExtra("postId", String.valueOf(postId)).putExtra("forumId", forumId));
    }

    /**
     * Looks the reply list up by R.id.map_list on each call instead of keeping it. Callers go
     * through getrefreshableView() for the inner ListView they scroll, search for rows and count
     * through its adapter.
     */
    private PullToRefreshListView replies(TopicDetailActivity detail) {
        return (PullToRefreshListView) detail.findViewById(R.id.map_list);
    }

    @Test
    public void readsThePostAndItsRepliesPageByPage() {
        TopicDetailActivity detail = open(1001, 1);
        Community.waitForText("the post", detail, "Three weeks of work on a cliffside castle");
        // '1/2' is read as the page indicator of the replies, so the post must have a second page
        // for the paging below.
        assertTrue(Community.shows(detail, "1/2"));
        // Builds one gesture sharing downTime t: a DOWN at x=100, y=300, then twenty events 50 ms
        // apart, each 5 px further right, the twentieth being the UP. Traced: i=1 gives x=105 at
        // t+50 and i=20 gives x=200 at t+1000, so the whole drag is 100 px over one second.
        long t = SystemClock.uptimeMillis();
        detail.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 300, 0));
        for (int i = 1; i <= 20; i++) {
            detail.dispatchTouchEvent(MotionEvent.obtain(t, t + 50 * i, i < 20 ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_UP, 100 + 5 * i, 300, 0));
        }
        assertFalse("a slow short drag leaves the post open", detail.isFinishing());

        Community.scrollTo(replies(detail).getrefreshableView(), "Looks great!");
        // The label is read from R.id.txt_floor in the row holding 'Looks great!', so that reply
        // must be the first one on the first page.
        assertEquals("the first reply is the 沙发", "沙发", ((android.widget.TextView) Community.rowOf(replies(detail).getrefreshableView(),
                "Looks great!").findViewById(R.id.txt_floor)).getText().toString());
        // Taken before scrolling, so the wait below ends only once the adapter holds more rows
        // than the first page gave it.
        int firstPage = replies(detail).getrefreshableView().getAdapter().getCount();
        Community.scrollToEnd(replies(detail));
        AppRunner.waitFor("page 2", () -> replies(detail).getrefreshableView().getAdapter().getCount() > firstPage);
        // Checked right after the adapter grew: a second load fired by the same scroll would make
        // this count 2.
        assertEquals(1, Community.count(app.backend, "/tieba/tie/view-1001-2-20--0.html"));
        Community.scrollToEnd(replies(detail));
        Community.waitForText("the last reply", detail, "Subscribed to this thread.");
    }

    @Test
    public void authorOnlyShowsTheAuthorsReplies() {
        TopicDetailActivity detail = open(1001, 1);
        Community.waitForText("the post", detail, "Three weeks of work on a cliffside castle");
        // Tapping R.id.view_louzhu must request the author-only address for post 1001 exactly
        // once, and the wait holds until it has.
        detail.findViewById(R.id.view_louzhu).performClick();
        AppRunner.waitFor("the author's replies", () -> Community.count(app.backend, "/tieba/tie/viewByUser-10001-1001-1-20.html") == 1);
        ListView list = replies(detail).getrefreshableView();
        // 'Love the colours.' must be reachable in the filtered list, while 'Looks great!', shown
        // in the full list, must be absent.
        Community.scrollTo(list, "Love the colours.");
        assertFalse(Community.shows(list, "Looks great!"));
    }

    @Test
    public void likeAndFavouriteAreKeptForTheUser() {
        app.signIn(10002);
        TopicDetailActivity detail = open(1001, 1);
        Community.waitForText("the post", detail, "Three weeks of work on a cliffside castle");

        detail.findViewById(R.id.txt_like).performClick();
        // The backend's count for the like address is waited on before the label, so a label that
        // changes with no like request fails the test.
        AppRunner.waitFor("the like", () -> Community.count(app.backend, "/tieba/tie/light") == 1);
        // One recorded like must turn the label into '2'.
        Community.waitForText("the like count", detail.findViewById(R.id.txt_like), "2");

        // Each favourite toggle opens the top menu anew before tapping R.id.post_collect_layout.
        // The first tap must add a postStores row for user 10002 and post 1001, and the second,
        // with the same two taps, must remove it.
        detail.findViewById(R.id.top_menu).performClick();
        detail.findViewById(R.id.post_collect_layout).performClick();
        AppRunner.waitFor("the favourite", () -> "收藏成功".equals(ShadowToast.getTextOfLatestToast()));
        assertNotNull(storeOf(10002, 1001));

        detail.findViewById(R.id.top_menu).performClick();
        detail.findViewById(R.id.post_collect_layout).performClick();
        AppRunner.waitFor("the favourite to go", () -> "取消收藏成功".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(storeOf(10002, 1001));
    }

    /**
     * The reply editor on post 1002, opened by user 10003, with a picture and a text in it.
     */
    private WritePostActivity replyWithAPicture(TopicDetailActivity detail) throws Exception {
        Community.waitForText("the post", detail, "Torches look ugly");
        detail.findViewById(R.id.topic_interact_reply).performClick();
        WritePostActivity write = Community.follow(detail, WritePostActivity.class);
        // The picture comes in three steps: R.id.btn_pic_layout, then the pick_from_album entry
        // found in whichever window shows it, then the chosen file handed to the editor.
        write.findViewById(R.id.btn_pic_layout).performClick();
        Community.tapInAnyWindow(write.getString(R.string.pick_from_album));
        Community.pickPictures(write, Community.pictureFile("dome.png"));
        ((EditText) write.findViewById(R.id.edt_content)).setText("Sea lanterns under glass work for me.");
        // Returns before publishing, so each caller sets the network state it needs and presses
        // R.id.btn_publish itself.
        return write;
    }

    @Test
    public void replyWithAPictureIsStoredAndShown() throws Exception {
        app.signIn(10003);
        TopicDetailActivity detail = open(1002, 1);
        WritePostActivity write = replyWithAPicture(detail);
        write.findViewById(R.id.btn_publish).performClick();

        Community.returnResult(detail, write);
        JsonObject reply = Community.lastOf(app.backend, "postReplies");
        assertEquals("Sea lanterns under glass work for me.", reply.get("content").getAsString());
        assertEquals(10003, reply.get("userId").getAsLong());
        String picture = reply.getAsJsonArray("imageList").get(0).getAsJsonObject().get("imageUrl").getAsString();
        // The key is everything from '/sylavio/' on: for an imageUrl ending in /sylavio/a.png the
        // key checked is /sylavio/a.png. Without '/sylavio/', indexOf returns -1 and substring
        // throws, which fails the test.
        assertTrue(picture, app.backend.stored.containsKey(picture.substring(picture.indexOf("/sylavio/"))));
        // Two requests for the first replies page of post 1002 are expected: the load on opening
        // and the one after the reply came back.
        AppRunner.waitFor("the replies to reload", () -> Community.count(app.backend, "/tieba/tie/view-1002-1-20--0.html") == 2);
        Community.scrollTo(replies(detail).getrefreshableView(), "Sea lanterns under glass work for me.");
    }

    @Test
    public void aReplyRefusedOfflineIsSentBackOnlineWithItsPictureOnce() throws Exception {
        app.signIn(10003);
        TopicDetailActivity detail = open(1002, 1);
        WritePostActivity write = replyWithAPicture(detail);
        // The active NetworkInfo is kept before it is cleared, so the very same object can be put
        // back to go online again.
        ConnectivityManager network = (ConnectivityManager) write.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = network.getActiveNetworkInfo();
        // With no active network, the first publish must be refused with the connect_net toast and
        // send no addTieComment request.
        shadowOf(network).setActiveNetworkInfo(null);
        write.findViewById(R.id.btn_publish).performClick();
        AppRunner.waitFor("the offline toast", () -> write.getString(R.string.connect_net).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, Community.count(app.backend, "addTieComment"));

        shadowOf(network).setActiveNetworkInfo(online);
        // Publishes a second time from the same editor with the same picture still selected;
        // imageList must then hold it once, not once per attempt.
        write.findViewById(R.id.btn_publish).performClick();
        Community.returnResult(detail, write);
        JsonObject reply = Community.lastOf(app.backend, "postReplies");
        assertEquals("Sea lanterns under glass work for me.", reply.get("content").getAsString());
        assertEquals("the picture is sent once", 1, reply.getAsJsonArray("imageList").size());
    }

    @Test
    public void ownReplyCanBeDeleted() {
        // User 10001 deletes a reply in post 1002. The backend row asserted gone, commentId 5025,
        // is taken as the row of 'Light blocks if you play creative.'.
        app.signIn(10001);
        TopicDetailActivity detail = open(1002, 1);
        Community.waitForText("the replies", detail, "Use glowstone hidden under carpet");
        ListView list = replies(detail).getrefreshableView();
        Community.scrollTo(list, "Light blocks if you play creative.");
        Community.textView(Community.rowOf(list, "Light blocks if you play creative."), detail.getString(R.string.delete)).performClick();
        // Nothing is deleted until the latest dialog's R.id.ok confirms it.
        ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
        // The wait is on the list, not the backend, so the reply must leave the screen without the
        // screen being reopened.
        AppRunner.waitFor("the reply to leave the list", () -> !Community.shows(list, "Light blocks if you play creative."));
        assertNull(app.backend.find("postReplies", "commentId", 5025));
    }

    @Test
    public void ownPostIsDeletedAndItsPageCloses() {
        app.signIn(10003);
        TopicDetailActivity detail = open(1005, 1);
        Community.waitForText("the post", detail, "Roofs for L houses");
        detail.findViewById(R.id.top_menu).performClick();
        detail.findViewById(R.id.post_del_layout).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
        // After the confirmed delete, the screen must finish by itself and the backend must hold
        // no post 1005.
        AppRunner.waitFor("the page to close", detail::isFinishing);
        assertNull(Community.post(app.backend, 1005));
    }

    @Test
    public void moderatorDeletesAnotherUsersReply() {
        app.signIn(10002);
        TopicDetailActivity detail = open(1002, 1);
        // '锁定' is waited for as the sign that user 10002 has the moderator buttons before any row
        // is tapped.
        Community.waitForText("the moderator's buttons", detail, "锁定");
        ListView list = replies(detail).getrefreshableView();
        Community.scrollTo(list, "Light blocks if you play creative.");
        Community.textView(Community.rowOf(list, "Light blocks if you play creative."), detail.getString(R.string.delete)).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
        AppRunner.waitFor("the reply to go", () -> app.backend.find("postReplies", "commentId", 5025) == null);
        // The same row delete as the owner's, but the moderator's delete address must have been
        // requested exactly once.
        assertEquals(1, Community.count(app.backend, "/tieba/tie/deleteTieCmtByModerator"));
    }

    @Test
    public void shareEntryOpensTheShareScreenWithThePost() {
        TopicDetailActivity detail = open(1001, 1);
        Community.waitForText("the post", detail, "Three weeks of work on a cliffside castle");
        detail.findViewById(R.id.top_menu).performClick();
        detail.findViewById(R.id.post_share_layout).performClick();
        SharePlaformActivity share = Community.follow(detail, SharePlaformActivity.class);
        // The share title is '社区-' followed by the post's title; for post 1001 that gives '社区-My
        // cliffside castle'. The entity is read from the Serializable extra 'ShareEntity'.
        assertEquals("社区-My cliffside castle", ((ShareEntity) share.getIntent().getSerializableExtra("ShareEntity")).getTitle());
    }

    @Test
    public void aSignedOutReaderIsSentToLogInToReply() {
        TopicDetailActivity detail = open(1002, 1);
        Community.waitForText("the post", detail, "Torches look ugly");
        detail.findViewById(R.id.topic_interact_reply).performClick();
        Community.follow(detail, LoginActivity.class);
        // Reaching LoginActivity is not enough: the reply editor's address must not have been
        // requested at all.
        assertEquals(0, Community.count(app.backend, "/tieba/tie/tieCommentEdit"));
    }

    @Test
    public void moderatorLocksThePostAndNoOneCanReplyThen() {
        app.signIn(10002);
        TopicDetailActivity detail = open(1002, 1);
        Community.waitForText("the moderator's buttons", detail, "锁定");
        // the moderator taps once the page has loaded (a later redraw shows the post's state as loaded)
        Community.waitForText("the replies page", detail, "1/1");
        Community.textView(detail, "锁定").performClick();
        // lockStatus 1 on the backend's post 1002 is waited for, and only then must the screen
        // show '已锁定'.
        AppRunner.waitFor("the lock", () -> Community.post(app.backend, 1002).get("lockStatus").getAsInt() == 1);
        Community.waitForText("the locked state", detail, "已锁定");

        // Once the post is locked, the reply button must be refused with the toast, and no
        // addTieComment request may be sent.
        detail.findViewById(R.id.topic_interact_reply).performClick();
        AppRunner.waitFor("the refusal", () -> "帖子已被锁定，不能回复".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, Community.count(app.backend, "addTieComment"));
    }

    @Test
    public void aUserWithoutRightsSeesNoModeration() {
        app.signIn(10003);
        TopicDetailActivity detail = open(1001, 1);
        Community.waitForText("the post", detail, "Three weeks of work on a cliffside castle");
        // Waits until the rights address holding 10003 has been requested once, so the missing
        // '锁定' and '置顶' are checked after that answer and not before it could arrive.
        AppRunner.waitFor("the rights", () -> Community.count(app.backend, "/tieba/tie/userPrivilege-10003-1.html") == 1);
        assertFalse(Community.shows(detail, "锁定"));
        assertFalse(Community.shows(detail, "置顶"));
    }

    /**
     * Scans postStores in order and returns the first row whose userId and tieId both match, or
     * null when none does. A row missing either field makes o.get return null, and the call then
     * throws NullPointerException.
     */
    private JsonObject storeOf(long userId, long postId) {
        for (com.google.gson.JsonElement e : app.backend.table("postStores")) {
            JsonObject o = e.getAsJsonObject();
            if (o.get("userId").getAsLong() == userId && o.get("tieId").getAsLong() == postId) {
                return o;
            }
        }
        return null;
    }
}
