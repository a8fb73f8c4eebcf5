/*
 * Drives the video detail screen under Robolectric and checks the results on the screen and in the
 * runner's backend. It covers the page text, the comment count and tabs, playback and the move to
 * the next video of a group, danmaku shown and sent, favourites, sharing, the choice of
 * definition, and the mobile-data notice. It also covers the fallback to the system media player
 * when the cyberplayer library file is deleted. Tests reach the screen's parts through
 * findPlayerFragment and findDetailFragment, and they check the server side through the backend's
 * request log and its tables. Before each test the network is Wi-Fi and the player libraries are
 * installed, and tearDown closes the screens before stopping the runner.
 */
package com.dallevex.sylavio.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.baidu.cyberplayer.core.BVideoView;
import com.dallevex.sylavio.AppRunner;
import com.dallevex.sylavio.R;
import com.dallevex.sylavio.activity.video.BaseVideoFragment;
import com.dallevex.sylavio.activity.video.VideoDetailActivity;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sylavio.app.widget.ClickLinstenerEditText;
import com.sylavio.model.entity.ShareEntity;
import com.sylavio.util.Preferences;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import master.flame.danmaku.danmaku.model.BaseDanmaku;
import master.flame.danmaku.danmaku.model.android.Danmakus;
import master.flame.danmaku.ui.widget.DanmakuSurfaceView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Watching a video: the player, the page around it, its danmaku and the user's actions on it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class VideoWatchTest {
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
     * Looks the view up on every call instead of holding it, so a condition passed to waitFor
     * reads whatever view the player fragment has at that moment.
     */
    private static BVideoView player(VideoDetailActivity screen) {
        return (BVideoView) screen.findPlayerFragment().getView().findViewById(R.id.video_view);
    }

    /**
     * Returns null while the detail fragment or its view is not there yet, so conditions written
     * as "...".equals(infoTitle(screen)) stay false instead of throwing.
     */
    private static String infoTitle(VideoDetailActivity screen) {
        if (screen.findDetailFragment() == null || screen.findDetailFragment().getView() == null) {
            return null;
        }
        return ((TextView) screen.findDetailFragment().getView().findViewById(R.id.txt_video_title)).getText().toString();
    }

    /**
     * Collects the text of each danmaku visible now. String.valueOf turns a null text into "null",
     * and the cast expects getCurrentVisibleDanmakus to return a Danmakus.
     */
    private static List<String> danmakuOnScreen(VideoDetailActivity screen) {
        DanmakuSurfaceView view = (DanmakuSurfaceView) screen.findPlayerFragment().getView().findViewById(R.id.sv_danmaku);
        List<String> texts = new ArrayList<String>();
        for (BaseDanmaku d : ((Danmakus) view.getCurrentVisibleDanmakus()).getCollection()) {
            texts.add(String.valueOf(d.text));
        }
        return texts;
    }

    @Test
    public void aVideoPlaysWithItsPageAndMovesOnToTheNextOfItsGroupAtTheEnd() {
        VideoDetailActivity screen = VideoScreens.openVideo(5018);

        // The page text is read only after the title has arrived, so the list below is taken from
        // a filled page.
        AppRunner.waitFor("the video's page", () -> "Medieval castle part 1".equals(infoTitle(screen)));
        // Each assertion passes the whole list as its message, so a failure shows every text that
        // was visible.
        List<String> page = AppRunner.visibleTexts(screen.findDetailFragment().getView());
        assertTrue(page.toString(), page.contains("Medieval castle part 1 - a builds video by Brickwright."));
        assertTrue(page.toString(), page.contains("Castle series（共5个）"));
        assertTrue(page.toString(), page.contains("Sky island"));
        AppRunner.waitFor("the comment count", () -> "(6)".equals(((TextView) screen.findViewById(R.id.comment_num_tv)).getText().toString()));
        screen.findViewById(R.id.comment_layout).performClick();
        android.support.v4.view.ViewPager tabs = (android.support.v4.view.ViewPager) screen.findViewById(R.id.view_pager);
        // Clicking the comment row moves the pager to its second page, index 1.
        assertEquals(1, tabs.getCurrentItem());
        screen.findViewById(R.id.detail_layout).performClick();

        AppRunner.waitFor("the player to play", () -> player(screen).isPlaying());
        TextView length = (TextView) screen.findPlayerFragment().getView().findViewById(R.id.total_time);
        // The total time is shown as mm:ss, so "00:05" is a five-second video, as with the 5000 ms
        // media in the system player tests.
        AppRunner.waitFor("the video's length", () -> "00:05".equals(length.getText().toString()));

        // The test takes no action here, so the title changing to part 2 comes from the screen
        // itself once the first video ends.
        AppRunner.waitFor("the next video of the group", () -> "Medieval castle part 2".equals(infoTitle(screen)));
        AppRunner.waitFor("the next video to play", () -> player(screen).isPlaying());
    }

    @Test
    public void detailsBackBeforeThePageIsBuiltStillShowOnIt() {
        VideoDetailActivity screen = VideoScreens.openVideoAnsweredAtOnce(5018);
        AppRunner.waitFor("the video's page", () -> "Medieval castle part 1".equals(infoTitle(screen)));
        // Only the page fields are checked here (title, group label and comment count), not
        // playback.
        assertTrue(AppRunner.visibleTexts(screen.findDetailFragment().getView()).contains("Castle series（共5个）"));
        AppRunner.waitFor("the comment count", () -> "(6)".equals(((TextView) screen.findViewById(R.id.comment_num_tv)).getText().toString()));
    }

    /**
     * Sets the user's permItemCodeStr to "vip_month" for a VIP and to "" otherwise, then signs in.
     * In this class 10002 is signed in as a VIP and 10001 is not.
     */
    private void signInAs(long userId, boolean vip) {
        app.backend.find("users", "userId", userId).addProperty("permItemCodeStr", vip ? "vip_month" : "");
        app.signIn(userId);
    }

    /**
     * Keeps the table's order. The VIP test relies on this when it takes the last entry as the
     * danmaku just sent.
     */
    private List<JsonObject> danmakuOnServer(long videoId) {
        List<JsonObject> list = new ArrayList<JsonObject>();
        for (JsonElement e : app.backend.table("danmaku")) {
            if (e.getAsJsonObject().get("videoId").getAsLong() == videoId) {
                list.add(e.getAsJsonObject());
            }
        }
        return list;
    }

    private static void sendDanmaku(VideoDetailActivity screen, String text) {
        BaseVideoFragment player = screen.findPlayerFragment();
        ((ClickLinstenerEditText) player.getView().findViewById(R.id.danma_port_edittext)).setText(text);
        player.getView().findViewById(R.id.danma_port_send).performClick();
    }

    @Test
    public void theVideosDanmakuRunWithItAndAVipAddsOne() {
        signInAs(10002, true);
        VideoDetailActivity screen = VideoScreens.openVideo(5018);
        // All five texts must be visible at the same time for the wait to end.
        AppRunner.waitFor("both pages of danmaku on screen", () -> danmakuOnScreen(screen).containsAll(
                java.util.Arrays.asList("First!", "That gate is huge", "Love the towers", "What block is that?", "So good")));

        sendDanmaku(screen, "Best castle so far");
        AppRunner.waitFor("the sent danmaku on screen", () -> danmakuOnScreen(screen).contains("Best castle so far"));
        List<JsonObject> kept = danmakuOnServer(5018);
        // The newest row is the last one in table order.
        JsonObject sent = kept.get(kept.size() - 1);
        assertEquals("Best castle so far", sent.get("content").getAsString());
        // The stored author is the signed-in VIP, 10002.
        assertEquals(10002, sent.get("userId").getAsLong());
    }

    @Test
    public void theDanmakuSwitchIsBackAfterFullScreen() {
        VideoDetailActivity screen = VideoScreens.openVideo(5018);
        AppRunner.waitFor("the player to play", () -> player(screen).isPlaying());
        // Turning to landscape and back to portrait before checking shows the switch is shown
        // again, not merely left untouched.
        VideoScreens.turn(screen, "land");
        VideoScreens.turn(screen, "port");
        assertEquals(View.VISIBLE, screen.findPlayerFragment().getView().findViewById(R.id.danma_switch).getVisibility());
    }

    @Test
    public void sendingDanmakuNeedsAVipAccount() {
        signInAs(10001, false);
        VideoDetailActivity screen = VideoScreens.openVideo(5018);
        AppRunner.waitFor("the player to play", () -> player(screen).isPlaying());

        sendDanmaku(screen, "Can I post this?");
        AppRunner.waitFor("the refusal", () -> "开通会员才能发送弹幕".equals(ShadowToast.getTextOfLatestToast()));
        // Five is the number of danmaku the video has before anything is sent, the five texts the
        // VIP test waits for, so nothing was stored.
        assertEquals(5, danmakuOnServer(5018).size());
        assertFalse(danmakuOnScreen(screen).contains("Can I post this?"));
    }

    private static TextView favouriteButton(VideoDetailActivity screen) {
        // The view with id video_history is the one whose label the favourite tests read and
        // click.
        return (TextView) screen.findPlayerFragment().getView().findViewById(R.id.video_history);
    }

    /**
     * The favourite button of the video opened anew, once it shows what the server keeps.
     */
    private String favouriteStateOnReopening(long videoId) {
        // The request count is noted before opening, so the wait below looks only at requests made
        // after this point, and a user-state request from an earlier screen cannot end it.
        int asked = app.backend.requests().size();
        VideoDetailActivity screen = VideoScreens.openVideo(videoId);
        AppRunner.waitFor("the favourite state", () -> {
            List<String> requests = app.backend.requests();
            // The path has user 10001 in it, so this helper fits only tests signed in as 10001.
            return requests.subList(asked, requests.size()).contains("GET /api/m/mc/v6/video/detail/user-" + videoId + "-10001.html");
        });
        // Settling 200 ms after the request lets its answer reach the button's label before it is
        // read.
        VideoScreens.settle(200);
        return favouriteButton(screen).getText().toString();
    }

    @Test
    public void theUserKeepsAndDropsAFavouriteAndSharesTheVideo() {
        signInAs(10001, false);
        VideoDetailActivity screen = VideoScreens.openVideo(5018);
        TextView favourite = favouriteButton(screen);
        // The first screen also waits for its user-state request, so a click is not made before
        // the button knows the current state.
        AppRunner.waitFor("the favourite state", () -> app.backend.requests().contains("GET /api/m/mc/v6/video/detail/user-5018-10001.html"));
        VideoScreens.settle(200);

        screen.findPlayerFragment().getView().findViewById(R.id.my_video).performClick();
        // Clicking my_video starts a share screen, and its intent carries the ShareEntity that is
        // checked here.
        Intent share = VideoScreens.next(screen);
        ShareEntity entity = (ShareEntity) share.getSerializableExtra("ShareEntity");
        assertEquals("Medieval castle part 1", entity.getTitle());
        // The share URL ends with the video's id, 5018, in the share path.
        assertTrue(entity.getTagUrl(), entity.getTagUrl().endsWith("/box/article/share/5018.html"));

        favourite.performClick();
        AppRunner.waitFor("the kept favourite", () -> "已收藏".equals(favourite.getText().toString()));
        // A new screen reads the state back from the server, so the label shows what was kept on
        // the server and not only what the old screen set.
        assertEquals("已收藏", favouriteStateOnReopening(5018));

        favourite.performClick();
        AppRunner.waitFor("the dropped favourite", () -> "收藏".equals(favourite.getText().toString()));
        // Dropping the favourite is checked the same way, through a new screen reading the server.
        assertEquals("收藏", favouriteStateOnReopening(5018));

    }

    @Test
    public void aSignedOutUserIsSentToLoginToKeepAFavourite() {
        VideoDetailActivity screen = VideoScreens.openVideo(5018);
        AppRunner.waitFor("the video's page", () -> "Medieval castle part 1".equals(infoTitle(screen)));

        screen.findPlayerFragment().getView().findViewById(R.id.video_history).performClick();
        Intent login = VideoScreens.next(screen);
        assertEquals("com.dallevex.sylavio.activity.login.LoginActivity", login.getComponent().getClassName());
        // Besides the login screen, no favourite-add request reaches the backend.
        assertFalse(app.backend.requests().contains("POST /api/m/mc/v6/userStore/add"));
    }

    @Test
    public void aCancelledPressOnTheDanmakuFieldIsNoTap() {
        VideoDetailActivity screen = VideoScreens.openVideo(5018);
        View field = screen.findPlayerFragment().getView().findViewById(R.id.danma_port_edittext);
        long now = SystemClock.uptimeMillis();
        // A down followed by a cancel is a touch that was aborted, so no screen must start.
        field.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 2, 2, 0));
        field.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_CANCEL, 2, 2, 0));
        assertNull(VideoScreens.next(screen));

        // The second pair ends with an up instead of a cancel, and since nobody is signed in the
        // tap leads to the login screen.
        field.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_DOWN, 2, 2, 0));
        field.dispatchTouchEvent(MotionEvent.obtain(now, now + 150, MotionEvent.ACTION_UP, 2, 2, 0));
        assertEquals("com.dallevex.sylavio.activity.login.LoginActivity", VideoScreens.next(screen).getComponent().getClassName());
    }

    private static String definitionShown(VideoDetailActivity screen) {
        return ((TextView) screen.findPlayerFragment().getView().findViewById(R.id.type_video_tv)).getText().toString();
    }

    @Test
    public void theSavedDefinitionIsForVipsAndOthersWatchTheFluentOne() {
        // The saved definition is set before sign-in and opening, so the first screen starts with
        // it already stored.
        Preferences.VideoPrefs.setPlayDefinition(VideoScreens.context(), "高清");
        signInAs(10001, false);
        VideoDetailActivity screen = VideoScreens.openVideo(5018);
        AppRunner.waitFor("the player to play", () -> player(screen).isPlaying());
        assertEquals("流畅", definitionShown(screen));
        assertTrue(app.backend.requests().contains("GET /media/5018-350.mp4"));
        // Although "高清" is saved, the non-VIP gets "流畅" and only the 350 file is fetched, never
        // the 1300 one.
        assertFalse(app.backend.requests().contains("GET /media/5018-1300.mp4"));

        signInAs(10002, true);
        VideoDetailActivity vipScreen = VideoScreens.openVideo(5018);
        AppRunner.waitFor("the player to play", () -> player(vipScreen).isPlaying());
        assertEquals("高清", definitionShown(vipScreen));
        // For the VIP the saved "高清" applies, and the 1300 file is fetched.
        assertTrue(app.backend.requests().contains("GET /media/5018-1300.mp4"));
    }

    @Test
    public void changingTheDefinitionNeedsASignedInUser() {
        VideoDetailActivity screen = VideoScreens.openVideo(5018);
        AppRunner.waitFor("the player to play", () -> player(screen).isPlaying());
        RadioButton high = (RadioButton) screen.findPlayerFragment().getView().findViewById(R.id.rb_high);
        RadioButton fluent = (RadioButton) screen.findPlayerFragment().getView().findViewById(R.id.rb_fluent);

        high.performClick();
        String needLogin = VideoScreens.context().getString(R.string.video_clear_need_login);
        AppRunner.waitFor("the sign-in notice", () -> needLogin.equals(ShadowToast.getTextOfLatestToast()));
        // While signed out, the high button leaves the fluent button checked.
        assertTrue(fluent.isChecked());

        signInAs(10001, false);
        // After sign-in even the non-VIP 10001 may pick "高清" by hand. The choice plays the 1300
        // file and is saved as the play definition, unlike the saved value that is passed over at
        // opening.
        high.performClick();
        AppRunner.waitFor("the high definition to play", () -> app.backend.requests().contains("GET /media/5018-1300.mp4")
                && player(screen).isPlaying());
        assertEquals("高清", definitionShown(screen));
        assertEquals("高清", Preferences.VideoPrefs.getPlayDefinition(VideoScreens.context(), ""));
    }

    @Test
    public void onMobileDataTheVideoWaitsForTheUsersGoAhead() {
        // Replaces the Wi-Fi set in setUp, and it must come before the video is opened.
        VideoScreens.onNetwork(ConnectivityManager.TYPE_MOBILE);
        VideoDetailActivity screen = VideoScreens.openVideo(5018);
        View noWifi = screen.findViewById(R.id.video_no_wifi_layout);
        AppRunner.waitFor("the mobile data notice", () -> noWifi.getVisibility() == View.VISIBLE);
        VideoScreens.settle(500);
        assertFalse(player(screen).isPlaying());
        // Besides not playing, the 350 file was not fetched while the notice was up.
        assertFalse(app.backend.requests().contains("GET /media/5018-350.mp4"));

        screen.findViewById(R.id.video_no_wifi_continue_play).performClick();
        AppRunner.waitFor("the player to play", () -> player(screen).isPlaying());
        // Pressing continue hides the notice as well as starting playback.
        assertEquals(View.GONE, noWifi.getVisibility());
    }

    @Test
    public void withoutTheBaiduPlayerTheSystemPlayerPlaysTheVideo() throws Exception {
        // In Robolectric's MediaInfo(5000, 100) the media lasts 5000 ms and takes 100 ms to
        // prepare, and the 5000 ms shows as "00:05".
        VideoDetailActivity screen = openWithTheSystemPlayer(new ShadowMediaPlayer.MediaInfo(5000, 100));
        // Robolectric's fake surface holder does not call its callbacks by itself, so the
        // surface's creation is signalled by hand.
        surface(screen, true);
        TextView total = (TextView) screen.findPlayerFragment().getView().findViewById(R.id.total_time);

        AppRunner.waitFor("the video to play", () -> "00:05".equals(total.getText().toString()));
        AppRunner.waitFor("the next video of the group", () -> "Medieval castle part 2".equals(infoTitle(screen)));
    }

    /**
     * Opens the video with the system player, the Baidu player's library being missing; the
     * player finds the video as the given media.
     */
    private static VideoDetailActivity openWithTheSystemPlayer(ShadowMediaPlayer.MediaInfo video) {
        File libraries = VideoScreens.context().getDir("files", android.content.Context.MODE_PRIVATE);
        // The library is deleted before openVideo, so the screen finds it missing when it picks a
        // player.
        new File(libraries, "libcyberplayer.so").delete();
        // Media info is registered for the 350 file's URL only, which is the source the system
        // player is given for the fluent definition.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(VideoScreens.context(),
                Uri.parse("http://vod.example/media/5018-350.mp4")), video);
        return VideoScreens.openVideo(5018);
    }

    /**
     * The system player's display surface is created (true) or destroyed (false).
     */
    private static void surface(VideoDetailActivity screen, boolean created) {
        SurfaceView surface = (SurfaceView) screen.findPlayerFragment().getView().findViewById(R.id.video);
        // Each callback registered on the fake holder is called with the view's real holder.
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            if (created) {
                callback.surfaceCreated(surface.getHolder());
            } else {
                callback.surfaceDestroyed(surface.getHolder());
            }
        }
    }

    private static String timeShown(VideoDetailActivity screen) {
        return ((TextView) screen.findPlayerFragment().getView().findViewById(R.id.current_time)).getText().toString();
    }

    @Test
    public void theSystemPlayerWaitsForItsSurfaceAndAPauseOutlastsTheSurface() {
        VideoDetailActivity screen = openWithTheSystemPlayer(new ShadowMediaPlayer.MediaInfo(5000, 100));
        SeekBar progress = (SeekBar) screen.findPlayerFragment().getView().findViewById(R.id.seek_bar);
        // A seek bar maximum of 5000, the media's length in ms, shows the video is ready before
        // any surface exists.
        AppRunner.waitFor("the video to be ready", () -> progress.getMax() == 5000);
        VideoScreens.settle(200);

        surface(screen, true);
        // Playback shows progress only after surfaceCreated.
        AppRunner.waitFor("the video to play", () -> "00:01".equals(timeShown(screen)));
        surface(screen, false);
        surface(screen, true);
        // After the surface is destroyed and created again, playback goes on to 00:02 without any
        // other action.
        AppRunner.waitFor("the video to play on", () -> "00:02".equals(timeShown(screen)));

        // With the video playing, the start button pauses it.
        screen.findPlayerFragment().getView().findViewById(R.id.start).performClick();
        VideoScreens.settle(200);
        String paused = timeShown(screen);
        surface(screen, false);
        surface(screen, true);
        // Idling the main looper for 6 s, longer than the 5 s video, means that if the pause had
        // not held, the video would have ended and the page moved on to part 2.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        VideoScreens.settle(1000);
        assertEquals("Medieval castle part 1", infoTitle(screen));
        // The unchanged title and time show the pause outlasted the new surface.
        assertEquals(paused, timeShown(screen));
    }

    @Test
    public void aPlaybackErrorIsToldAndDoesNotMoveOnToTheNextVideo() {
        ShadowMediaPlayer.MediaInfo video = new ShadowMediaPlayer.MediaInfo(5000, 100);
        // An error with codes 1 and -1004 is scheduled at 1000 ms into playback, and the toast
        // shows exactly these two numbers.
        video.scheduleErrorAtOffset(1000, 1, -1004);
        VideoDetailActivity screen = openWithTheSystemPlayer(video);
        surface(screen, true);

        AppRunner.waitFor("the error notice", () -> ShadowToast.showedToast("视频播放错误: (1, -1004)"));
        VideoScreens.settle(1000);
        // One second after the error the page still shows part 1, so the error did not start the
        // next video.
        assertEquals("Medieval castle part 1", infoTitle(screen));
    }
}
