/*
 * Checks video collections by two routes: the collections grid opening a collection's first video
 * within that collection, and a video's detail page paging in the rest of its collection and
 * playing the one picked. Screens start through startAfterFirstFrame, then the tests wait for what
 * the local backend's answers put on screen. The backend's request log confirms which detail and
 * collection URLs were fetched. setUp installs the player libraries because the detail screen
 * plays video.
 */
package com.dallevex.sylavio.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dallevex.sylavio.AppRunner;
import com.dallevex.sylavio.R;
import com.dallevex.sylavio.activity.video.VideoCollectionListActivity;
import com.dallevex.sylavio.activity.video.VideoDetailActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Video collections: their list, and a collection's videos beside the video playing.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class VideoGroupsTest {
    private AppRunner app;

    @Before
    public void setUp() throws Exception {
        app = new AppRunner();
        VideoScreens.onNetwork(ConnectivityManager.TYPE_WIFI);
        VideoScreens.installPlayerLibraries();
    }

    @After
    public void tearDown() throws Exception {
        VideoScreens.closeAll();
        app.stop();
    }

    /**
     * Returns null until the detail fragment and its view exist, so waits can poll it from the
     * start.
     */
    private static String infoTitle(VideoDetailActivity screen) {
        if (screen.findDetailFragment() == null || screen.findDetailFragment().getView() == null) {
            return null;
        }
        return ((TextView) screen.findDetailFragment().getView().findViewById(R.id.txt_video_title)).getText().toString();
    }

    @Test
    public void theCollectionsListOpensACollectionsFirstVideoWithinIt() {
        VideoCollectionListActivity screen = VideoScreens.startAfterFirstFrame(VideoCollectionListActivity.class,
                new Intent(VideoScreens.context(), VideoCollectionListActivity.class));
        RecyclerView grid = (RecyclerView) screen.findViewById(R.id.recycler_view);
        // The adapter's count of 3 can come before its cells are bound; the second wait makes sure
        // the episode-count label is actually shown.
        AppRunner.waitFor("the collections", () -> grid.getAdapter().getItemCount() == 3);
        AppRunner.waitFor("the collections on screen", () -> VideoScreens.withText(grid, "共4集") != null);
        assertNotNull(VideoScreens.withText(grid, "Redstone school"));

        // The title's parent is the collection cell that takes the click.
        View school = (View) VideoScreens.withText(grid, "Redstone school").getParent();
        school.performClick();
        Intent video = VideoScreens.next(screen);
        assertEquals(VideoDetailActivity.class.getName(), video.getComponent().getClassName());
        // The intent carries both the collection's first video and the collection itself.
        assertEquals(5004L, video.getLongExtra("EXTRA_VIDEO_ID", 0));
        assertEquals(902L, video.getLongExtra("EXTRA_GROUP_ID", 0));

        VideoDetailActivity detail = VideoScreens.startAfterFirstFrame(VideoDetailActivity.class, video);
        AppRunner.waitFor("the collection's first video", () -> "Redstone clock basics".equals(infoTitle(detail)));
        // The detail request names the video and the collection together, so the page is fetched
        // within the collection.
        assertTrue(app.backend.requests().contains("GET /api/m/mc/v6/video/detailV2/static-5004-902.html"));
        AppRunner.waitFor("the collection beside it", () -> VideoScreens.withText(detail.findDetailFragment().getView(), "Lesson 4: sorters") != null);
    }

    @Test
    public void allOfACollectionPagesInBesideTheVideoAndPlaysThePickedOne() {
        VideoDetailActivity screen = VideoScreens.openVideo(5018);
        AppRunner.waitFor("the video's collection", () -> VideoScreens.withText(screen.findDetailFragment().getView(), "Castle series（共5个）") != null);

        // The more-videos link on the detail fragment opens the collection's list beside the
        // video.
        screen.findDetailFragment().getView().findViewById(R.id.txt_view_more_videos).performClick();
        AppRunner.waitFor("the collection's videos", () -> screen.findViewById(R.id.list_group_videos) != null);
        ListView videos = (ListView) screen.findViewById(R.id.list_group_videos);
        // The collection holds five videos; reaching five needs a second page, which the next line
        // confirms was requested.
        AppRunner.waitFor("the collection's second page", () -> videos.getCount() == 5);
        assertTrue(app.backend.requests().contains("GET /api/m/mc/v6/video/group/more-901-4-2-0_cache.html"));

        // Position 2 is the third video, whose detail request follows.
        videos.performItemClick(videos.getChildAt(2), 2, 0);
        AppRunner.waitFor("the picked video", () -> "Medieval castle part 3".equals(infoTitle(screen))
                && app.backend.requests().contains("GET /api/m/mc/v6/video/detailV2/static-5020-901.html"));
        // After a pick the list's container is hidden again, leaving the video page.
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.more_group_videos_fragment_container).getVisibility());
    }
}
