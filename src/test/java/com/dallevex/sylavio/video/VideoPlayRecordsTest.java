/*
 * Checks the play history kept on the device: opening two videos records both, the records screen
 * lists them and reopens one, and its clear button empties the list. Reopening the screen still
 * shows no records, so clearing reaches storage and not only the adapter.
 */
package com.dallevex.sylavio.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ListView;

import com.dallevex.sylavio.AppRunner;
import com.dallevex.sylavio.R;
import com.dallevex.sylavio.activity.video.VideoDetailActivity;
import com.dallevex.sylavio.activity.video.VideoPlayRecordsActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The videos watched on this device, kept in its own table.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class VideoPlayRecordsTest {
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

    @Test
    public void watchedVideosAreListedReopenedAndCleared() {
        VideoDetailActivity watched = VideoScreens.openVideo(5011);
        // The detail request marks the page as loaded before the next video is opened.
        AppRunner.waitFor("the video's page", () -> app.backend.requests().contains("GET /api/m/mc/v6/video/detail/stat-5011.html"));
        VideoScreens.openVideo(5018);
        AppRunner.waitFor("the video's page", () -> app.backend.requests().contains("GET /api/m/mc/v6/video/detail/stat-5018.html"));

        VideoPlayRecordsActivity records = VideoScreens.startAfterFirstFrame(VideoPlayRecordsActivity.class,
                new Intent(VideoScreens.context(), VideoPlayRecordsActivity.class));
        ListView list = (ListView) records.findViewById(R.id.list_video_records);
        AppRunner.waitFor("the records", () -> list.getCount() == 2);
        assertNotNull(VideoScreens.withText(list, "Finding diamonds fast"));
        View castle = VideoScreens.withText(list, "Medieval castle part 1");
        // Climbs from the title to the list's direct child, the row the list takes clicks on.
        while (castle.getParent() != list) {
            castle = (View) castle.getParent();
        }

        list.performItemClick(castle, list.indexOfChild(castle), 0);
        Intent again = VideoScreens.next(records);
        assertEquals(VideoDetailActivity.class.getName(), again.getComponent().getClassName());
        // Reopening a record starts the detail screen for that same video.
        assertEquals(5018L, again.getLongExtra("EXTRA_VIDEO_ID", 0));

        android.view.ViewGroup buttons = (android.view.ViewGroup) records.getSupportActionBar().getCustomView().findViewById(R.id.right_buttons_container);
        // The action bar's last right-hand button clears the records.
        buttons.getChildAt(buttons.getChildCount() - 1).performClick();
        // The list is already empty right after the click, with no waiting.
        assertEquals(0, list.getCount());
        // A new records screen reads the history afresh, so an empty list means the records were
        // removed from storage.
        VideoPlayRecordsActivity reopened = VideoScreens.startAfterFirstFrame(VideoPlayRecordsActivity.class,
                new Intent(VideoScreens.context(), VideoPlayRecordsActivity.class));
        assertEquals(0, ((ListView) reopened.findViewById(R.id.list_video_records)).getCount());
    }
}
