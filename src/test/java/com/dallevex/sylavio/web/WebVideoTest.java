/*
 * Runs the page's two playback paths from article 303. A video click ends in VideoPlayerActivity
 * once the reader confirms playing off Wi-Fi and declines the player libraries. A live-stream
 * click starts nothing until those libraries are downloaded, and then opens
 * VideoViewPlayingActivity with the stream URL as intent data. setUp leaves the page in the field,
 * and each test answers the dialogs it raises, in order, before taking the started activity.
 */
package com.dallevex.sylavio.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.webkit.WebView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dallevex.sylavio.AppRunner;
import com.dallevex.sylavio.MyApplication;
import com.dallevex.sylavio.R;
import com.dallevex.sylavio.activity.MainActivity;
import com.dallevex.sylavio.activity.baiduvideo.VideoViewPlayingActivity;
import com.dallevex.sylavio.activity.web.VideoPlayerActivity;
import com.dallevex.sylavio.activity.web.WebDirectionsActivity;
import com.dallevex.sylavio.video.VideoScreens;
import com.sylavio.app.util.CommonUtils;
import com.sylavio.util.network.HttpClientHolder;

import java.lang.reflect.Method;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The players an article page starts: a video in the page (VideoPlayerActivity, the MediaPlayer
 * player used while the Baidu player's libraries are not installed) and a live stream
 * (VideoViewPlayingActivity, once the page has downloaded them).
 */
@RunWith(RobolectricTestRunner.class)
public class WebVideoTest {
    private AppRunner app;
    /**
     * Base address of the backend; every media and stream URL is built on it.
     */
    private String server;
    private WebDirectionsActivity page;

    @Before
    public void setUp() throws Exception {
        app = new AppRunner();
        server = System.getProperty(HttpClientHolder.SERVER_SETTING);
        MainActivity main = AppRunner.start(MainActivity.class, new Intent(MyApplication.getInstance(), MainActivity.class));
        CommonUtils.handleLink(main, "selbezo:2/303");
        page = AppRunner.start(WebDirectionsActivity.class, shadowOf(main).getNextStartedActivity());
    }

    @After
    public void tearDown() {
        app.stop();
    }

    /**
     * Looks up clickContent by its exact one-String signature, so a changed signature fails with
     * NoSuchMethodException.
     */
    private void pageClicks(String json) throws Exception {
        Object bridge = shadowOf((WebView) page.findViewById(R.id.web)).getJavascriptInterface("mctools");
        Method click = bridge.getClass().getDeclaredMethod("clickContent", String.class);
        click.setAccessible(true);
        click.invoke(bridge, json);
    }

    /**
     * Off wifi the page asks before playing; the reader goes on.
     */
    private static void playAnyway() {
        // Checks the newest AlertDialog's message before answering, so a different dialog in front
        // fails here instead of being confirmed. Idling the main looper runs work queued by the
        // click, so the next dialog is showing when the caller looks.
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("你当前不是WiFi网络,是否要继续播放?", shadowOf(ask).getMessage().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A live stream asked for while the Baidu player's libraries are missing: no player opens, the
     * page offers their download and the reader, on Wi-Fi, takes it.
     */
    private void downloadPlayerLibs(String stream) throws Exception {
        // Wi-Fi is reported first, so this click raises no off-Wi-Fi question for playAnyway to
        // answer.
        VideoScreens.onNetwork(ConnectivityManager.TYPE_WIFI);
        pageClicks("{\"type\":\"zhibo\",\"src\":\"" + stream + "\"}");
        assertEquals("without the player libs no player opens", null, shadowOf(page).getNextStartedActivity());
        // The latest dialog is taken to be the download offer. The success toast marks the
        // libraries as installed for later clicks on the same page.
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm).performClick();
        String installed = page.getString(R.string.videoso_download_success);
        AppRunner.waitFor("the player libs", () -> installed.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void pageVideoPlaysInTheFallbackPlayer() throws Exception {
        String low = server + "/media/303/350.mp4";
        String standard = server + "/media/303/1000.mp4";
        // ShadowMediaPlayer needs media info registered for each data source it is given. Both
        // definitions get a 90000 ms duration and no preparation delay, so either can be prepared
        // at once.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(page, Uri.parse(low)), new ShadowMediaPlayer.MediaInfo(90000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(page, Uri.parse(standard)), new ShadowMediaPlayer.MediaInfo(90000, 0));
        pageClicks("{\"type\":\"video\",\"src\":\"" + low + "\",\"vars\":{\"vid\":\"v303\"},\"items\":["
                + "{\"definition\":\"350\",\"urls\":[\"" + low + "\"]},{\"definition\":\"1000\",\"urls\":[\"" + standard + "\"]}]}");
        // The click raises two dialogs in turn: the off-Wi-Fi question, then the library offer.
        // Declining the offer leads to the fallback player.
        playAnyway();
        // the Baidu player's libraries are missing: the reader declines their download
        Dialog libs = ShadowDialog.getLatestDialog();
        assertEquals("是否下载播放组件？不下载则用系统播放器播放", ((TextView) libs.findViewById(R.id.tip_txt)).getText().toString());
        libs.findViewById(R.id.cancle).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Intent intent = shadowOf(page).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), intent.getComponent().getClassName());
        VideoPlayerActivity player = AppRunner.start(VideoPlayerActivity.class, intent);
        SurfaceView surface = (SurfaceView) player.findViewById(R.id.video_surface);
        // Robolectric's fake holder never creates a surface on its own, so each registered
        // callback is called by hand. The playback wait below depends on this.
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(surface.getHolder());
        }
        SeekBar seek = (SeekBar) player.findViewById(R.id.seek_bar);
        // A seek-bar maximum equal to the registered 90000 ms duration is the sign that playback
        // has been prepared.
        AppRunner.waitFor("playback", () -> seek.getMax() == 90000);
        assertEquals(View.GONE, player.findViewById(R.id.video_loading).getVisibility());
        TextView definition = (TextView) player.findViewById(R.id.type_video_tv);
        assertEquals("流畅", definition.getText().toString());

        // Item 1 is the second entry of the click's items. The label changes at once, and loading
        // must then finish again for the other URL.
        definition.performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals("标清", definition.getText().toString());
        AppRunner.waitFor("the other definition playing", () -> player.findViewById(R.id.video_loading).getVisibility() == View.GONE);
    }

    @Test
    public void liveStreamPlaysOnceThePlayerLibsAreDownloaded() throws Exception {
        String stream = server + "/live/room/88.flv";
        downloadPlayerLibs(stream);
        pageClicks("{\"type\":\"zhibo\",\"src\":\"" + stream + "\"}");

        Intent intent = shadowOf(page).getNextStartedActivity();
        assertEquals(VideoViewPlayingActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(stream, intent.getData().toString());
        VideoViewPlayingActivity player = AppRunner.start(VideoViewPlayingActivity.class, intent);
        AppRunner.waitFor("the stream", () -> player.findViewById(R.id.video_loading).getVisibility() == View.GONE);
        player.findViewById(R.id.close).performClick();
        assertTrue(player.isFinishing());
    }

    @Test
    public void liveStreamThatCannotOpenClosesWithAMessage() throws Exception {
        // The libraries are fetched through a working stream's click. The next click asks for a
        // file path instead, and the player, started by hand, must finish itself with an error
        // toast.
        downloadPlayerLibs(server + "/live/room/88.flv");
        pageClicks("{\"type\":\"zhibo\",\"src\":\"file:///sdcard/recordings/missing.flv\"}");
        VideoViewPlayingActivity player = AppRunner.start(VideoViewPlayingActivity.class,
                shadowOf(page).getNextStartedActivity());
        AppRunner.waitFor("the player to give up", player::isFinishing);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("视频播放错误"));
    }
}
