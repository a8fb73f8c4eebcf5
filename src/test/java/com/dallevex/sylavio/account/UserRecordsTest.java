/*
 * Opens a user's grade, medal, card and download screens directly with user id and name extras
 * after signing in, and checks what each shows once its data arrives. The medal test also installs
 * two partner packages and turns on app reporting before its screen starts. The download tests
 * cover a screen rebuilt by recreate and a backend stopped before the first load.
 */
package com.dallevex.sylavio.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.dallevex.sylavio.AppRunner;
import com.dallevex.sylavio.MyApplication;
import com.dallevex.sylavio.R;
import com.dallevex.sylavio.activity.mine.MyCardActivity;
import com.dallevex.sylavio.activity.mine.MyGradeActivity;
import com.dallevex.sylavio.activity.user.MedalActivity;
import com.dallevex.sylavio.activity.user.download.UserDownloadActivity;
import com.sylavio.core.channel.AppPrefs;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * A user's grade, medals, card and download record.
 */
@RunWith(RobolectricTestRunner.class)
public class UserRecordsTest {
    private AppRunner app;

    @Before
    public void setUp() throws Exception {
        app = new AppRunner();
    }

    @After
    public void tearDown() {
        Screens.close();
        app.stop();
    }

    /**
     * Puts the id as a long under userId and the name as a string under userName. A null name is
     * passed as-is, as the medal test does.
     */
    private static Intent forUser(Class<?> screen, long userId, String name) {
        return new Intent(MyApplication.getInstance(), screen).putExtra("userId", userId).putExtra("userName", name);
    }

    @Test
    public void gradeShowsScoreToTheNextLevel() {
        // Signed in as 10001 while viewing 10002, so the screen shows another user's grade from
        // the passed id and name.
        app.signIn(10001);
        MyGradeActivity grade = AppRunner.start(MyGradeActivity.class, forUser(MyGradeActivity.class, 10002, "RedstoneRae"));
        TextView info = (TextView) grade.findViewById(R.id.upgrade_info);
        // The two texts agree: with 3100 of 5000 points, 5000 − 3100 = 1900 remain before Lv7.
        AppRunner.waitFor("the grade", () -> info.getText().toString().equals("差1900经验值升级到Lv7"));
        assertEquals("3100/5000", ((TextView) grade.findViewById(R.id.upgrade_tv)).getText().toString());
        assertEquals("RedstoneRae", ((TextView) grade.findViewById(R.id.username_tv)).getText().toString());
    }

    @Test
    public void installingBothPartnerAppsEarnsTheirMedal() {
        app.signIn(10002);
        // Set before the packages are installed and the screen starts, so the setting is already
        // on when the medal screen runs.
        AppPrefs.setAppReportOpen(MyApplication.getInstance(), 1);
        // Each partner is installed as a PackageInfo with an ApplicationInfo carrying the same
        // package name.
        for (String partner : new String[] {"com.kk.kkyuwen", "com.kk.yingyu100k"}) {
            PackageInfo info = new PackageInfo();
            info.packageName = partner;
            info.applicationInfo = new android.content.pm.ApplicationInfo();
            info.applicationInfo.packageName = partner;
            shadowOf(MyApplication.getInstance().getPackageManager()).installPackage(info);
        }
        MedalActivity medals = AppRunner.start(MedalActivity.class, forUser(MedalActivity.class, 10002, null));
        TextView tip = (TextView) medals.findViewById(R.id.tip);
        // Two installed partner apps yield the two-medal congratulation text, and the stored
        // installed count below must also read 2.
        AppRunner.waitFor("the new medal", () -> tip.getText().toString().equals("恭喜你，已获得2枚盒子勋章"));
        GridView grid = (GridView) medals.findViewById(R.id.gridview);
        AppRunner.waitFor("the medals", () -> Screens.shows(grid, "Box Explorer") && Screens.shows(grid, "Collector"));
        assertEquals(2, AppPrefs.getAppInstalledCounts(MyApplication.getInstance()));
    }

    @Test
    public void cardAddressIsCopied() {
        app.signIn(10001);
        // The card screen reads the name from "name" rather than "userName", so forUser is not
        // used here.
        MyCardActivity card = AppRunner.start(MyCardActivity.class,
                new Intent(MyApplication.getInstance(), MyCardActivity.class).putExtra("userId", 10001L).putExtra("name", "Brickwright"));
        // The shown address ends in the user id, 10001. Tapping copy must put the same string on
        // the clipboard.
        assertEquals("http://cards.example/box/user/shareV2/1/10001.html", ((TextView) card.findViewById(R.id.user_adress)).getText().toString());
        Screens.tap(card.findViewById(R.id.copy_homepage_adress));
        ClipboardManager clipboard = (ClipboardManager) card.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("http://cards.example/box/user/shareV2/1/10001.html", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void downloadRecordListsTheUsersMapsAlsoWhenTheScreenIsRebuilt() {
        app.signIn(10001);
        // Built through a controller rather than AppRunner.start so the same activity can be
        // recreated later.
        ActivityController<UserDownloadActivity> downloads = Robolectric.buildActivity(UserDownloadActivity.class,
                forUser(UserDownloadActivity.class, 10001, "Brickwright")).setup();
        AppRunner.waitFor("the downloaded maps", () -> Screens.shows(downloads.get().getWindow().getDecorView(), "Sky Castle")
                && Screens.shows(downloads.get().getWindow().getDecorView(), "Redstone Lab"));
        // Confirms the list was loaded through the user download list endpoint.
        assertTrue(app.backend.requests().contains("GET /api/m/mc/v6/userDl/list"));
        // recreate destroys and rebuilds the activity. The maps must appear again in the new
        // instance, which get() then returns.
        downloads.recreate();
        AppRunner.waitFor("the maps again", () -> Screens.shows(downloads.get().getWindow().getDecorView(), "Sky Castle"));
    }

    @Test
    public void aDownloadRecordThatFailsToLoadOffersARetry() {
        app.signIn(10001);
        // Stopping the backend before the screen starts makes its first load fail.
        app.backend.stop();
        UserDownloadActivity downloads = AppRunner.start(UserDownloadActivity.class, forUser(UserDownloadActivity.class, 10001, "Brickwright"));
        AppRunner.waitFor("the failure", () -> Screens.shows(downloads.getWindow().getDecorView(), "资源加载失败"));
        // The retry button must be shown along with the failure text.
        assertTrue(downloads.findViewById(R.id.btn_conect).isShown());
    }
}
