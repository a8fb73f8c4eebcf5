/*
 * Launches the main screen on AppRunner, waiting until the tab pager has an adapter and the
 * application reports its startup tasks done. Push state is read through reflection from private
 * fields of the PushAgent instance. Server data on screen is found by walking only the views that
 * are shown and lie inside the window. Settings are seeded either in local prefs or in the
 * backend's tables before start, so the app reads them at launch.
 */
package com.dallevex.sylavio.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Rect;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dallevex.sylavio.AppRunner;
import com.dallevex.sylavio.MyApplication;
import com.dallevex.sylavio.R;
import com.dallevex.sylavio.activity.MainActivity;
import com.sylavio.core.channel.AppPrefs;
import com.google.gson.JsonElement;
import com.sylavio.model.persistence.MessageOfficialList;
import com.sylavio.persistence.OfficialMessageStore;
import com.sylavio.pesdk.mcfloat.util.LauncherUtil;
import com.umeng.message.PushAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import standin.Json;

/**
 * What the app does as it starts: its startup tasks, push switched by the notification setting,
 * and the red dots of the Me and Community tabs.
 */
@RunWith(RobolectricTestRunner.class)
public class StartupTest {
    private AppRunner app;

    @Before
    public void setUp() throws Exception {
        app = new AppRunner();
    }

    @After
    public void tearDown() {
        app.stop();
    }

    private MainActivity start() {
        MainActivity main = app.launch();
        ViewPager pager = (ViewPager) main.findViewById(R.id.detail_viewpager);
        AppRunner.waitFor("the tabs", () -> pager.getAdapter() != null);
        // Tests that check push or files depend on this second wait, since the first only shows
        // that the tabs exist.
        AppRunner.waitFor("the startup tasks", () -> MyApplication.getInstance().isAllDone());
        return main;
    }

    private static PushAgent push() {
        return PushAgent.getInstance(RuntimeEnvironment.getApplication());
    }

    private static boolean pushOn() {
        // Reads the PushAgent's private enabled field by name; pushAlias and the registered check
        // below read other private fields the same way.
        return ReflectionHelpers.<Boolean>getField(push(), "enabled");
    }

    private static String pushAlias() {
        return ReflectionHelpers.getField(push(), "alias");
    }

