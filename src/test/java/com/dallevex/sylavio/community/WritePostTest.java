/*
 * Drives the post editor, WritePostActivity, reached from the main screen's Community tab, where
 * it opens together with a forum picker dialog. Tests call openEditorFromTheTab, then chooseForum
 * while that picker is still the latest dialog, then fill the fields and publish. The edit tests
 * instead open the editor from a post's top menu. What was sent is read back from the backend's
 * posts table, stored files and request counts, and refusals are read from the latest toast.
 */
package com.dallevex.sylavio.community;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.ListView;

import com.dallevex.sylavio.AppRunner;
import com.dallevex.sylavio.R;
import com.dallevex.sylavio.activity.MainActivity;
import com.dallevex.sylavio.activity.community.TopicDetailActivity;
import com.dallevex.sylavio.activity.community.TopicSearchActivity;
import com.dallevex.sylavio.activity.community.WritePostActivity;
import com.dallevex.sylavio.activity.resource.ResourceSearchActivity;
import com.google.gson.JsonNull;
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
 * Writing: a new post from the Community tab with a picture and an emoticon in the forum chosen,
 * a post with a topic picked from the forum's topics, the edit of one's own post, and the checks
 * the editor keeps (the emoticon locks, the title's length).
 */
@RunWith(RobolectricTestRunner.class)
public class WritePostTest {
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
     * The wait ends only once the latest dialog exists and is showing, taken as the forum picker
     * that opens with the editor. chooseForum must follow before any other dialog appears.
     */
    private WritePostActivity openEditorFromTheTab() {
        MainActivity main = Community.openTab(app);
        main.findViewById(R.id.post_write).performClick();
        WritePostActivity write = Community.follow(main, WritePostActivity.class);
        AppRunner.waitFor("the forum picker", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return write;
    }

    /**
     * Taps the row by name in the picker's R.id.listview and passes the dialog window's decor
     * view, since the row lives in the dialog's window and not the activity's.
     */
    private static void chooseForum(String name) {
        Dialog picker = ShadowDialog.getLatestDialog();
        ListView forums = (ListView) picker.findViewById(R.id.listview);
        Community.tapRow(picker.getWindow().getDecorView(), forums, name);
    }

    @Test
    public void newPostWithAPictureAndAnEmoticonIsPublishedInTheForumChosen() throws Exception {
        app.signIn(10002);
        WritePostActivity write = openEditorFromTheTab();
        chooseForum("Redstone Lab");
        ((EditText) write.findViewById(R.id.edt_title)).setText("Two observer clock");
        ((EditText) write.findViewById(R.id.edt_content)).setText("A clock made of two observers facing each other. ");
        write.findViewById(R.id.btn_emoticon_layout).performClick();
        // Emoticon page 0, item 0 must put '[MC表情_01]' into the content, checked after publishing.
        Community.tapEmoticon(write, 0, 0);
        write.findViewById(R.id.btn_pic_layout).performClick();
        Community.tapInAnyWindow(write.getString(R.string.pick_from_album));
        Community.pickPictures(write, Community.pictureFile("clock.png"));
        write.findViewById(R.id.btn_publish).performClick();

        // Publishing a new post leads straight to that post's detail screen, which must then show
        // its title.
        TopicDetailActivity detail = Community.follow(write, TopicDetailActivity.class);
        JsonObject post = Community.lastOf(app.backend, "posts");
        // 'Redstone Lab', chosen in the picker, must be stored as tiebaId 2, with user 10002 as
        // the author.
        assertEquals(2, post.get("tiebaId").getAsLong());
        assertEquals(10002, post.get("userId").getAsLong());
        assertEquals("Two observer clock", post.get("title").getAsString());
        assertTrue(post.get("content").getAsString(), post.get("content").getAsString().contains("[MC表情_01]"));
        String picture = post.getAsJsonArray("imageList").get(0).getAsJsonObject().get("imageUrl").getAsString();
        // The same rule as the reply tests: the part of imageUrl from '/sylavio/' on must be a key
        // of the backend's stored files.
        assertTrue(picture, app.backend.stored.containsKey(picture.substring(picture.indexOf("/sylavio/"))));
        Community.waitForText("the new post", detail, "Two observer clock");
    }

    @Test
    public void postWithATopicPickedFromTheForumsTopics() {
        app.signIn(10001);
        WritePostActivity write = openEditorFromTheTab();
        chooseForum("Builders' Hall");
        ((EditText) write.findViewById(R.id.edt_title)).setText("Castle gatehouse");
        ((EditText) write.findViewById(R.id.edt_content)).setText("A gatehouse with a portcullis made of iron bars. ");
        write.findViewById(R.id.btn_topic_layout).performClick();

        TopicSearchActivity topics = Community.follow(write, TopicSearchActivity.class);
        Community.waitForText("the forum's topics", topics, "Underground Living");
        // Only the chosen forum's topics are offered: 'Redstone Basics', which the topic list
        // shows, must be absent here.
        assertFalse(Community.shows(topics, "Redstone Basics"));
        Community.tapText(topics, "Castle Week");
        // The picked topic comes back as the search screen's result and must appear in the content
        // as '#Castle Week#'.
        Community.returnResult(write, topics);
        Community.waitForText("the topic in the text", write, "#Castle Week#");
        write.findViewById(R.id.btn_publish).performClick();

        AppRunner.waitFor("the post", () -> Community.count(app.backend, "/tieba/tie/addTie") == 1);
        JsonObject post = Community.lastOf(app.backend, "posts");
        assertEquals("Castle gatehouse", post.get("title").getAsString());
        // 'Castle Week' is stored as topic id 501, the same id the topic-page test expects.
        assertEquals(501, post.getAsJsonArray("topicIds").get(0).getAsLong());
    }

    @Test
    public void atMostFiveResourcesAreAttachedFromTheSearch() {
        app.signIn(10001);
        WritePostActivity write = openEditorFromTheTab();
        chooseForum("Builders' Hall");
        ((EditText) write.findViewById(R.id.edt_title)).setText("Maps to try");
        ((EditText) write.findViewById(R.id.edt_content)).setText("Six maps I played this week.");
        write.findViewById(R.id.btn_res_layout).performClick();

        ResourceSearchActivity search = Community.follow(write, ResourceSearchActivity.class);
        ((EditText) search.findViewById(R.id.search_txt)).setText("the");
        search.findViewById(R.id.search_action).performClick();
        ListView results = ((PullToRefreshListView) search.findViewById(R.id.list)).getrefreshableView();
        // Each of the six maps is scrolled to and tapped in turn before R.id.btn_choose confirms
        // the choice.
        for (String map : new String[]{"Sky Castle", "Desert Temple Quest", "Maze of Mirrors", "Haunted Manor", "Frozen Peaks", "Pirate Cove"}) {
            Community.scrollTo(results, map);
            Community.tapText(results, map);
        }
        search.findViewById(R.id.btn_choose).performClick();
        Community.returnResult(write, search);
        write.findViewById(R.id.btn_publish).performClick();

        AppRunner.waitFor("the post", () -> Community.count(app.backend, "/tieba/tie/addTie") == 1);
        assertEquals("Maps to try", Community.lastOf(app.backend, "posts").get("title").getAsString());
        // Only five of the six reach refs, while the post itself is still published.
        assertEquals("five of the six picked are attached", 5, Community.lastOf(app.backend, "posts").getAsJsonArray("refs").size());
    }

    @Test
    public void ownPostIsEditedFromItsPage() {
        app.signIn(10003);
        app.launch();
        TopicDetailActivity detail = AppRunner.start(TopicDetailActivity.class, Community.intent(TopicDetailActivity.class)
                .putExtra("postId", "1005").putExtra("forumId", 1L));
        Community.waitForText("the post", detail, "Roofs for L houses");
        detail.findViewById(R.id.top_menu).performClick();
        detail.findViewById(R.id.post_edit_layout).performClick();

        WritePostActivity write = Community.follow(detail, WritePostActivity.class);
        // The editor opened from the post's top menu must come prefilled with the current title.
        assertEquals("Roofs for L houses", ((EditText) write.findViewById(R.id.edt_title)).getText().toString());
        ((EditText) write.findViewById(R.id.edt_title)).setText("Roofs for L cottages");
        write.findViewById(R.id.btn_publish).performClick();
        Community.returnResult(detail, write);

        // The new title must reach both the backend's post 1005 and the detail screen after the
        // result returns.
        assertEquals("Roofs for L cottages", Community.post(app.backend, 1005).get("title").getAsString());
        Community.waitForText("the new title", detail, "Roofs for L cottages");
    }

    @Test
    public void removingAnEditedPictureWithoutASmallAddressDeletesIt() {
        app.signIn(10003);
        // Before the app starts, the first picture of post 1015 gets JSON null as its
        // smallImageUrl, so the editor loads a picture with no small address.
        Community.post(app.backend, 1015).getAsJsonArray("imageList").get(0).getAsJsonObject().add("smallImageUrl", JsonNull.INSTANCE);
        app.launch();
        TopicDetailActivity detail = AppRunner.start(TopicDetailActivity.class, Community.intent(TopicDetailActivity.class)
                .putExtra("postId", "1015").putExtra("forumId", 2L));
        Community.waitForText("the post", detail, "Piston door stuck");
        detail.findViewById(R.id.top_menu).performClick();
        detail.findViewById(R.id.post_edit_layout).performClick();

        WritePostActivity write = Community.follow(detail, WritePostActivity.class);
        write.findViewById(R.id.btn_pic_layout).performClick();
        RecyclerView pictures = (RecyclerView) write.findViewById(R.id.selected_view);
        // The strip R.id.selected_view must be shown with two children before its first child's
        // R.id.btn_remove is tapped.
        AppRunner.waitFor("the post's picture", () -> pictures.isShown() && pictures.getChildCount() == 2);
        pictures.getChildAt(0).findViewById(R.id.btn_remove).performClick();
        write.findViewById(R.id.btn_publish).performClick();
        Community.returnResult(detail, write);

        // After publishing, the imageList of post 1015 must be empty.
        assertEquals("the removed picture leaves the post", 0, Community.post(app.backend, 1015).getAsJsonArray("imageList").size());
    }

    @Test
    public void lockedEmoticonPagesStayLockedBelowLevelFive() {
        app.signIn(10001);
        WritePostActivity write = openEditorFromTheTab();
        chooseForum("Builders' Hall");
        write.findViewById(R.id.btn_emoticon_layout).performClick();
        // User 10001 taps item 0 on emoticon page 1: the lock icon must show and no '[MC表情_' code
        // may enter the content.
        Community.tapEmoticon(write, 1, 0);
        assertTrue(write.findViewById(R.id.emoticon_lock_icon).isShown());
        assertFalse(((EditText) write.findViewById(R.id.edt_content)).getText().toString().contains("[MC表情_"));
    }

    @Test
    public void levelSixUnlocksEveryEmoticonPage() {
        app.signIn(10002);
        WritePostActivity write = openEditorFromTheTab();
        chooseForum("Builders' Hall");
        write.findViewById(R.id.btn_emoticon_layout).performClick();
        // The same tap by user 10002 must put an emoticon code into the content.
        Community.tapEmoticon(write, 1, 0);
        assertTrue(((EditText) write.findViewById(R.id.edt_content)).getText().toString().contains("[MC表情_"));
    }

    @Test
    public void aShortTitleIsRefusedBeforeAnythingIsSent() {
        app.signIn(10001);
        WritePostActivity write = openEditorFromTheTab();
        chooseForum("Builders' Hall");
        ((EditText) write.findViewById(R.id.edt_title)).setText("Hut");
        ((EditText) write.findViewById(R.id.edt_content)).setText("A tiny hut made of spruce and stone.");
        write.findViewById(R.id.btn_publish).performClick();
        // The toast is read straight after the click, with no wait, so the refusal must be shown
        // during the click itself.
        assertEquals("标题不能少于5个字", ShadowToast.getTextOfLatestToast());
        assertEquals(1, Community.count(app.backend, "/tieba/tie/tieEdit"));
    }
}
