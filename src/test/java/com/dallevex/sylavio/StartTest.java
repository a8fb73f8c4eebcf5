package com.dallevex.sylavio;

import static org.junit.Assert.assertNotNull;

import android.support.v4.view.ViewPager;

import com.dallevex.sylavio.activity.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private AppRunner app;

    @Before
    public void setUp() throws Exception {
        app = new AppRunner();
    }

    @After
    public void tearDown() {
        app.stop();
    }

    @Test
    public void launcherLeadsToMainScreenWithTabs() {
        MainActivity main = app.launch();
        final ViewPager pager = (ViewPager) main.findViewById(R.id.detail_viewpager);
        AppRunner.waitFor("the tabs", () -> pager.getAdapter() != null);
        assertNotNull(pager.getAdapter());
    }
}
