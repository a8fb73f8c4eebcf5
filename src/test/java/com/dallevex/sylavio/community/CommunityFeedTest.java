/*
 * Drives the Community tab end to end under Robolectric: each test gets a fresh AppRunner, may
 * edit its backend tables or sign a user in, then opens the tab or starts an activity directly. It
 * then acts on views and waits on what the screens show and on how many requests matched a path
 * fragment, read through Community.count. Paging is checked both ways: new rows reach the list,
 * and no request is made past the last page. Community's helpers find text, scroll lists and
 * follow the activity a tap started, and tearDown stops the runner after every test.
 */
package com.dallevex.sylavio.community;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.dallevex.sylavio.AppRunner;
import com.dallevex.sylavio.R;
import com.dallevex.sylavio.activity.MainActivity;
import com.dallevex.sylavio.activity.community.CommunityAttentionFragment;
import com.dallevex.sylavio.activity.community.ForumActivity;
import com.dallevex.sylavio.activity.community.ForumOwnerActivity;
import com.dallevex.sylavio.activity.community.ForumTabsFragment;
import com.dallevex.sylavio.activity.community.PostSearchActivity;
import com.dallevex.sylavio.activity.community.VFansTopicDetailActivity;
import com.dallevex.sylavio.activity.community.WritePostActivity;
import com.google.gson.JsonObject;
import com.sylavio.model.entity.community.Forum;
import com.sylavio.app.widget.pulltorefresh.PullToRefreshListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.Json;

/**
 * The Community tab: its hot feed paged to the end, the followed feed, a forum's page with its
 * sort orders and post types, and the post search.
 */
@RunWith(RobolectricTestRunner.class)
public class CommunityFeedTest {
    /**
     * Runner for the current test, created in setUp and stopped in tearDown; its backend field is
     * the data the app reads and the record of what it requested.
     */
    private AppRunner app;

    @Before
    public void setUp() throws Exception {
        // A new runner for each test, since several tests add rows to the backend tables before
        // the screens load.
        app = new AppRunner();
    }

    @After
    public void tearDown() {
        app.stop();
    }

    @Test
    public void hotFeedShowsTheServersHotPostsPageByPage() {
        MainActivity main = Community.openTab(app);
        PullToRefreshListView list = (PullToRefreshListView) main.findViewById(R.id.recommend_list);
        Community.waitForText("the hot feed", list, "Deepest cave yet");
        assertTrue(Community.shows(list, "Cave Den"));

        // The first page's row count, read before scrolling, so the wait below only passes once
        // page 2's rows have been added to the list.
        int firstPage = list.getrefreshableView().getAdapter().getCount();
        Community.scrollToEnd(list);
        AppRunner.waitFor("page 2", () -> list.getrefreshableView().getAdapter().getCount() > firstPage);
        // Exactly one request for page 2 with page size 20: the single scroll to the end asked for
        // the next page once.
        assertEquals(1, Community.count(app.backend, "hotStatusNewest-2-20"));
        Community.scrollToEnd(list);
        Community.waitForText("the oldest hot post", list, "My cliffside castle");

        Community.scrollToEnd(list);
        AppRunner.waitFor("the end of the feed", () -> "没有更多推荐了".equals(ShadowToast.getTextOfLatestToast()));
        // No request for page 3 of any size is made once the end toast is shown, because the
        // fragment stops before the page number and page size.
        assertEquals(0, Community.count(app.backend, "hotStatusNewest-3-"));

        Community.tapRow(main.getWindow().getDecorView(), list.getrefreshableView(), "Deepest cave yet");
        // Tapping the row opens the post detail with the post's id as a string extra; 1025 is the
        // seeded id of the post titled "Deepest cave yet".
        assertEquals("1025", Community.follow(main, VFansTopicDetailActivity.class).getIntent().getStringExtra("postId"));
    }

