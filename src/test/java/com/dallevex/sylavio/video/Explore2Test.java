package com.dallevex.sylavio.video;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.dallevex.sylavio.AppRunner;
import com.dallevex.sylavio.activity.video.NewestVideosActivity;
import com.dallevex.sylavio.activity.video.VideoDetailActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Explore2Test {
    @After
    public void after() throws Exception { VideoScreens.closeAll(); }

    @Test
    public void newest() throws Exception {
        AppRunner app = new AppRunner();
        try {
            app.launch();
            Intent intent = new Intent(VideoScreens.context(), NewestVideosActivity.class);
            intent.putExtra("EXTRA_VIDEO_TYPE_ID", 682);
            Activity a = VideoScreens.startAfterFirstFrame(app.backend, NewestVideosActivity.class, intent);
            VideoScreens.settle(3000);
            System.out.println("Screen texts: " + AppRunner.visibleTexts(a.getWindow().getDecorView()));
            AppRunner.screenshot(a, "newest.png");
            System.out.println("Requests served: " + app.backend.requests());
        } finally {
            app.stop();
        }
    }

    @Test
    public void detail() throws Exception {
        AppRunner app = new AppRunner();
        try {
            app.launch();
            app.signIn(10001);
            VideoScreens.onNetwork(ConnectivityManager.TYPE_WIFI);
            VideoScreens.installPlayerLibraries();
            VideoDetailActivity a = VideoScreens.openVideo(app.backend, 5018);
            VideoScreens.settle(1500);
            System.out.println("Screen texts: " + AppRunner.visibleTexts(a.getWindow().getDecorView()));
            AppRunner.screenshot(a, "detail.png");
            System.out.println("Requests served: " + app.backend.requests());
            System.out.println("toast " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        } finally {
            app.stop();
        }
    }
}
