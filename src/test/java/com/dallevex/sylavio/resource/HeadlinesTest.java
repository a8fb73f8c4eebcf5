package com.dallevex.sylavio.resource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.widget.ExpandableListView;

import com.dallevex.sylavio.AppRunner;
import com.dallevex.sylavio.R;
import com.dallevex.sylavio.activity.MainActivity;
import com.dallevex.sylavio.activity.headlines.HeadlineHandler;
import com.dallevex.sylavio.activity.headlines.HeadlinesFragment;
import com.dallevex.sylavio.activity.headlines.HeadlinesProjectDetailActivity;
import com.dallevex.sylavio.activity.headlines.HeadlinesStrategyDetailActivity;
import com.dallevex.sylavio.activity.web.WebDirectionsActivity;
import com.sylavio.app.widget.pulltorefresh.PullToRefreshExpandableListView;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The headlines tab, the second page of the main screen: strategy articles with their categories,
 * the article projects, and the screens they open.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class HeadlinesTest extends AreaTest {

    @Test
    public void strategyPageShowsTheServersArticlesAndRemembersTheOnesRead() {
        MainActivity main = openNews();
        Ui.waitForText(main, "Speed-building a castle");
        // All four category names must be on screen at once, not just the first article.
        assertTrue(Ui.texts(main).containsAll(Arrays.asList("Beginner", "Building", "Redstone", "Survival")));
        // The article list sits inside the pull-to-refresh wrapper, so the inner
        // ExpandableListView is fetched in order to scroll it.
        ExpandableListView articles = ((PullToRefreshExpandableListView) main.findViewById(R.id.map_list)).getrefreshableView();
        AppRunner.waitFor("the articles", () -> articles.getExpandableListAdapter().getGroupCount() > 0);
        // Selecting the first position after the header views scrolls the article groups up, which
        // lays out later articles such as the one awaited next.
        articles.setSelection(articles.getHeaderViewsCount());
        Ui.waitForText(main, "The inventory explained");

        Ui.tapText(main, "Your first night");
        Intent article = Ui.waitForStart(WebDirectionsActivity.class);
        assertEquals("801", article.getStringExtra("objectId"));
        // Opening an article adds its title to the handler's read list.
        assertTrue(HeadlineHandler.getInstance().getReadList().contains("Your first night"));
        // A new handler replaces the shared instance, so the next read list has to come from
        // storage rather than from the old object's memory.
        HeadlineHandler.instance = new HeadlineHandler();
        assertTrue("kept in the database", HeadlineHandler.getInstance().getReadList().contains("Your first night"));
    }

    @Test
    public void categoryOpensItsSubCategoriesWithTheirArticles() {
        MainActivity main = openNews();
        Ui.waitForText(main, "Redstone");
        Ui.tapText(main, "Redstone");
        HeadlinesStrategyDetailActivity category = Ui.open(HeadlinesStrategyDetailActivity.class);
        Ui.waitForText(category, "Logic gates");
        assertTrue(Ui.texts(category).containsAll(Arrays.asList("Circuits", "Doors", "What a circuit is")));
        // An article from another category must not appear among Redstone's.
        assertFalse(Ui.shows(category, "Your first farm"));

        Ui.tapText(category, "Doors");
        Ui.waitForText(category, "Two-by-two piston door");
    }

    @Test
    public void labListsTheArticleProjectsAndOpensOne() {
        MainActivity main = openNews();
        Fragment news = null;
        // The tab's fragment is looked up among the activity's fragments to reach its own pager;
        // if several match, the last one is kept.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof HeadlinesFragment) {
                news = f;
            }
        }
        Ui.tapText(main, "好奇实验室");
        ViewPager pages = (ViewPager) news.getView().findViewById(R.id.detail_viewpager);
        // The lab is the third page of the tab's pager, index 2.
        assertEquals(2, pages.getCurrentItem());
        Ui.waitForText(main, "2.0千");

        Ui.tapText(main, "2.0千");
        Intent sent = Ui.waitForStart(HeadlinesProjectDetailActivity.class);
        assertEquals(901, sent.getIntExtra("articleGroupId", 0));
        // The project screen is started from the intent the tap sent, so it gets the same
        // articleGroupId 901.
        HeadlinesProjectDetailActivity project = AppRunner.start(HeadlinesProjectDetailActivity.class, sent);
        Ui.waitForText(project, "Your first night");
        assertTrue(Ui.shows(project, "Your first farm"));
        assertFalse(Ui.shows(project, "Logic gates"));
    }

    /**
     * Launches the app and taps the bottom bar's news item, the entry point every test here starts
     * from.
     */
    private MainActivity openNews() {
        MainActivity main = app.launch();
        Ui.tap(main.findViewById(R.id.bm_news_layout));
        return main;
    }
}
