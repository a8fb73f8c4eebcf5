/*
 * Drives the search screen through the main screen's top-right button, once from the resource tab
 * and once from the news tab, and checks the hot words, results and history each search brings.
 * The first test taps a hot word and follows a result into the detail screen. The second types a
 * query, checks that the history list stays clear of the results, then empties that history
 * through the confirm dialog. History is read back with AppCommonUtil.loadSearchHistory under a
 * number: 1 for the maps search and 10086 for the articles, the same values MainScreenTest sees as
 * baseTypeId for the two tabs.
 */
package com.dallevex.sylavio.resource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.graphics.Rect;
import android.widget.EditText;

import com.dallevex.sylavio.R;
import com.dallevex.sylavio.activity.MainActivity;
import com.dallevex.sylavio.activity.resource.ResourceDetailActivity;
import com.dallevex.sylavio.activity.resource.ResourceSearchActivity;
import com.sylavio.app.util.AppCommonUtil;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Searching resources (and headlines) from the main screen's search button, with the server's hot
 * words and the search history.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ResourceSearchTest extends AreaTest {

    @Test
    public void hotWordFindsTheMatchingMapsAndIsRemembered() {
        MainActivity main = app.launch();
        // Waiting for a map title from the first page makes sure the tab has loaded before the
        // search button is pressed.
        Ui.waitForText(main, "Island Survival");
        Ui.tap(main.findViewById(R.id.right_btn));
        // Ui.open waits for the intent the button sent and starts the search screen from it, so
        // the screen gets the extras the app chose.
        ResourceSearchActivity search = Ui.open(ResourceSearchActivity.class);

        // The hot words only appear once the search field is tapped, so the wait follows the tap.
        Ui.tap(search.findViewById(R.id.search_txt));
        Ui.waitForText(search, "castle");
        assertTrue(Ui.texts(search).containsAll(Arrays.asList("parkour", "survival", "redstone")));
        // Hot words come per kind of resource; a skins word here would mean the wrong list was
        // fetched.
        assertFalse("the skins' hot words are not the maps'", Ui.shows(search, "knight"));

        Ui.tapText(search, "castle");
        Ui.waitForText(search, "Sky Castle");
        assertTrue(Ui.shows(search, "Castle Siege"));
        assertFalse(Ui.shows(search, "Lava Run"));
        // A list of exactly one entry under key 1 shows the tapped hot word was stored once, and
        // only in the maps history.
        assertEquals(Arrays.asList("castle"), AppCommonUtil.loadSearchHistory(1));

        Ui.tapText(search, "Castle Siege");
        // The resource id travels as a long extra; with 0 as the fallback, a missing extra fails
        // the check instead of passing it.
        assertEquals(3023L, Ui.waitForStart(ResourceDetailActivity.class).getLongExtra("extra_string_resource_id", 0));
    }

    @Test
    public void newsTabSearchesTheArticlesAndClearsTheirHistory() {
        MainActivity main = app.launch();
        // Switching to the news tab first makes the same search button open the articles' search.
        Ui.tap(main.findViewById(R.id.bm_news_layout));
        Ui.waitForText(main, "Beginner");
        Ui.tap(main.findViewById(R.id.right_btn));
        ResourceSearchActivity search = Ui.open(ResourceSearchActivity.class);

        // Typing into the field and pressing the action button searches without going through the
        // hot words.
        EditText field = (EditText) search.findViewById(R.id.search_txt);
        field.setText("Door");
        Ui.tap(search.findViewById(R.id.search_action));
        Ui.waitForText(search, "Two-by-two piston door");
        assertTrue(Ui.shows(search, "Redstone door in 60 seconds"));
        assertFalse(Ui.shows(search, "Your first farm"));
        // The query is kept as typed, capital D included, under the articles' key 10086 rather
        // than the maps' key.
        assertEquals(Arrays.asList("Door"), AppCommonUtil.loadSearchHistory(10086));

        // Tapping the field again brings the history back; its visible rectangle must exist and
        // must not overlap the results container.
        Ui.tap(field);
        Rect history = new Rect(), results = new Rect();
        assertTrue(search.findViewById(R.id.search_history_list).getGlobalVisibleRect(history));
        search.container.getGlobalVisibleRect(results);
        assertFalse("the results leave the history in sight", Rect.intersects(history, results));
        Ui.tap(search.findViewById(R.id.search_clear));
        // The clear button only asks for confirmation; the dialog's positive button empties the
        // history, and settle gives the click time to take effect.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Ui.settle(100);
        assertTrue("the articles' own history is cleared", AppCommonUtil.loadSearchHistory(10086).isEmpty());
    }
}
