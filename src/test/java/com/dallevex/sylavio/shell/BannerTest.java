/*
 * Checks the headlines' banner carousel against the backend's ads for slot 201: its page count,
 * indicator dots, turning by itself, wrap-around in both directions and the screen a tapped ad
 * opens. The pager has two more pages than ads, so with n ads the real ones sit at positions 1 to
 * n, and reaching page 0 lands on page n. The dots are told apart by the drawable each was created
 * from, and the focused dot's index is the current ad's index counted from 0.
 */
package com.dallevex.sylavio.shell;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.dallevex.sylavio.AppRunner;
import com.dallevex.sylavio.R;
import com.dallevex.sylavio.activity.MainActivity;
import com.dallevex.sylavio.activity.common.AdPagerAdapter;
import com.dallevex.sylavio.activity.headlines.HeadlinesProjectDetailActivity;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.Json;

/**
 * The banner carousel of the headlines' first page (slot 201): it turns by itself, goes round from
 * the last ad to the first and back, and a tap opens the ad's link.
 */
@RunWith(RobolectricTestRunner.class)
public class BannerTest {
    /**
     * A new runner per test, stopped after it, so each test starts its own app.
     */
    private AppRunner app;

    @Before
    public void setUp() throws Exception {
        app = new AppRunner();
    }

    @After
    public void tearDown() {
        app.stop();
    }

    private static ViewPager findBanner(View view) {
        // Only a shown pager backed by AdPagerAdapter counts, so pagers on hidden pages are
        // skipped; the search runs depth-first.
        if (view instanceof ViewPager && ((ViewPager) view).getAdapter() instanceof AdPagerAdapter && view.isShown()) {
            return (ViewPager) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ViewPager found = findBanner(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static int focusedDot(LinearLayout dots) {
        for (int i = 0; i < dots.getChildCount(); i++) {
            // A dot is focused when its drawable came from indicator_focus; -1 means none is.
            if (shadowOf(((ImageView) dots.getChildAt(i)).getDrawable()).getCreatedFromResId() == R.drawable.indicator_focus) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void theBannerGoesRoundItsAdsAndOpensTheOneTapped() {
        // The expected ads are read from the backend's ads table before launch, filtered to slot
        // 201.
        JsonArray ads = Json.filter(app.backend.table("ads"), "slot", 201);
        MainActivity main = app.launch();
        // Opening the news tab shows the headlines page that holds the banner.
        main.findViewById(R.id.bm_news_layout).performClick();
        ViewPager[] found = {null};
        // Waits until the adapter has the ads plus the two wrap pages; with three ads that is five
        // pages.
        AppRunner.waitFor("the headlines' banner", () -> (found[0] = findBanner(main.getWindow().getDecorView())) != null
                && found[0].getAdapter().getCount() == ads.size() + 2);
        ViewPager banner = found[0];
        LinearLayout dots = (LinearLayout) ((View) banner.getParent()).findViewById(R.id.ad_dot);
        // Page 1 is the first ad, lit by dot 0.
        assertEquals(1, banner.getCurrentItem());
        assertEquals(ads.size(), dots.getChildCount());
        assertEquals(0, focusedDot(dots));

        // Reaching page n, the last ad, relies on the carousel turning by itself; dot n minus 1 is
        // then lit.
        AppRunner.waitFor("the next ad", () -> banner.getCurrentItem() == ads.size());
        assertEquals(ads.size() - 1, focusedDot(dots));
        // The next automatic turn passes the extra page after the last ad and lands back on page
        // 1.
        AppRunner.waitFor("round to the first ad", () -> banner.getCurrentItem() == 1);
        assertEquals(0, focusedDot(dots));

        // Moving to page 0, before the first ad, without animation ends on page n.
        banner.setCurrentItem(0, false);
        assertEquals("back from the first ad to the last", ads.size(), banner.getCurrentItem());
        assertEquals(ads.size() - 1, focusedDot(dots));

        JsonObject last = ads.get(ads.size() - 1).getAsJsonObject();
        // Each ad's view has the ad's id as its view id, so the last ad is found by that id.
        banner.findViewById(last.get("id").getAsInt()).performClick();
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        String link = last.get("orgUrl").getAsString();
        assertEquals(HeadlinesProjectDetailActivity.class.getName(), opened.getComponent().getClassName());
        // The article group id is the last path segment of the ad's link; a link ending in /801
        // must give 801.
        assertEquals(Integer.parseInt(link.substring(link.lastIndexOf('/') + 1)), opened.getIntExtra("articleGroupId", 0));
    }
}
