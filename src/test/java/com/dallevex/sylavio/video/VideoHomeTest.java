/*
 * Exercises the video page inside the News tab and the newest-videos screen it opens.
 * openVideoHome launches the app, clicks the News tab, moves the headlines pager to page 1 and
 * finds the video fragment among the headlines' child fragments. Helpers look fragments and views
 * up again on each call instead of keeping references, because they exist only once the waits
 * succeed. The tests cover the banner and rows, the recommendations' next batch, the offline retry
 * panel, and paging the newest list until the backend has no more.
 */
package com.dallevex.sylavio.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.dallevex.sylavio.AppRunner;
import com.dallevex.sylavio.R;
import com.dallevex.sylavio.activity.MainActivity;
import com.dallevex.sylavio.activity.headlines.HeadlinesFragment;
import com.dallevex.sylavio.activity.video.NewestVideosActivity;
import com.dallevex.sylavio.activity.video.VideoHeadlineFragment;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The video home page in the News tab, and the newest videos of a type that it opens.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class VideoHomeTest {
    private AppRunner app;

    @Before
    public void setUp() throws Exception {
        app = new AppRunner();
    }

    @After
    public void tearDown() throws Exception {
        VideoScreens.closeAll();
        app.stop();
    }

    private VideoHeadlineFragment openVideoHome() {
        // Starts MainActivity; no network is set here, so offlineTheVideoPageOffersToTryAgain can
        // remove it first.
        MainActivity main = app.launch();
        main.findViewById(R.id.bm_news_layout).performClick();
        AppRunner.waitFor("the news tab", () -> headlines(main) != null && headlines(main).getView() != null);
        HeadlinesFragment headlines = headlines(main);
        // The video page is the headlines pager's second page.
        headlines.setCurrentPage(1);
        AppRunner.waitFor("the video page", () -> videoPage(headlines) != null && videoPage(headlines).isVisible());
        return videoPage(headlines);
    }

    private static HeadlinesFragment headlines(MainActivity main) {
        // Null until the News tab's fragment has been added.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof HeadlinesFragment) {
                return (HeadlinesFragment) f;
            }
        }
        return null;
    }

    private static VideoHeadlineFragment videoPage(HeadlinesFragment headlines) {
        List<Fragment> pages = headlines.getChildFragmentManager().getFragments();
        // The child fragment list is checked for null before it is walked.
        if (pages != null) {
            for (Fragment f : pages) {
                if (f instanceof VideoHeadlineFragment) {
                    return (VideoHeadlineFragment) f;
                }
            }
        }
        return null;
    }

    @Test
    public void homeShowsTheBannerTheRecommendationsAndEachTypeLeadingToItsNewestVideos() {
        VideoHeadlineFragment page = openVideoHome();
        View root = page.getView();
        // Five rows in the home list; the banner and the types are checked once they have loaded.
        AppRunner.waitFor("the video rows", () -> list(page).getAdapter().getItemCount() == 5);

        ViewPager banner = (ViewPager) root.findViewById(R.id.top_flipper);
        AppRunner.waitFor("the banner", () -> banner.getAdapter().getCount() == 5);
        // The dot strip under the banner is counted apart from the banner's adapter count.
        assertEquals(3, ((LinearLayout) root.findViewById(R.id.ad_dot)).getChildCount());

        List<String> texts = AppRunner.visibleTexts(root);
        assertTrue(texts.toString(), texts.containsAll(java.util.Arrays.asList("Sky island", "Pixel art dragon", "Modern house", "Medieval castle part 2")));

        // The last row, the Builds type, only binds once scrolled to.
        list(page).scrollToPosition(4);
        AppRunner.waitFor("the last type row", () -> VideoScreens.withText(root, "Builds") != null);
        ((View) VideoScreens.withText(root, "Builds").getParent()).findViewById(R.id.btn_more).performClick();

        Intent newest = VideoScreens.next(page.getActivity());
        assertEquals(NewestVideosActivity.class.getName(), newest.getComponent().getClassName());
        NewestVideosActivity screen = VideoScreens.startAfterFirstFrame(NewestVideosActivity.class, newest);
        ViewPager pager = (ViewPager) screen.findViewById(R.id.view_pager);
        // The newest screen opens on the tab of the type whose more button was pressed, here the
        // fourth of four.
        AppRunner.waitFor("the type tabs", () -> pager.getAdapter().getCount() == 4 && pager.getCurrentItem() == 3);
        // FragmentPagerAdapter tags each page "android:switcher:" plus the pager's id and the
        // page's position.
        Fragment builds = screen.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.view_pager + ":3");
        AppRunner.waitFor("the type's videos", () -> VideoScreens.withText(builds.getView(), "Underwater base") != null);
        // A video of another type must not appear on the Builds tab.
        assertEquals(null, VideoScreens.withText(builds.getView(), "Farming 101"));
    }

    private static RecyclerView list(VideoHeadlineFragment page) {
        // The pull-to-refresh wrapper holds the actual RecyclerView.
        return ((com.sylavio.app.widget.pulltorefresh.PullToRefreshRecyclerView) page.getView()
                .findViewById(R.id.video_headline_list_view)).getrefreshableView();
    }

    /**
     * Reads only the bound children of the row's grid, in order, so it sees what is on screen.
     */
    private static List<String> gridTitles(View row) {
        RecyclerView grid = (RecyclerView) row.findViewById(R.id.videos_area);
        List<String> titles = new java.util.ArrayList<String>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            titles.add(((android.widget.TextView) grid.getChildAt(i).findViewById(R.id.txt_video_title)).getText().toString());
        }
        return titles;
    }

    @Test
    public void theRecommendationsMoreButtonBringsAnotherBatch() {
        VideoHeadlineFragment page = openVideoHome();
        // Row 1, the recommendations, must also be bound before its grid can be read.
        AppRunner.waitFor("the recommendations", () -> list(page).getAdapter().getItemCount() == 5
                && list(page).findViewHolderForAdapterPosition(1) != null);
        View row = list(page).findViewHolderForAdapterPosition(1).itemView;
        List<String> first = gridTitles(row);
        assertEquals(java.util.Arrays.asList("Sky island", "Pixel art dragon", "Modern house", "Medieval castle part 2"), first);

        row.findViewById(R.id.btn_more).performClick();
        // Waits until the row shows titles different from the first batch.
        AppRunner.waitFor("another batch", () -> list(page).findViewHolderForAdapterPosition(1) != null
                && !gridTitles(list(page).findViewHolderForAdapterPosition(1).itemView).equals(first));
        List<String> next = gridTitles(list(page).findViewHolderForAdapterPosition(1).itemView);
        assertEquals(4, next.size());
        for (String title : next) {
            // Each title of the new batch must belong to a video the backend's table marks as
            // recommended.
            assertTrue(title, app.backend.find("videos", "id", idOf(title)).get("recommended").getAsBoolean());
        }
    }

    /**
     * Scans the backend's video table and takes the first title that matches; -1 if none does.
     */
    private long idOf(String title) {
        for (com.google.gson.JsonElement e : app.backend.table("videos")) {
            if (e.getAsJsonObject().get("title").getAsString().equals(title)) {
                return e.getAsJsonObject().get("id").getAsLong();
            }
        }
        return -1;
    }

    @Test
    public void offlineTheVideoPageOffersToTryAgain() {
        ConnectivityManager cm = (ConnectivityManager) VideoScreens.context().getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        // No active network at all, not merely a mobile one.
        org.robolectric.Shadows.shadowOf(cm).setActiveNetworkInfo(null);
        VideoHeadlineFragment page = openVideoHome();
        View retry = page.getView().findViewById(R.id.btn_connect);
        assertEquals(View.VISIBLE, page.getView().findViewById(R.id.connect).getVisibility());
        // While offline the page shows the connect panel and sends no request for the
        // recommendations.
        assertFalse(app.backend.requests().contains("GET /api/m/mc/v6/video/recom/index_cache.html"));

        VideoScreens.onNetwork(ConnectivityManager.TYPE_WIFI);
        // With Wi-Fi back, the retry button loads the rows and the connect panel goes.
        retry.performClick();
        AppRunner.waitFor("the video rows", () -> list(page).getAdapter().getItemCount() == 5);
        assertEquals(View.GONE, page.getView().findViewById(R.id.connect).getVisibility());
    }

    @Test
    public void theNewestVideosPageUntilTheListEnds() {
        Intent intent = new Intent(VideoScreens.context(), NewestVideosActivity.class);
        intent.putExtra("EXTRA_VIDEO_TYPE_ID", -1);
        NewestVideosActivity screen = VideoScreens.startAfterFirstFrame(NewestVideosActivity.class, intent);
        AppRunner.waitFor("the type tabs", () -> ((ViewPager) screen.findViewById(R.id.view_pager)).getAdapter().getCount() == 4);
        Fragment all = screen.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.view_pager + ":0");
        com.sylavio.app.widget.pulltorefresh.PullToRefreshListView.MyListView videos =
                ((com.sylavio.app.widget.pulltorefresh.PullToRefreshListView) all.getView().findViewById(R.id.list)).getrefreshableView();
        // The first page holds 20 videos.
        AppRunner.waitFor("the first page", () -> videos.getAdapter() != null && itemCount(videos) == 20);

        videos.loadMore();
        // The second page adds only 5, so 25 in all.
        AppRunner.waitFor("the second page", () -> itemCount(videos) == 25);
        videos.loadMore();
        // The third page's request is sent and comes back empty; settling lets its answer be
        // handled before the next loadMore.
        AppRunner.waitFor("the empty third page", () -> app.backend.requests().contains("GET /api/m/mc/v6/video/newest/list--1-3-20-0_cache.html"));
        VideoScreens.settle(300);
        videos.loadMore();
        // After the empty page another loadMore only shows the end toast and sends no fourth
        // request, leaving 25 items.
        AppRunner.waitFor("the end notice", () -> "无更多数据了".equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
        assertFalse(app.backend.requests().contains("GET /api/m/mc/v6/video/newest/list--1-4-20-0_cache.html"));
        assertEquals(25, itemCount(videos));
    }

    /**
     * ListView wraps its adapter when headers or footers are added; they are subtracted, so 20
     * videos with one footer count 20, not 21.
     */
    private static int itemCount(ListView list) {
        android.widget.ListAdapter adapter = list.getAdapter();
        int count = adapter.getCount();
        if (adapter instanceof android.widget.HeaderViewListAdapter) {
            count -= ((android.widget.HeaderViewListAdapter) adapter).getHeadersCount() + ((android.widget.HeaderViewListAdapter) adapter).getFootersCount();
        }
        return count;
    }
}