    @Test
    public void followedFeedShowsThePostsOfTheUsersFollowedAndReloadsOnTheirNewPost() {
        // User 10003 follows 10002 through a userRelas row with rela 1, so the followed feed for
        // 10003 holds 10002's posts.
        app.backend.table("userRelas").add(Json.obj("userId", 10003, "targetId", 10002, "rela", 1, "time", 1L));
        app.signIn(10003);
        MainActivity main = Community.openTab(app);
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(1);

        // Waits until the followed feed's first page, page size 20, has been requested once before
        // its fragment's view is read.
        AppRunner.waitFor("the followed feed", () -> Community.count(app.backend, "/tieba/tie/attend/list/1-20.html") == 1);
        View feed = Community.fragment(main, CommunityAttentionFragment.class).getView();
        Community.waitForText("a followed user's post", feed, "RedstoneRae");
        Community.scrollTo(((PullToRefreshListView) feed.findViewById(R.id.ptr_listview)).getrefreshableView(), "Stream schedule");
        assertTrue(Community.shows(feed, "RedstoneRae"));
        // A user that 10003 does not follow must not appear in the feed.
        assertFalse(Community.shows(feed, "CaveDiver"));

        // Deep copy of seeded post 1024, so the stored row is left as it was and the new post
        // keeps every field except the id, title and publish time set below.
        JsonObject newer = Community.post(app.backend, 1024).deepCopy();
        newer.addProperty("id", 99021);
        newer.addProperty("title", "New cave map");
        // A publish time of now makes the new post the newest one in the table.
        newer.addProperty("publishTime", System.currentTimeMillis());
        app.backend.table("posts").add(newer);
        // Switching to the Mine tab first, so the dot is raised while the Community tab is not
        // shown.
        main.findViewById(R.id.mine_layout).performClick();
        main.showCommunityTip(); // as the check for followed users' posts does on a newer one
        assertEquals(View.VISIBLE, main.findViewById(R.id.community_tip).getVisibility());
        main.findViewById(R.id.community_layout).performClick();
        // Coming back to the tab lists the new post, and the dot is then expected to go away.
        Community.scrollTo(((PullToRefreshListView) feed.findViewById(R.id.ptr_listview)).getrefreshableView(), "New cave map");
        AppRunner.waitFor("the dot cleared", () -> main.findViewById(R.id.community_tip).getVisibility() == View.GONE);
    }

    @Test
    public void followedFeedAsksASignedOutUserToLogIn() {
        MainActivity main = Community.openTab(app);
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(1);
        AppRunner.waitFor("the forum tabs", () -> Community.count(app.backend, "/tieba/list-1-20.html") == 1);
        View feed = Community.fragment(main, CommunityAttentionFragment.class).getView();
        AppRunner.waitFor("the login prompt", () -> feed.findViewById(R.id.not_login_layout).isShown());
        // No request path contains the followed-feed fragment, so the signed-out user triggered no
        // fetch for it.
        assertEquals(0, Community.count(app.backend, "/attend/list/"));
    }

    @Test
    public void forumPageListsItsPostsBySortOrderAndPostType() {
        MainActivity main = Community.openTab(app);
        PullToRefreshListView hot = (PullToRefreshListView) main.findViewById(R.id.recommend_list);
        Community.waitForText("the hot feed", hot, "Deepest cave yet");
        Community.scrollTo(hot.getrefreshableView(), "Builders' Hall");
        Community.textView(hot, "Builders' Hall").performClick();

        ForumActivity forum = Community.follow(main, ForumActivity.class);
        // The header line with the forum's post count, checked against the seeded forum.
        Community.waitForText("the forum's header", forum, "帖子:12");
        assertTrue(Community.shows(forum, "Show your builds"));
        Community.waitForText("the pinned posts", forum, "Spiral staircases");

        forum.findViewById(R.id.tab_more_btn).performClick();
        AlertDialog sort = ShadowAlertDialog.getLatestAlertDialog();
        sort.findViewById(R.id.radio_best).performClick();
        // Choosing "best" in the sort dialog requests page 1, size 20 of the best list with
        // nothing after the last dash.
        AppRunner.waitFor("the best posts", () -> Community.count(app.backend, "/tieba/tie/best-1-20-1-.html") == 1);
        Community.waitForText("a best post", forum, "Village market");
        // A seeded post of the forum that is not a best post must leave the list.
        assertFalse(Community.shows(forum, "Tiny starter house"));

        Community.textView(forum, "Help").performClick();
        // Picking the Help type keeps the best order and fills the slot after the last dash with
        // 12.
        AppRunner.waitFor("the help posts", () -> Community.count(app.backend, "/tieba/tie/best-1-20-1-12.html") == 1);
    }

