/*
 * Drives the video download service end to end under Robolectric, starting each download with the
 * same intent an article page's button sends. Progress is followed through the download's database
 * row, looked up by vid, and the saved file is compared with the bytes the local backend serves.
 * setUp creates the service and registers its binder, so a bindService call for it gets this same
 * instance. slowConnection and connectionBack hold background tasks back and release them later,
 * which lets a test see the running, waiting and paused states before any bytes arrive.
 */
package com.dallevex.sylavio.video;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;

import com.dallevex.sylavio.AppRunner;
import com.dallevex.sylavio.R;
import com.baidu.cyberplayer.core.BVideoView;
import com.dallevex.sylavio.activity.baiduvideo.VideoPlayingActivity;
import com.dallevex.sylavio.activity.web.service.VideoDownloadService;
import com.dallevex.sylavio.activity.web.service.VideoManagerActivity;
import com.sylavio.model.persistence.VideoDownLoadItem;
import com.sylavio.persistence.VideoDownLoadItemDao;
import com.sylavio.util.network.HttpClientHolder;

import android.os.AsyncTask;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.nio.file.Files;

import okhttp3.Request;
import okhttp3.Response;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/**
 * Downloading a video from an article page and managing the downloads.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class VideoDownloadTest {
    /**
     * A video the local backend serves; tests fetch it directly first to learn its exact bytes and
     * length.
     */
    private static final String CASTLE = "http://vod.example/media/5018-350.mp4";

    private AppRunner app;
    /**
     * One service per test, created in setUp and destroyed in tearDown; download() sends its start
     * commands to this instance.
     */
    private ServiceController<VideoDownloadService> service;

    @Before
    public void setUp() throws Exception {
        app = new AppRunner();
        VideoScreens.onNetwork(ConnectivityManager.TYPE_WIFI);
        // 2 GiB free, so the service's room check passes unless a test shrinks it.
        VideoScreens.storageWithRoom(2L * 1024 * 1024 * 1024);
        service = Robolectric.buildService(VideoDownloadService.class).create();
        IBinder binder = service.get().onBind(new Intent(VideoScreens.context(), VideoDownloadService.class));
        // Without this registration a bind to the service from the app would not reach the
        // instance built above.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(VideoScreens.context(), VideoDownloadService.class), binder);
    }

    @After
    public void tearDown() throws Exception {
        VideoScreens.closeAll();
        service.destroy();
        app.stop();
    }

    /**
     * The request an article page's "download" button makes of the download service.
     */
    private void download(String url, String title, long size, String vid) {
        // The size extra is what the service checks against free storage: 64 KiB against 30 KiB of
        // room is refused in aDownloadNeedsWifiAndRoomForTheFile.
        Intent intent = new Intent(VideoScreens.context(), VideoDownloadService.class);
        intent.putExtra("uri", url);
        intent.putExtra("title", title);
        intent.putExtra("image", "http://video-images.example/video/5018.jpg");
        intent.putExtra("size", size);
        intent.putExtra("vid", vid);
        intent.putExtra("definition", 0);
        // Every call uses start id 1; the service is only driven through this command, never
        // through a real startService.
        service.withIntent(intent).startCommand(0, 1);
    }

    private static byte[] fromServer(String url) throws Exception {
        // Uses the app's own HTTP client, so the request reaches the same local backend the
        // service downloads from; try-with-resources closes the response.
        try (Response response = HttpClientHolder.client.newCall(new Request.Builder().url(url).build()).execute()) {
            return response.body().bytes();
        }
    }

    private static VideoDownLoadItem item(String vid) {
        // A fresh DAO on each call reads the current row; it returns null before the service has
        // written one, so waits test for null first.
        return new VideoDownLoadItemDao(VideoScreens.context()).findByVid(vid);
    }

    @Test
    public void aVideoDownloadsAndTheManagerListsPlaysAndDeletesIt() throws Exception {
        byte[] video = fromServer(CASTLE);
        download(CASTLE, "Medieval castle part 1", video.length, "v5018");
        // Both the 100 percent progress and the complete status are required.
        AppRunner.waitFor("the download to finish", () -> item("v5018") != null && item("v5018").getProgress() == 100
                && item("v5018").getStatus() == VideoDownloadService.STATUS_COMPLETE);
        // The row's address is the path of the saved file, which must match the served bytes
        // exactly.
        File file = new File(item("v5018").getAddress());
        assertArrayEquals(video, Files.readAllBytes(file.toPath()));

        VideoManagerActivity manager = VideoScreens.startAfterFirstFrame(VideoManagerActivity.class,
                new Intent(VideoScreens.context(), VideoManagerActivity.class));
        ListView list = (ListView) manager.findViewById(R.id.video_list);
        AppRunner.waitFor("the download's row", () -> VideoScreens.withText(list, "Medieval castle part 1") != null);
        // Only one download exists, so its row is the list's first child.
        View row = list.getChildAt(0);

        // The player needs its libraries before it can play the file.
        VideoScreens.installPlayerLibraries();
        list.performItemClick(row, 0, 0);
        // The row click only records the started intent; the test starts the player from it
        // itself.
        Intent play = VideoScreens.next(manager);
        assertEquals(VideoPlayingActivity.class.getName(), play.getComponent().getClassName());
        // The player is given the local file's path, not the remote URL.
        assertEquals(file.getAbsolutePath(), play.getStringExtra("uri"));
        VideoPlayingActivity player = VideoScreens.startAfterFirstFrame(VideoPlayingActivity.class, play);
        BVideoView view = (BVideoView) player.findViewById(R.id.video_view);
        AppRunner.waitFor("the downloaded video to play", () -> view.isPlaying());
        SeekBar seek = (SeekBar) player.findViewById(R.id.seek_bar);
        AppRunner.waitFor("the video's length", () -> seek.getMax() > 0);
        // After a pause and resume the video must play again and, 1.1 seconds of main-looper time
        // later, the player must not be closing.
        VideoScreens.pauseAndResume(player);
        AppRunner.waitFor("the video to play again", () -> view.isPlaying());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertFalse(player.isFinishing());

        // Delete takes three clicks: the row's menu button, the delete button in its dialog, then
        // the confirming dialog's OK.
        row.findViewById(R.id.iv_menue_btn).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_delt).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
        AppRunner.waitFor("the row to go", () -> list.getAdapter().getCount() == 0);
        // Deleting removes both the file on disk and the database row.
        assertFalse(file.exists());
        assertNull(item("v5018"));
    }

    /**
     * A second served video, used to queue two downloads at once.
     */
    private static final String DOOR = "http://vod.example/media/5001-350.mp4";

    /**
     * Downloads that start while this runs wait (the connection is slow) until the returned list
     * is run.
     */
    private static List<Runnable> slowConnection() {
        List<Runnable> waiting = new ArrayList<Runnable>();
        // Every AsyncTask sent to the executor is stored instead of run, so a download started now
        // cannot read a byte until connectionBack.
        ShadowPausedAsyncTask.overrideExecutor(waiting::add);
        return waiting;
    }

    private static void connectionBack(List<Runnable> waiting) {
        // The override is cleared first so tasks started later run normally; the held ones then go
        // to the thread pool in the order they were sent.
        ShadowPausedAsyncTask.overrideExecutor(null);
        for (Runnable r : waiting) {
            AsyncTask.THREAD_POOL_EXECUTOR.execute(r);
        }
    }

    /**
     * Climbs from the title's text view to the list's direct child, the row holding its buttons;
     * null while the title is not shown.
     */
    private static View rowOf(ListView list, String title) {
        View text = VideoScreens.withText(list, title);
        while (text != null && text.getParent() != list) {
            text = (View) text.getParent();
        }
        return text;
    }

    private VideoManagerActivity openManager() {
        return VideoScreens.startAfterFirstFrame(VideoManagerActivity.class, new Intent(VideoScreens.context(), VideoManagerActivity.class));
    }

    @Test
    public void aRunningDownloadPausesAndGoesOnFromTheManager() throws Exception {
        byte[] video = fromServer(CASTLE);
        List<Runnable> waiting = slowConnection();
        download(CASTLE, "Medieval castle part 1", video.length, "v5018");
        // The row reads running although its task is still held, so the status is written before
        // any network work.
        assertEquals(VideoDownloadService.STATUS_RUNNING, item("v5018").getStatus());
        ListView list = (ListView) openManager().findViewById(R.id.video_list);
        AppRunner.waitFor("the download's row", () -> rowOf(list, "Medieval castle part 1") != null);

        // The play button on a running row pauses it; the click lands while the task is held,
        // before it has read anything.
        rowOf(list, "Medieval castle part 1").findViewById(R.id.iv_play_btn).performClick();
        connectionBack(waiting);
        String paused = VideoScreens.context().getString(R.string.video_download_pause_desc);
        AppRunner.waitFor("the paused row", () -> VideoScreens.withText(list, paused) != null);
        // Gives the released task time to stop before the row's status is read.
        VideoScreens.settle(300);
        assertEquals(VideoDownloadService.STATUS_PAUSE, item("v5018").getStatus());
        // Progress under 100 shows the pause came before the download could finish.
        assertTrue(item("v5018").getProgress() < 100);

        // The second click resumes it, and the finished file must still equal the whole video byte
        // for byte.
        rowOf(list, "Medieval castle part 1").findViewById(R.id.iv_play_btn).performClick();
        AppRunner.waitFor("the finished download", () -> item("v5018").getStatus() == VideoDownloadService.STATUS_COMPLETE);
        assertArrayEquals(video, Files.readAllBytes(new File(item("v5018").getAddress()).toPath()));
    }

    @Test
    public void oneVideoDownloadsAtATimeAndTheOthersWait() throws Exception {
        List<Runnable> waiting = slowConnection();
        download(CASTLE, "Medieval castle part 1", fromServer(CASTLE).length, "v5018");
        download(DOOR, "Piston door in 5 minutes", fromServer(DOOR).length, "v5001");
        assertEquals(VideoDownloadService.STATUS_RUNNING, item("v5018").getStatus());
        assertEquals(VideoDownloadService.STATUS_WAITING, item("v5001").getStatus());
        // Only the first download has a task; the second exists just as a waiting row.
        assertEquals(1, waiting.size());

        connectionBack(waiting);
        // Once released, the second download must finish with no further action from the test, so
        // the service starts it after the first.
        AppRunner.waitFor("both downloads", () -> item("v5018").getStatus() == VideoDownloadService.STATUS_COMPLETE
                && item("v5001").getStatus() == VideoDownloadService.STATUS_COMPLETE);
        assertArrayEquals(fromServer(DOOR), Files.readAllBytes(new File(item("v5001").getAddress()).toPath()));
    }

    @Test
    public void aDownloadNeedsWifiAndRoomForTheFile() throws Exception {
        // 30 KiB of room against a 64 KiB video: the no-space toast shows and no row is written.
        VideoScreens.storageWithRoom(30 * 1024);
        download(CASTLE, "Medieval castle part 1", 64 * 1024, "v5018");
        assertEquals(VideoScreens.context().getString(R.string.video_download_phone_no_space), ShadowToast.getTextOfLatestToast());
        assertNull(item("v5018"));

        VideoScreens.storageWithRoom(2L * 1024 * 1024 * 1024);
        // On a mobile network the row is written but paused, and after settling the backend has
        // seen no request for the file.
        VideoScreens.onNetwork(ConnectivityManager.TYPE_MOBILE);
        download(CASTLE, "Medieval castle part 1", 64 * 1024, "v5018");
        assertEquals(VideoDownloadService.STATUS_PAUSE, item("v5018").getStatus());
        VideoScreens.settle(300);
        assertFalse(app.backend.requests().contains("GET /media/5018-350.mp4"));
    }
}