    /**
     * The texts on screen now: inside the window and not on a page scrolled out of sight.
     */
    private static List<String> shownTexts(View view, List<String> texts) {
        // A view counts only if it and its ancestors are visible and part of it lies inside the
        // window. So a ViewPager page scrolled off-screen, with all its children, is skipped even
        // though it is laid out.
        if (view.isShown() && view.getGlobalVisibleRect(new Rect())) {
            if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
                texts.add(((TextView) view).getText().toString());
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    shownTexts(((ViewGroup) view).getChildAt(i), texts);
                }
            }
        }
        return texts;
    }

    /**
     * Takes every value of the field in the backend table and waits until some shown text contains
     * one. Any single item from the server is enough, e.g. one resource title visible on the open
     * tab.
     */
    private void waitForOneOf(MainActivity main, String table, String field) {
        List<String> values = new ArrayList<>();
        for (JsonElement e : app.backend.table(table)) {
            values.add(e.getAsJsonObject().get(field).getAsString());
        }
        AppRunner.waitFor("a " + table + " " + field + " from the server", () -> {
            List<String> shown = shownTexts(main.getWindow().getDecorView(), new ArrayList<>());
            return shown.stream().anyMatch(text -> values.stream().anyMatch(text::contains));
        });
    }

    /**
     * Fixes screen size and density, so the tabs lay their views out inside a known window for
     * shownTexts to find.
     */
    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void theLauncherOpensTheMainScreenWhoseTabsShowTheServersData() {
        app.signIn(10001);
        MainActivity main = start();
        waitForOneOf(main, "resources", "title");
        main.findViewById(R.id.bm_news_layout).performClick();
        waitForOneOf(main, "articles", "title");
        main.findViewById(R.id.community_layout).performClick();
        waitForOneOf(main, "posts", "title");
        main.findViewById(R.id.mine_layout).performClick();
        waitForOneOf(main, "users", "nickName");
    }

    @Test
    public void theStartCleansTheUserFolderAndRegistersForPush() throws Exception {
        // The folder under external storage gets one stray file and one whose name starts with
        // contribute_; only the first must go.
        File userDir = new File(Environment.getExternalStorageDirectory(), "mctools/user");
        userDir.mkdirs();
        File leftover = new File(userDir, "skin_preview.png");
        File contribution = new File(userDir, "contribute_castle.zip");
        assertTrue(leftover.createNewFile() && contribution.createNewFile());

        start();
        AppRunner.waitFor("the user folder cleaned", () -> !leftover.exists());
        assertTrue("the user's contributions stay", contribution.exists());
        assertTrue(ReflectionHelpers.<Boolean>getField(push(), "registered"));
    }

    @Test
    public void aSignedInUserGetsPushUnderTheirName() {
        app.signIn(10001);
        start();
        AppRunner.waitFor("push on", StartupTest::pushOn);
        assertEquals("userId:10001", pushAlias());
    }

    @Test
    public void pushStaysOffWhenNotificationsAreOff() {
        // Written and committed before launch, with no user signed in, so the app reads the off
        // setting at start. Push then never turns on and no alias is set.
        LauncherUtil.getPrefs(Context.MODE_PRIVATE).edit().putInt("MessagePushNotifyNotLogin", 0).commit();
        start();
        assertFalse(pushOn());
        assertNull(pushAlias());
    }

    @Test
    public void notificationsTurnedOffOnTheServerTurnPushOffAtTheStart() {
        // User 10003's server settings have msgNotifyToast 0 and every other switch 1, so only
        // that one is off.
        app.backend.table("userSettings").add(Json.obj("userId", 10003, "msgNotifyToast", 0, "msgSysToast", 1,
                "msgPrivateToast", 1, "msgBizToast", 1, "msgUnknown", 1, "msgBoard", 1));
        app.signIn(10003);
        start();
        AppRunner.waitFor("the user's settings", () -> app.backend.requests().contains("GET /api/m/mc/v6/user/setting/view"));
        AppRunner.waitFor("the settings stored",
                () -> LauncherUtil.getPrefs(Context.MODE_PRIVATE).getInt("MessagePushNotify", 1) == 0);
        AppRunner.waitFor("push off", () -> !pushOn());
    }

    @Test
    public void theMeTabShowsADotForUnreadOfficialMessages() {
        app.signIn(10001);
        MessageOfficialList message = new MessageOfficialList();
        message.nativeUserId = 10001;
        message.messageId = 31;
        message.title = "Summer build contest";
        message.sendDate = System.currentTimeMillis();
        // A message for the signed-in user is saved in the local store before launch, so the dot
        // must come from what is stored on the device.
        assertTrue(new OfficialMessageStore(RuntimeEnvironment.getApplication()).save(message));

        MainActivity main = start();
        AppRunner.waitFor("the Me tab's dot", () -> main.findViewById(R.id.mine_tip).getVisibility() == View.VISIBLE);
    }

    /**
     * Turning the community's pages asks whether someone the user follows posted since the last
     * look; a newer post lights the tab's dot (the app notes that post's time), and the followed
     * feed, once it shows, clears the dot.
     */
    @Test
    public void theCommunityTabNotesNewPostsOfFollowedUsers() {
        // 10001 follows 10003, whose post is stamped now, so the stored last time must equal now
        // exactly.
        app.backend.table("userRelas").add(Json.obj("userId", 10001, "targetId", 10003, "rela", 1, "time", 1700400000000L));
        long now = System.currentTimeMillis();
        app.backend.table("posts").add(Json.obj("id", 99021, "tiebaId", 1, "tieTypeId", 11, "userId", 10003,
                "title", "New cave map", "content", "A flooded cave system to explore.", "createTime", now,
                "publishTime", now, "lastReplyTime", now, "pvCounts", 0, "lightCounts", 0, "downCounts", 0,
                "informCounts", 0, "best", 0, "hotest", 0, "topest", 0, "recommend", 0, "lockStatus", 0, "status", 0,
                "forbid", 0, "referenceResourceFlag", 0, "topicIds", new int[0], "imageList", new Object[0], "image", 0));
        app.signIn(10001);
        MainActivity main = start();
        main.findViewById(R.id.community_layout).performClick();
        ViewPager inner = (ViewPager) main.findViewById(R.id.pager);
        AppRunner.waitFor("the community pages", () -> inner.getAdapter() != null);
        inner.setCurrentItem(1);
        AppRunner.waitFor("the new post noted", () -> AppPrefs.getLongPref(main, "m_attention_last_time") == now);
        AppRunner.waitFor("the followed feed shown", () -> app.backend.requests().contains("GET /api/m/mc/v6/tieba/tie/attend/list/1-20.html"));
        AppRunner.waitFor("the dot cleared", () -> main.findViewById(R.id.community_tip).getVisibility() == View.GONE);

        // Returning to page 0 could trigger another check; the count below shows that only one
        // request was made.
        inner.setCurrentItem(0);
        AppRunner.waitFor("the page change", () -> inner.getCurrentItem() == 0);
        assertEquals("asked at most once in 30 seconds", 1,
                app.backend.requests().stream().filter(r -> r.startsWith("GET /api/m/mc/v6/msg/msgTieAttend")).count());
    }
}
