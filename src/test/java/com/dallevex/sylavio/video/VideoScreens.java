package com.dallevex.sylavio.video;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.dallevex.sylavio.AppRunner;
import com.dallevex.sylavio.activity.baiduvideo.VideoReadyHandler;
import com.dallevex.sylavio.activity.video.PlayHistoryManager;
import com.dallevex.sylavio.activity.video.VideoDetailActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowStatFs;

/**
 * What the video tests share: the device's network and installed player, opening a video the way
 * the app does, and finding views on a screen.
 */
public final class VideoScreens {
    private VideoScreens() {
    }

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    public static void onNetwork(int type) {
        ConnectivityManager cm = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                type, 0, true, NetworkInfo.State.CONNECTED));
    }

    /**
     * The device's storage, with the given room left (in 4 KiB blocks of a 16 GiB volume).
     */
    static void storageWithRoom(long freeBytes) {
        int blocks = 4 * 1024 * 1024;
        int free = (int) (freeBytes / 4096);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), blocks, free, free);
        ShadowStatFs.registerStats(Environment.getDataDirectory(), blocks, free, free);
    }

    /**
     * Installs the Baidu player's libraries the way the app does (on Wi-Fi): VideoReadyHandler
     * downloads the zip that the player's version service names and unpacks it.
     */
    static void installPlayerLibraries() {
        new VideoReadyHandler(context(), null).startDownload();
        AppRunner.waitFor("the player's libraries", () -> VideoReadyHandler.libsLoaded);
    }

    /**
     * Starts the screen the intent names and lets it draw its first frame before the answers of
     * the requests it sent come back, as a network round trip takes longer than a frame (the first
     * screen of a test run takes Robolectric many seconds to build, while the local backend
     * answers at once).
     */
    static <T extends Activity> T startAfterFirstFrame(Class<T> screen, Intent intent) {
        final List<Runnable> sent = new ArrayList<Runnable>();
        ShadowPausedAsyncTask.overrideExecutor(sent::add);
        ActivityController<T> controller;
        try {
            controller = Robolectric.buildActivity(screen, intent).setup();
            OPEN.add(controller);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        } finally {
            ShadowPausedAsyncTask.overrideExecutor(null);
        }
        for (Runnable request : sent) {
            AsyncTask.THREAD_POOL_EXECUTOR.execute(request);
        }
        return controller.get();
    }

    static VideoDetailActivity openVideo(long videoId) {
        Intent intent = new Intent(context(), VideoDetailActivity.class);
        intent.putExtra("EXTRA_VIDEO_ID", videoId);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return startAfterFirstFrame(VideoDetailActivity.class, intent);
    }

    /**
     * Opens the video as on a quick network: its details are back before the screen is first laid
     * out, so before the pager builds its pages.
     */
    static VideoDetailActivity openVideoAnsweredAtOnce(long videoId) {
        Intent intent = new Intent(context(), VideoDetailActivity.class).putExtra("EXTRA_VIDEO_ID", videoId);
        ActivityController<VideoDetailActivity> controller = Robolectric.buildActivity(VideoDetailActivity.class, intent).create().start().resume();
        OPEN.add(controller);
        AppRunner.waitFor("the video's details", () -> PlayHistoryManager.getInstance().isRecorded(videoId));
        return controller.visible().get();
    }

    private static final List<ActivityController<?>> OPEN = new ArrayList<ActivityController<?>>();

    /**
     * The screen is paused and resumed, as when something covers it for a moment.
     */
    static void pauseAndResume(Activity screen) {
        for (ActivityController<?> controller : OPEN) {
            if (controller.get() == screen) {
                controller.pause().resume();
            }
        }
    }

    /**
     * The device is turned to the given orientation ("land" or "port") while the screen shows.
     */
    static void turn(Activity screen, String orientation) {
        RuntimeEnvironment.setQualifiers("+" + orientation);
        for (ActivityController<?> controller : OPEN) {
            if (controller.get() == screen) {
                controller.configurationChange();
            }
        }
    }

    /**
     * Closes the screens a test opened, so that nothing they started (a player's clock) reaches
     * the next test.
     */
    static void closeAll() throws Exception {
        for (ActivityController<?> controller : OPEN) {
            if (!controller.get().isDestroyed()) {
                controller.pause().stop().destroy();
            }
        }
        OPEN.clear();
    }

    static void settle(long millis) {
        long end = System.currentTimeMillis() + millis;
        AppRunner.waitFor("the screen to settle", () -> System.currentTimeMillis() > end);
    }

    /**
     * The shown view whose text is exactly the given text, or null.
     */
    static View withText(View root, String text) {
        if (!root.isShown()) {
            return null;
        }
        if (root instanceof android.widget.TextView && text.equals(((android.widget.TextView) root).getText().toString())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = withText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static Intent next(Activity from) {
        return shadowOf(from).getNextStartedActivity();
    }
}
