/*
 * Checks that the download settings screen stores the quality picked in its dialog and the
 * auto-play switch's state in Preferences.VideoPrefs. It also checks that a video opened
 * afterwards stays still and fetches no media until its start button is pressed. Before each test
 * the network is set to Wi-Fi and the player libraries are installed, and afterwards the screens
 * are closed and the runner is stopped.
 */
package com.dallevex.sylavio.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.baidu.cyberplayer.core.BVideoView;
import com.dallevex.sylavio.AppRunner;
import com.dallevex.sylavio.R;
import com.dallevex.sylavio.activity.setting.VideoDownloadSettings;
import com.dallevex.sylavio.activity.video.VideoDetailActivity;
import com.sylavio.util.Preferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The video settings: the quality downloads ask for, and whether videos start by themselves.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class VideoSettingsTest {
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
     * Sends a down event and an up event at (2, 2), 50 ms apart and sharing one down time, so the
     * switch goes through its touch handling instead of a direct performClick.
     */
    private static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 2, 2, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 2, 2, 0));
    }

    @Test
    public void theDownloadQualityIsKeptAndVideosWaitForPlayWhenAutoPlayIsOff() {
        VideoDownloadSettings settings = VideoScreens.startAfterFirstFrame(VideoDownloadSettings.class,
                new Intent(VideoScreens.context(), VideoDownloadSettings.class));
        settings.findViewById(R.id.video_definition_layout).performClick();
        // The radio button is looked up in the latest dialog shown, which is the one the
        // definition row just opened.
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.radio_high).performClick();
        // The fallback "" cannot match, so this passes only on a stored value.
        assertEquals("高清", Preferences.VideoPrefs.getDownloadDefinition(VideoScreens.context(), ""));
        tap(settings.findViewById(R.id.auto_play_video_switch));
        // The fallback is true, so false can only come from the value the tap stored.
        assertFalse(Preferences.VideoPrefs.isAutoPlay(VideoScreens.context(), true));

        VideoDetailActivity screen = VideoScreens.openVideo(5018);
        AppRunner.waitFor("the video's page", () -> app.backend.requests().contains("GET /api/m/mc/v6/video/detail/stat-5018.html"));
        // The 500 ms after the detail request gives an automatic start time to happen before the
        // player is checked.
        VideoScreens.settle(500);
        BVideoView player = (BVideoView) screen.findPlayerFragment().getView().findViewById(R.id.video_view);
        assertFalse(player.isPlaying());
        // The 350 file is the one the fluent definition fetches in VideoWatchTest, so its absence
        // shows the media was not fetched either.
        assertFalse(app.backend.requests().contains("GET /media/5018-350.mp4"));

        screen.findPlayerFragment().getView().findViewById(R.id.start).performClick();
        AppRunner.waitFor("the video to play", () -> player.isPlaying());
    }
}