    @Test
    public void forumTabListsTheForumsPostsAndPostsThere() {
        app.signIn(10001);
        MainActivity main = Community.openTab(app);
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(1);
        AppRunner.waitFor("the forum tabs", () -> Community.count(app.backend, "/tieba/list-1-20.html") == 1);
        View tabs = Community.fragment(main, ForumTabsFragment.class).getView();
        Community.waitForText("the tab strip", tabs, "Redstone Lab");
        Community.tapText(tabs, "Redstone Lab");
        ((ViewPager) tabs.findViewById(R.id.view_pager)).setCurrentItem(2);
        Community.waitForText("the forum's pinned post", tabs, "Compact 1 tick clock");

        main.findViewById(R.id.post_write).performClick();
        WritePostActivity write = Community.follow(main, WritePostActivity.class);
        // The write screen gets forum id 2, the id of "Redstone Lab", as a long extra; 0 is the
        // default if the extra is absent.
        assertEquals(2L, write.getIntent().getLongExtra("forumId", 0));
        Community.waitForText("the forum chosen", write, "Redstone Lab");
    }

    @Test
    public void aForumWithoutANameStillDrawsInTheTabStrip() {
        app.backend.find("forums", "id", 3).addProperty("name", "");
        MainActivity main = Community.openTab(app);
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(1);
        View tabs = Community.fragment(main, ForumTabsFragment.class).getView();
        Community.waitForText("the tab strip", tabs, "Redstone Lab");
        tabs.draw(new Canvas(Bitmap.createBitmap(tabs.getWidth(), tabs.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    @Test
    public void forumHeaderLeadsToItsModeratorsAndRules() {
        // The app is launched before the activity is started directly with a Forum built from JSON
        // through Gson.
        app.launch();
        ForumActivity forum = AppRunner.start(ForumActivity.class, Community.intent(ForumActivity.class).putExtra("forum",
                new com.google.gson.Gson().fromJson(Json.obj("id", 2, "typeId", 1, "name", "Redstone Lab"), Forum.class)));
        Community.waitForText("the forum's header", forum, "Clocks, doors, farms");
        // Tapping the header opens the moderators screen, which shows the moderator's name and the
        // forum's rules text.
        forum.findViewById(R.id.forum_header).performClick();
        ForumOwnerActivity owners = Community.follow(forum, ForumOwnerActivity.class);
        Community.waitForText("the moderator", owners, "RedstoneRae");
        assertTrue(Community.shows(owners, "Post a world download or a diagram with every machine."));
    }

    @Test
    public void postSearchPagesToTheLastPageOnly() {
        MainActivity main = Community.openTab(app);
        main.findViewById(R.id.right_btn).performClick();
        PostSearchActivity search = Community.follow(main, PostSearchActivity.class);
        ((EditText) search.findViewById(R.id.search_txt)).setText("e");
        search.findViewById(R.id.search_action).performClick();
        Community.waitForText("the results", search, "共有26条结果");

        ListView results = (ListView) search.findViewById(R.id.post_list);
        Community.scrollToEnd(results);
        // Waits until the second page's rows have been added to the list.
        AppRunner.waitFor("page 2's posts", () -> results.getAdapter().getCount() > 26);
        Community.scrollToEnd(results);
        AppRunner.waitFor("the end of the results", () -> "没有更多了".equals(ShadowToast.getTextOfLatestToast()));
        // Exactly two search requests: the first page and the second, with none sent after the end
        // toast.
        assertEquals(2, Community.count(app.backend, "/tieba/tie/search"));
    }

    @Test
    public void postSearchFindsPostsByKeyword() {
        MainActivity main = Community.openTab(app);
        main.findViewById(R.id.right_btn).performClick();
        PostSearchActivity search = Community.follow(main, PostSearchActivity.class);

        ((EditText) search.findViewById(R.id.search_txt)).setText("staircase");
        search.findViewById(R.id.search_action).performClick();
        Community.waitForText("the results", search, "共有2条结果");
        assertTrue(Community.shows(search, "Spiral staircases"));
        assertTrue(Community.shows(search, "Hidden staircase"));
        assertFalse(Community.shows(search, "Giant tree build"));
    }
}
