/*
 * Feeds link strings to CommonUtils.handleLink from a launched main screen and inspects what each
 * starts: the browser, the in-app web view, the download manager, other apps, or the app's own
 * screens with their extras. Each call idles the main looper so posted work runs, then takes the
 * next started activity from the application; null means nothing was started, and the latest toast
 * then tells which case was hit. Two tests turn on Robolectric's activity check, under which an
 * intent no installed activity resolves is not started.
 */
package com.dallevex.sylavio.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.dallevex.sylavio.AppRunner;
import com.dallevex.sylavio.activity.MainActivity;
import com.dallevex.sylavio.activity.appwall.AppWallActivity;
import com.dallevex.sylavio.activity.community.TopicDetailActivity;
import com.dallevex.sylavio.activity.community.VFansTopicDetailActivity;
import com.dallevex.sylavio.activity.headlines.HeadlinesProjectDetailActivity;
import com.dallevex.sylavio.activity.resource.ResourceDetailActivity;
import com.dallevex.sylavio.activity.resource.ResourceProjectDetailActivity;
import com.dallevex.sylavio.activity.setting.VideoDownloadSettings;
import com.dallevex.sylavio.activity.user.UserHomePageActivity;
import com.dallevex.sylavio.activity.video.VideoDetailActivity;
import com.dallevex.sylavio.activity.web.WebDirectionsActivity;
import com.dallevex.sylavio.activity.webview.McWebViewActivity;
import com.sylavio.app.util.CommonUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * CommonUtils.handleLink, the router every banner, ad and in-text link goes through: what each
 * kind of link opens.
 */
@RunWith(RobolectricTestRunner.class)
public class LinkRouterTest {
    private AppRunner app;
    private MainActivity main;
    private Application application;

    @Before
    public void setUp() throws Exception {
        app = new AppRunner();
        main = app.launch();
        application = RuntimeEnvironment.getApplication();
        // Anything started during launch is cleared, so the next started activity is the one the
        // link opened.
        shadowOf(application).clearNextStartedActivities();
    }

    @After
    public void tearDown() {
        app.stop();
    }

    private Intent open(String link) {
        CommonUtils.handleLink(main, link);
        // Idling the main looper runs any work handleLink posted before the intent is read.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(application).getNextStartedActivity();
    }

