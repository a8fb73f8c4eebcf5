/*
 * Exercises the download button of the resource detail screen. Each test sets up the game with
 * GameSetup, signs in or not, and taps the button. It then checks what the game's data folder, the
 * toasts, the dialogs and the backend's request log and tables show. The refusal tests assert that
 * no request starting with DOWNLOAD_ADDRESS was sent, which shows that those checks run before the
 * app asks the server for the download.
 */
package com.dallevex.sylavio.resource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.dallevex.sylavio.AppRunner;
import com.dallevex.sylavio.R;
import com.dallevex.sylavio.activity.MainActivity;
import com.dallevex.sylavio.activity.login.LoginActivity;
import com.dallevex.sylavio.activity.resource.ResourceDetailActivity;
import com.dallevex.sylavio.download.ResourceDownloader;

import cn.woblog.android.downloader.domain.DownloadInfo;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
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
 * Downloading a map from its detail screen and installing it into the game's data folder, and the
 * checks that refuse a download.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ResourceDownloadTest extends AreaTest {
    /**
     * Request prefix of the download call in the backend's request log.
     */
    private static final String DOWNLOAD_ADDRESS = "GET /api/m/mc/v6/resources/userDl/download/";


    @Test
    public void downloadInstallsTheMapIntoTheGameFolder() throws Exception {
        File data = GameSetup.installGame("51000201 RedstoneRae");
        app.signIn(10002);
        MainActivity main = app.launch();
        Ui.waitForText(main, "Island Survival");
        // The map is reached from the main screen's list, the way a user would reach it, instead
        // of through openDetail.
        Ui.tapText(main, "Island Survival");
        ResourceDetailActivity detail = Ui.open(ResourceDetailActivity.class);
        Ui.waitForText(detail, "下载");

        Ui.tapText(detail, "下载");
        // The button's label changes to the open-game text once the map is installed.
        Ui.waitForText(detail, "打开游戏");
        // Exactly one folder inside the data folder must contain 3003.yydat, the file that marks
        // this map's install.
        File[] folders = data.listFiles(f -> new File(f, "3003.yydat").exists());
        assertEquals(1, folders.length);
        assertEquals("world=Island Survival;spawn=0,64,0",
                new String(Files.readAllBytes(new File(folders[0], "level.dat").toPath()), StandardCharsets.UTF_8));
        assertTrue(new File(folders[0], "region/r.0.0.mca").isFile());
        // The fetched zip must be gone once it has been unpacked.
        assertFalse("the zip is removed once installed", new File(data, "map-3003.zip").exists());
        // The backend must record one download for user 10002.
        assertEquals(1, Json.filter(app.backend.table("downloadRecords"), "userId", 10002).size());
    }

    @Test
    public void serverRefusesSignedOutUsersAndUnboughtMaps() throws Exception {
        File data = GameSetup.installGame("51000201 RedstoneRae");
        ResourceDetailActivity detail = openDetail(3003);
        // When signed out, the tap leads to the login screen.
        Ui.tapText(detail, "下载");
        Ui.waitForStart(LoginActivity.class);

        app.signIn(10002);
        detail = openDetail(3007);
        Ui.tapText(detail, "下载");
        // Map 3007 is refused with the purchase-needed toast, and nothing lands in the data
        // folder.
        AppRunner.waitFor("the refusal", () -> "该资源需要购买后才能下载".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(new File(data, "map-3007.zip").exists());

        // Adding a purchase row for user 10002 and map 3007 lets the next tap on the same screen
        // succeed without reopening it.
        app.backend.table("purchases").add(Json.obj("userId", 10002, "objectType", 100, "objectId", 3007));
        Ui.tapText(detail, "下载");
        Ui.waitForText(detail, "打开游戏");
        assertTrue(data.listFiles(f -> new File(f, "3007.yydat").exists()).length == 1);
    }

    @Test
    public void gameMissingOrTooOldIsRefusedBeforeAskingTheServer() throws Exception {
        app.signIn(10002);
        ResourceDetailActivity detail = openDetail(3003);
        Ui.tapText(detail, "下载");
        // With the game not installed, a dialog says so.
        assertTrue(dialogTexts().contains("检测到没有安装迷你世界，请先下载安装游戏"));

        GameSetup.installGame("51000201 RedstoneRae");
        // The installed game is version 0.2.5 (code 517), and map 3010 must be refused with the
        // update toast.
        detail = openDetail(3010);
        Ui.tapText(detail, "下载");
        assertEquals("请更新迷你世界后并重启盒子", ShadowToast.getTextOfLatestToast());
        assertFalse(app.backend.requests().stream().anyMatch(r -> r.startsWith(DOWNLOAD_ADDRESS)));
    }

    @Test
    public void twentyMapsAndTwoRunningDownloadsAreTheLimits() throws Exception {
        File data = GameSetup.installGame("51000201 RedstoneRae");
        app.signIn(10002);
        // Creates 21 world folders, w100 to w120, each holding a level.dat; that is one more than
        // the 20-map limit the dialog states.
        for (int i = 0; i < 21; i++) {
            File world = new File(data, "w" + (100 + i));
            world.mkdirs();
            new File(world, "level.dat").createNewFile();
        }
        ResourceDetailActivity detail = openDetail(3003);
        Ui.tapText(detail, "下载");
        assertTrue(dialogTexts().contains("由于游戏限制，你下载的地图数量不能超过20个，请删除一些不玩的地图再重新下载"));

        // Removing one level.dat leaves 20 such folders, so the next tap meets the
        // two-running-downloads limit instead.
        new File(data, "w120/level.dat").delete();
        ResourceDownloader downloader = ResourceDownloader.getInstance(RuntimeEnvironment.getApplication());
        // Two downloads queued straight through the downloader fill the two download slots.
        for (String missing : new String[] {"a", "b"}) {
            DownloadInfo info = new DownloadInfo.Builder().setUrl("http://pkg.gamebox.example/miniworldbox/none/" + missing + ".zip")
                    .setPath(new File(data, missing + ".zip").getPath()).build();
            downloader.downloader.download(info);
        }
        Ui.tapText(detail, "下载");
        assertEquals("最多只能同时下载2个", ShadowToast.getTextOfLatestToast());
        assertFalse(app.backend.requests().stream().anyMatch(r -> r.startsWith(DOWNLOAD_ADDRESS)));
    }

    private ResourceDetailActivity openDetail(long id) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ResourceDetailActivity.class);
        intent.putExtra("extra_string_resource_id", id);
        ResourceDetailActivity detail = AppRunner.start(ResourceDetailActivity.class, intent);
        // The wait is for the download button to be shown with the download label, the state every
        // tap here starts from.
        AppRunner.waitFor("the download button", () -> {
            TextView button = (TextView) detail.findViewById(R.id.btn_download);
            return button != null && button.isShown() && "下载".equals(button.getText().toString());
        });
        return detail;
    }

    private static List<String> dialogTexts() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // With no dialog shown yet, an empty list makes contains return false instead of failing
        // on null.
        return dialog == null ? Collections.emptyList() : AppRunner.visibleTexts(dialog.getWindow().getDecorView());
    }
}
