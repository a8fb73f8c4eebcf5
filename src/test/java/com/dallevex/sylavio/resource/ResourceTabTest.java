/*
 * Checks the resource tab of the main screen against the data the runner's backend serves. The
 * maps page must show its ads, classification labels and the newest day's maps, and its
 * classification grid must expand from its footer. The daily list must page at the bottom, and the
 * projects page must offer a collect button and project details. Each test launches the app fresh,
 * waits for a known text or count, then taps through to the screen that opens. Row counts such as
 * 20 and 24, and the one stored collection, are awaited with AppRunner.waitFor rather than read
 * once, since they arrive after loading.
 */
package com.dallevex.sylavio.resource;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.dallevex.sylavio.AppRunner;
import com.dallevex.sylavio.R;
import com.dallevex.sylavio.activity.MainActivity;
import com.dallevex.sylavio.activity.resource.DallyResourcesActivity;
import com.dallevex.sylavio.activity.resource.GroupedResourcesActivity;
import com.dallevex.sylavio.activity.resource.ResourceProjectDetailActivity;
import com.sylavio.app.widget.pulltorefresh.PullToRefreshListView;
import com.sylavio.app.widget.pulltorefresh.PullToRefreshRecyclerView;
import com.sylavio.model.persistence.BaseResources;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.Json;

/**
 * The resource tab, the first page of the main screen: its maps page (ads, classifications,
 * today's maps, daily list) and its projects page.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ResourceTabTest extends AreaTest {

    @Test
    public void mapsPageShowsTheServersAdsAndTodaysMaps() {
        MainActivity main = app.launch();
        Ui.waitForText(main, "Island Survival");
        List<String> texts = Ui.texts(main);
        for (String shown : new String[] {"Guide", "Races", "Scary", "Daily", "Island Survival", "Lava Run", "Sky Castle"}) {
            assertTrue(shown + " in " + texts, texts.contains(shown));
        }
        // The assertion's message states the rule: only the newest day's maps appear, so Frozen
        // Peaks must be absent.
        assertFalse("only the newest day's maps", texts.contains("Frozen Peaks"));
    }

    @Test
    public void classificationOpensItsMapsAndTheGridExpands() {
        MainActivity main = app.launch();
        // The refreshable list wraps a RecyclerView with five sections; the classifications sit in
        // the last, at position 4, which is scrolled to so it is laid out and its texts become
        // visible.
        RecyclerView sections = ((PullToRefreshRecyclerView) main.findViewById(R.id.video_headline_list_view))
                .getrefreshableView();
        AppRunner.waitFor("the classifications", () -> sections.getAdapter().getItemCount() == 5);
        sections.scrollToPosition(4);
        Ui.waitForText(main, "Horror");
        // Collapsed, the grid shows eight classes, so City only appears after expanding.
        assertFalse("eight classes until expanded", Ui.shows(main, "City"));
        View section = Ui.findText(main.getWindow().getDecorView(), "Horror");
        // Walks up from the Horror label to the first ancestor that contains the section's
        // footer_container; the loop relies on such an ancestor existing.
        while (section.findViewById(R.id.footer_container) == null) {
            section = (View) section.getParent();
        }
        Ui.tap(section.findViewById(R.id.footer_container));
        Ui.waitForText(main, "City");

        // Tapping a class opens a grouped screen that lists only that class's maps.
        Ui.tapText(main, "Horror");
        GroupedResourcesActivity grouped = Ui.open(GroupedResourcesActivity.class);
        Ui.waitForText(grouped, "Haunted Manor");
        assertTrue(Ui.shows(grouped, "Abandoned Mine"));
        assertFalse(Ui.shows(grouped, "Island Survival"));
    }

    @Test
    public void dailyListLoadsTheNextPageAtTheBottom() {
        MainActivity main = app.launch();
        // This label opens the full daily list screen, so it is awaited and then tapped.
        Ui.waitForText(main, "更多内容");
        Ui.tapText(main, "更多内容");
        DallyResourcesActivity daily = Ui.open(DallyResourcesActivity.class);
        PullToRefreshListView.MyListView list = ((PullToRefreshListView) daily.findViewById(R.id.list)).getrefreshableView();
        // The first page holds twenty maps; titles counts only BaseResources items, so any other
        // rows in the adapter do not change the count.
        AppRunner.waitFor("the first page", () -> titles(list).size() == 20);

        // Selecting the last position scrolls to the bottom; after a pause the idle scroll state
        // is delivered by hand, which is what makes the list fetch the next page and grow from 20
        // to 24 titles.
        list.setSelection(list.getAdapter().getCount() - 1);
        Ui.settle(200);
        list.onScrollStateChanged(list, ListView.OnScrollListener.SCROLL_STATE_IDLE);
        AppRunner.waitFor("the second page", () -> titles(list).size() == 24);
        assertTrue(titles(list).contains("Underwater Base"));
    }

    @Test
    public void projectsPageListsProjectsAndCollectsOne() {
        // Collecting needs a signed-in user; 10001 is also the id the backend's groupStores table
        // is filtered by below.
        app.signIn(10001);
        MainActivity main = app.launch();
        Ui.waitForText(main, "专题");
        Ui.tapText(main, "专题");
        Ui.waitForText(main, "Best castles");

        // One tap must both store a row for the user on the server and turn the icon selected;
        // exactly one row shows it was stored once.
        Ui.tap(main.findViewById(R.id.iv_collect));
        AppRunner.waitFor("the server to keep the collected project",
                () -> Json.filter(app.backend.table("groupStores"), "userId", 10001).size() == 1);
        assertTrue(main.findViewById(R.id.iv_collect).isSelected());

        Ui.tapText(main, "Best castles");
        Activity project = Ui.open(ResourceProjectDetailActivity.class);
        Ui.waitForText(project, "Sky Castle");
        assertTrue(Ui.shows(project, "Treehouse Village"));
        assertTrue(Ui.shows(project, "Staff pick 1"));
    }

    /**
     * Collects, in adapter order, the titles of the adapter items that are BaseResources, skipping
     * all others.
     */
    private static List<String> titles(ListView list) {
        List<String> titles = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) instanceof BaseResources) {
                titles.add(((BaseResources) adapter.getItem(i)).getTitle());
            }
        }
        return titles;
    }
}