    private Intent openScreen(String link, Class<?> screen) {
        Intent intent = open(link);
        // The link is the failure message, so a wrong route names the link.
        assertEquals(link, screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @Test
    public void webLinksGoToTheBrowserTheInAppWebViewOrTheDownloader() {
        // A plain https link leaves the app as a VIEW intent with the link as data, started as a
        // new task.
        Intent web = open("https://www.example.org/news?id=3");
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("https://www.example.org/news?id=3", web.getDataString());
        assertTrue((web.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // This apk link starts no screen; it queues a single download of that exact address and
        // shows a toast.
        assertNull(open("http://apps.example/tool0.apk"));
        DownloadManager downloads = (DownloadManager) application.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(downloads).getRequestCount());
        assertEquals("http://apps.example/tool0.apk", shadowOf(shadowOf(downloads).getRequest(0)).getUri().toString());
        assertEquals("正在下载...", ShadowToast.getTextOfLatestToast());

        // mctp links open the in-app web view: a bare host is given http, and a full address after
        // the prefix is kept as it is.
        assertEquals("http://wiki.example/page/1", openScreen("mctp://wiki.example/page/1", McWebViewActivity.class).getStringExtra("url"));
        assertEquals("https://wiki.example/page/2", openScreen("mctp://https://wiki.example/page/2", McWebViewActivity.class).getStringExtra("url"));

        // Market links are passed on unchanged as the intent's data.
        assertEquals("alimarket://details?id=com.example.tool0", open("alimarket://details?id=com.example.tool0").getDataString());

        // Without the activity check the djapp intent counts as started; with the check on and
        // nothing to handle djapp, the same link opens inside with http in place of its scheme.
        assertEquals("djapp://game.example/room/5", open("djapp://game.example/room/5").getDataString());
        shadowOf(application).checkActivities(true);
        assertEquals("without an app for djapp links the page opens inside",
                "http://game.example/room/5", openScreen("djapp://game.example/room/5", McWebViewActivity.class).getStringExtra("url"));
    }

    @Test
    public void appLinksOpenTheScreenTheyName() {
        // An activity link carries JSON naming the class and its extras, and those extras reach
        // the intent.
        Intent wall = openScreen("activity://{\"className\":\"" + AppWallActivity.class.getName() + "\",\"extras\":{\"from\":\"banner\"}}",
                AppWallActivity.class);
        assertEquals("banner", wall.getStringExtra("from"));

        // selbezo links are routed by their first path part, and the id after the slash becomes a
        // long, int or string extra depending on the screen; type 2 also builds the article's web
        // address from its id.
        assertEquals(55L, openScreen("selbezo://8/55", VideoDetailActivity.class).getLongExtra("EXTRA_VIDEO_ID", 0));
        Intent article = openScreen("selbezo://2/123", WebDirectionsActivity.class);
        assertEquals("123", article.getStringExtra("objectId"));
        assertEquals("http://articles.example/box/article/app/123.html", article.getStringExtra("url"));
        assertEquals(801, openScreen("selbezo://3/801", HeadlinesProjectDetailActivity.class).getIntExtra("articleGroupId", 0));
        assertEquals("1001", openScreen("selbezo://9/1001", TopicDetailActivity.class).getStringExtra("postId"));
        assertEquals("1002", openScreen("selbezo://800/1002", TopicDetailActivity.class).getStringExtra("postId"));
        assertEquals("5", openScreen("selbezo://610/5", VFansTopicDetailActivity.class).getStringExtra("postId"));
        assertEquals(601L, openScreen("selbezo://110/601", ResourceProjectDetailActivity.class).getLongExtra("groupId", 0));
        assertEquals(3020L, openScreen("selbezo://100-1/3020", ResourceDetailActivity.class).getLongExtra("extra_string_resource_id", 0));
        // A resource link with 7PE after 100- starts nothing.
        assertNull("7PE resources are not this app's", open("selbezo://100-7PE/3020"));
        assertEquals(10002L, openScreen("selbezo://400/10002", UserHomePageActivity.class).getLongExtra("userId", 0));
        openScreen("selbezo://401", VideoDownloadSettings.class);
        // Type 401 works with or without the two slashes.
        openScreen("selbezo:401", VideoDownloadSettings.class);

        // An unknown selbezo type and an unknown scheme each start nothing and end with different
        // toasts.
        assertNull(open("selbezo://999/1"));
        assertEquals("跳转地址不正确,或当前版本不支持.", ShadowToast.getTextOfLatestToast());
        assertNull(open("ftp://files.example/x"));
        assertEquals("别戳我QAQ", ShadowToast.getTextOfLatestToast());

        // With the check on, a class that does not exist cannot resolve, so nothing starts and a
        // toast of its own is shown.
        shadowOf(application).checkActivities(true);
        assertNull(open("activity://{\"className\":\"com.dallevex.sylavio.activity.NotThere\"}"));
        assertEquals("请更新盒子到最新版！", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void liveLinksOpenTheRoomInTheLiveAppWhenItIsInstalled() {
        // The live link starts nothing until the live app's package is installed.
        assertNull(open("huyatp://#sid=77%subsid=78%gameid=mc"));

        PackageInfo live = new PackageInfo();
        live.packageName = "com.duowan.kiwi";
        shadowOf(application.getPackageManager()).installPackage(live);
        // With the package present, the sid, subsid and gameid fields after the hash, split by
        // percent signs, become the sid, sub_sid and game_id extras, the ids as longs.
        Intent room = open("huyatp://#sid=77%subsid=78%gameid=mc");
        assertEquals("com.duowan.kiwi.channelpage.ChannelPage", room.getComponent().getClassName());
        assertEquals(77L, room.getLongExtra("sid", 0));
        assertEquals(78L, room.getLongExtra("sub_sid", 0));
        assertEquals("mc", room.getStringExtra("game_id"));
    }
}
