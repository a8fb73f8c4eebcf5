/*
 * Checks the downloads and favourites screens reached from the main screen's "me" items. The game
 * and its maps are installed through GameSetup, and favourite rows are written straight into the
 * backend's tables. The paging tests build the favourites screen themselves with 24 saved maps and
 * then drive loading by hand through loadMore. They judge the result by the titles in the adapter,
 * the toasts shown and how many list requests the backend logged.
 */
package com.dallevex.sylavio.resource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.ListView;

import com.dallevex.sylavio.AppRunner;
import com.dallevex.sylavio.R;
import com.dallevex.sylavio.activity.MainActivity;
import com.dallevex.sylavio.activity.mydownload.MyDownloadResourceActivity;
import com.dallevex.sylavio.activity.myfavorite.MyFavoriteActivity;
import com.sylavio.app.widget.pulltorefresh.PullToRefreshListView;

import com.sylavio.model.entity.FavoriteResources;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import standin.Json;

/**
 * The "me" page's downloads (the maps installed into the game) and favourites (resources,
 * projects, articles and videos the server keeps for the user).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MyResourcesTest extends AreaTest {

    @Test
    public void myDownloadsListsTheInstalledMapsAndDeletesThem() throws Exception {
        File data = GameSetup.installGame("51000201 RedstoneRae");
        // The folder of map 3001 is kept so the test can check afterwards that deleting its row
        // also removes it from disk.
        File skyCastle = GameSetup.installMap(app, data, 3001);
        GameSetup.installMap(app, data, 3003);
        MainActivity main = app.launch();
        Ui.tap(main.findViewById(R.id.mine_download_layout));
        MyDownloadResourceActivity downloads = Ui.open(MyDownloadResourceActivity.class);
        Ui.waitForText(downloads, "Sky Castle");
        assertTrue(Ui.shows(downloads, "Island Survival"));

        // The top-right icon turns on picking mode; tapping a row then selects it, and the delete
        // button removes the selected map.
        Ui.tap(downloads.findViewById(R.id.right_icon));
        Ui.tapText(downloads, "Sky Castle");
        Ui.tap(downloads.findViewById(R.id.delt_btn));
        assertFalse(Ui.shows(downloads, "Sky Castle"));
        assertTrue(Ui.shows(downloads, "Island Survival"));
        assertFalse("the map's folder is gone from the game", skyCastle.exists());
    }

    @Test
    public void myFavouritesListWhatTheServerKeepsAndDeletePickedOnes() {
        app.signIn(10002);
        MainActivity main = app.launch();
        Ui.tap(main.findViewById(R.id.mine_collection_layout));
        MyFavoriteActivity favorites = Ui.open(MyFavoriteActivity.class);
        Ui.waitForText(favorites, "Harbour Town");
        assertTrue(Ui.shows(favorites, "Island Survival"));

        Ui.tap(favorites.findViewById(R.id.right_icon));
        Ui.tapText(favorites, "Harbour Town");
        Ui.tapText(favorites, favorites.getString(R.string.delete));
        // Deletion reaches the server asynchronously, so the test waits until the backend holds no
        // favourite of user 10002 for resource 3010 before checking that the row has left the
        // screen.
        AppRunner.waitFor("the server to drop the favourite", () ->
                Json.filter(Json.filter(app.backend.table("favorites"), "userId", 10002), "oid", 3010).size() == 0);
        assertFalse(Ui.shows(favorites, "Harbour Town"));

        // Pages 1 to 3 of the pager hold the other kinds of favourites, and each page is checked
        // by a title the backend keeps for that user.
        ViewPager pager = (ViewPager) favorites.findViewById(R.id.pager);
        pager.setCurrentItem(1);
        Ui.waitForText(favorites, "Redstone wonders");
        pager.setCurrentItem(2);
        Ui.waitForText(favorites, "Logic gates");
        assertTrue(Ui.shows(favorites, "Your first night"));
        pager.setCurrentItem(3);
        Ui.waitForText(favorites, "Speed-building a castle");
    }

    /**
     * The favourites screen of user 10001, who keeps 24 maps, once their first page shows.
     */
    private ActivityController<MyFavoriteActivity> openManyFavourites() {
        // Adds 24 favourites for user 10001, with ids 100 to 123, resources 3001 to 3024 and
        // creation times one minute apart; that is enough to need more than one page.
        for (int i = 0; i < 24; i++) {
            app.backend.table("favorites").add(Json.obj("id", 100 + i, "userId", 10001, "ot", 100, "oid", 3001 + i,
                    "sot", 1, "createTime", 1716000000000L + i * 60000L));
        }
        app.signIn(10001);
        // The screen is built through a controller rather than app.launch, so a test can run its
        // lifecycle, as the pause and resume below do.
        ActivityController<MyFavoriteActivity> screen = Robolectric.buildActivity(MyFavoriteActivity.class, new Intent()).setup();
        Ui.waitForText(screen.get(), "Underwater Base");
        return screen;
    }

    private static PullToRefreshListView.MyListView listOf(MyFavoriteActivity favorites) {
        return ((PullToRefreshListView) favorites.findViewById(R.id.list)).getrefreshableView();
    }

    @Test
    public void favouritesStopPagingWhenTheServerHasNoMore() {
        ActivityController<MyFavoriteActivity> screen = openManyFavourites();
        PullToRefreshListView.MyListView list = listOf(screen.get());
        // A pause and resume come before any paging, so the steps that follow also cover a screen
        // brought back to the front.
        screen.pause().resume();

        // The first load-more brings the second page, which holds Sky Castle (resource 3001, the
        // first row added).
        loadMore(list);
        AppRunner.waitFor("the second page", () -> titles(list).contains("Sky Castle"));
        Ui.settle(300);
        loadMore(list);
        // Once five list requests have been logged, the server has answered that there is no more;
        // the final check holds the count at this number.
        AppRunner.waitFor("the server to say there is no more", () -> listRequests() == 5);
        Ui.settle(300);
        loadMore(list);
        // A further load-more only shows the no-more-data toast and sends no request.
        assertEquals("无更多数据了", ShadowToast.getTextOfLatestToast());
        assertEquals("no request after the end", 5, listRequests());
    }

    @Test
    public void aFavouritesPageThatFailsSaysSo() {
        PullToRefreshListView.MyListView list = listOf(openManyFavourites().get());
        // With the backend stopped, the next page request fails and the screen must show the
        // network-error toast.
        app.backend.stop();

        loadMore(list);
        AppRunner.waitFor("the failure", () -> "网络请求异常".equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * Counts only the requests logged with exactly this method and path, which is the favourites
     * list call.
     */
    private long listRequests() {
        return app.backend.requests().stream().filter(r -> r.equals("GET /api/m/mc/v6/userStore/listV2")).count();
    }

    private static List<String> titles(ListView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Only FavoriteResources items carry a title here; any other adapter item is skipped.
            if (list.getAdapter().getItem(i) instanceof FavoriteResources) {
                titles.add(((FavoriteResources) list.getAdapter().getItem(i)).getTitle());
            }
        }
        return titles;
    }

    private static void loadMore(PullToRefreshListView.MyListView list) {
        // Selecting the last item moves the list to its end; the idle scroll state is then sent by
        // hand, as a finished scroll would send it, and each step gets time to settle.
        list.setSelection(list.getAdapter().getCount() - 1);
        Ui.settle(200);
        list.onScrollStateChanged(list, ListView.OnScrollListener.SCROLL_STATE_IDLE);
        Ui.settle(100);
    }
}
