package com.dallevex.sylavio;

import android.support.v4.view.ViewPager;

import com.dallevex.sylavio.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start command: the stand-in backend and the app from its launcher, up to the main
 * screen; prints what the screen shows and draws it into target/screenshots/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {
    @Test
    public void start() throws Exception {
        AppRunner app = new AppRunner();
        try {
            MainActivity main = app.launch();
            ViewPager pager = (ViewPager) main.findViewById(R.id.detail_viewpager);
            AppRunner.waitFor("the main screen", () -> pager.getAdapter() != null);
            long settle = System.currentTimeMillis() + 2000;
            AppRunner.waitFor("the first page", () -> System.currentTimeMillis() > settle);
            System.out.println("Screen texts: " + AppRunner.visibleTexts(main.getWindow().getDecorView()));
            System.out.println("Screenshot: " + AppRunner.screenshot(main, "start.png").getAbsolutePath());
            System.out.println("Requests served: " + app.backend.requests());
        } finally {
            app.stop();
        }
    }
}
