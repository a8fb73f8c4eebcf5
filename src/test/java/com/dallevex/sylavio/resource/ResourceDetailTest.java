package com.dallevex.sylavio.resource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.dallevex.sylavio.AppRunner;
import com.dallevex.sylavio.R;
import com.dallevex.sylavio.activity.login.LoginActivity;
import com.dallevex.sylavio.activity.resource.ResourceDetailActivity;
import com.dallevex.sylavio.activity.resource.ResourceImagesActivity;
import com.dallevex.sylavio.share.SharePlaformActivity;
import com.sylavio.model.entity.ResourcesImages;
import com.sylavio.model.entity.ShareEntity;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.Json;

/**
 * A resource's detail screen: what the server holds about it, its pictures and comments, and the
 * favourite, share and rating actions.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ResourceDetailTest extends AreaTest {

    @Test
    public void detailShowsTheMapWithItsPicturesAndComments() {
        ResourceDetailActivity detail = openDetail(3020);
        List<String> texts = Ui.texts(detail);
        // The texts are passed as the message, so a failure shows everything that was on screen.
        assertTrue(texts.toString(), texts.contains("作者：Brickwright"));
        assertTrue(texts.contains("A city that glows at night. Made for two to four players; about 25 minutes of play."));
        // 4.8 is the rating the screen must show for resource 3020.
        assertTrue(texts.contains("4.8"));

        ViewPager images = (ViewPager) detail.findViewById(R.id.images_pager);
        // Resource 3020 has three pictures in its pager.
        assertEquals(3, images.getAdapter().getCount());
        // Tapping the first page opens the picture viewer with the whole list as a serializable
        // extra, and the first entry's big image URL is checked.
        Ui.tap(images.getChildAt(0));
        Intent shown = Ui.waitForStart(ResourceImagesActivity.class);
        @SuppressWarnings("unchecked")
        List<ResourcesImages> sent = (List<ResourcesImages>) shown.getSerializableExtra("imageList");
        assertEquals("http://img.example/res/3020/b1.png", sent.get(0).getBigImageUrl());

        // Tapping the comments tab moves the inner pager to index 1, and the screen must then ask
        // the backend for the comments of resource 3020.
        Ui.tapText(detail, "评论");
        assertEquals(1, ((ViewPager) detail.findViewById(R.id.pager)).getCurrentItem());
        AppRunner.waitFor("the comments to be asked for", () ->
                app.backend.requests().contains("GET /api/m/mc/v6/commentsV3/1/view-3020-2-20-1.html"));
    }

    @Test
    public void skinDetailShowsItsDescription() {
        // Resource 4001 is started by hand instead of through openDetail and is judged by its
        // description text alone.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ResourceDetailActivity.class);
        intent.putExtra("extra_string_resource_id", 4001L);
        Ui.waitForText(AppRunner.start(ResourceDetailActivity.class, intent), "Two-layer skin.");
    }

    @Test
    public void favouriteFromTheMenuIsKeptByTheServer() {
        app.signIn(10002);
        ResourceDetailActivity detail = openDetail(3001);
        // Row 0 of the menu is the favourite action; once the server keeps the row, the label of
        // that same menu row must switch to the removal text.
        menu(detail, 0);
        AppRunner.waitFor("the server to keep the favourite", () -> favorites(10002, 3001) == 1);
        AppRunner.waitFor("the menu to offer removal", () -> "取消收藏".equals(menuLabel(detail, 0)));

        // Picking row 0 a second time removes the favourite on the server.
        menu(detail, 0);
        AppRunner.waitFor("the server to drop the favourite", () -> favorites(10002, 3001) == 0);
    }

    @Test
    public void favouriteNeedsSignIn() {
        ResourceDetailActivity detail = openDetail(3001);
        menu(detail, 0);
        // When signed out, favouriting opens the login screen, and no favourite row appears for
        // user id 0.
        Ui.waitForStart(LoginActivity.class);
        assertEquals(0, favorites(0, 3001));
    }

    @Test
    public void shareOpensTheShareScreenWithTheMapsPage() {
        ResourceDetailActivity detail = openDetail(3001);
        // Row 2 is share; the share screen receives a ShareEntity whose title and link carry the
        // map's title and id 3001.
        menu(detail, 2);
        ShareEntity share = (ShareEntity) Ui.waitForStart(SharePlaformActivity.class).getSerializableExtra("ShareEntity");
        assertEquals("地图：Sky Castle", share.getTitle());
        assertEquals("http://share.example/box/resources/share/3001.html", share.getTagUrl());
    }

    @Test
    public void ratingAnInstalledMapIsKeptByTheServer() throws Exception {
        // Rating needs the map installed in the game, and the detail screen then shows the
        // open-game label instead of the download label.
        File data = GameSetup.installGame("51000201 RedstoneRae");
        GameSetup.installMap(app, data, 3003);
        app.signIn(10002);
        ResourceDetailActivity detail = openDetail(3003);
        Ui.waitForText(detail, "打开游戏");

        Ui.tap(detail.findViewById(R.id.score_btn));
        // The score button opens a dialog; four stars are set on its rating bar and then
        // confirmed.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((RatingBar) dialog.findViewById(R.id.comment_ratingbar)).setRating(4);
        Ui.tap(dialog.findViewById(R.id.comment_ok));
        AppRunner.waitFor("the rating to be kept", () -> "打分成功".equals(ShadowToast.getTextOfLatestToast()));
        // A four-star rating reaches the backend as a ratingScore of 8.
        assertEquals(8, Json.filter(app.backend.table("commentRates"), "userId", 10002).get(0)
                .getAsJsonObject().get("ratingScore").getAsInt());
    }

    private ResourceDetailActivity openDetail(long id) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ResourceDetailActivity.class);
        intent.putExtra("extra_string_resource_id", id);
        ResourceDetailActivity detail = AppRunner.start(ResourceDetailActivity.class, intent);
        // The screen counts as loaded once the title the backend holds for this id is shown.
        Ui.waitForText(detail, app.backend.find("resources", "id", id).get("title").getAsString());
        return detail;
    }

    /**
     * Opens the detail's menu (top right) and picks a row: 0 favourite, 1 claim, 2 share.
     */
    private static void menu(ResourceDetailActivity detail, int row) {
        ListView menu = openMenu(detail);
        // The click is sent with the row's view and with the row index as both position and id.
        menu.performItemClick(menu.getChildAt(row), row, row);
        Ui.settle(100);
    }

    private static String menuLabel(ResourceDetailActivity detail, int row) {
        ListView menu = openMenu(detail);
        String label = ((TextView) menu.getChildAt(row).findViewById(R.id.text_title)).getText().toString();
        // The popup is dismissed after its label is read, so the next openMenu gets a new window.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().dismiss();
        return label;
    }

    private static ListView openMenu(ResourceDetailActivity detail) {
        Ui.tap(detail.findViewById(R.id.right_icon));
        ListView menu = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        // Rows are laid out after the popup opens, so getChildAt is only used once all three rows
        // exist.
        AppRunner.waitFor("the menu", () -> menu.getChildCount() == 3);
        return menu;
    }

    private int favorites(long userId, long resourceId) {
        // Counts the favourite rows of the given user for the given resource, which is 0 or 1 in
        // these tests.
        return Json.filter(Json.filter(app.backend.table("favorites"), "userId", userId), "oid", resourceId).size();
    }
}
