/*
 * Drives the article screen end to end. Each test starts MainActivity, hands it an article link
 * and starts the activity the link asked for. It then acts through the page's views, its option
 * popup, or the WebView's "mctools" JavaScript object, which it reaches by reflection. Results are
 * checked three ways: view texts and toasts, the activities the page starts, and the backend's
 * logged requests and favorites table. Loading is asynchronous, so checks on changed state go
 * through AppRunner.waitFor. Tests that skip app.signIn run with no session at all.
 */
package com.dallevex.sylavio.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.dallevex.sylavio.AppRunner;
import com.dallevex.sylavio.MyApplication;
import com.dallevex.sylavio.R;
import com.dallevex.sylavio.activity.MainActivity;
import com.dallevex.sylavio.activity.comment.CommentActivity;
import com.dallevex.sylavio.activity.login.LoginActivity;
import com.dallevex.sylavio.activity.web.WebBigImageActivity;
import com.dallevex.sylavio.activity.web.WebDirectionsActivity;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sylavio.app.util.CommonUtils;
import com.sylavio.model.entity.JsToJavaResponse;

import java.lang.reflect.Method;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.BackendServer;

/**
 * The article page (WebDirectionsActivity) opened from an article link, against the stand-in backend:
 * its counts, the favourite, the JS bridge the page calls, the reward check and the comment entry.
 */
@RunWith(RobolectricTestRunner.class)
public class WebArticleTest {
    private AppRunner app;
    /**
     * Replaced on every openArticle call, so only the most recently started MainActivity is kept.
     */
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        app = new AppRunner();
    }

    @After
    public void tearDown() {
        app.stop();
    }

    /**
     * Follows the path a tapped link takes. CommonUtils.handleLink makes MainActivity start the
     * article page, and the test takes that intent from main's started-activity queue and starts
     * it itself, because Robolectric only records startActivity. The method returns once the like
     * text is non-empty, which is taken as the counts having arrived. Opening the same id twice
     * gives two separate activities.
     */
    private WebDirectionsActivity openArticle(int id) {
        main = AppRunner.start(MainActivity.class, new Intent(MyApplication.getInstance(), MainActivity.class));
        CommonUtils.handleLink(main, "selbezo:2/" + id);
        Intent intent = shadowOf(main).getNextStartedActivity();
        WebDirectionsActivity page = AppRunner.start(WebDirectionsActivity.class, intent);
        TextView like = (TextView) page.findViewById(R.id.like_tv);
        AppRunner.waitFor("the counts", () -> like.getText().length() > 0);
        return page;
    }

    /**
     * Opens the page's option menu and returns its one entry (the favourite).
     */
    private TextView favouriteEntry(WebDirectionsActivity page) {
        // Each call clicks the options icon again and builds row 0 afresh from the adapter, so the
        // label always reflects the current favourite state. A waitFor condition that calls
        // favouriteEntry therefore reopens the menu on every check.
        ViewGroup icons = (ViewGroup) page.getWindow().getDecorView().findViewById(R.id.right_icon_linearlayout);
        icons.getChildAt(icons.getChildCount() - 1).performClick();
        PopupWindow pop = shadowOf(MyApplication.getInstance()).getLatestPopupWindow();
        ListView list = (ListView) pop.getContentView();
        View item = list.getAdapter().getView(0, null, list);
        // The list is parked in the item's tag because the returned TextView has no link back to
        // it. choose() reads the tag from entry.getParent(), so this relies on text_title sitting
        // directly inside the item root.
        item.setTag(list);
        return (TextView) item.findViewById(R.id.text_title);
    }

    private static void choose(TextView entry) {
        // performItemClick runs the list's item listener as a tap on row 0 would, with position
        // and id both 0.
        ListView list = (ListView) ((View) entry.getParent()).getTag();
        list.performItemClick((View) entry.getParent(), 0, 0);
    }

    /**
     * Iterates the backend's favorites rows while holding the backend object's monitor. A row
     * counts only when userId, ot equal to 2 and oid all match, so a favourite by another user or
     * for another id is ignored.
     */
    private boolean favouriteStored(long userId, long articleId) {
        synchronized (app.backend) {
            for (JsonElement e : app.backend.table("favorites")) {
                JsonObject row = e.getAsJsonObject();
                if (row.get("userId").getAsLong() == userId && row.get("ot").getAsInt() == 2
                        && row.get("oid").getAsLong() == articleId) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Calls a method on the object registered under "mctools", as page script would. Methods are
     * matched on name and argument count only, not on types. With two overloads of the same arity,
     * whichever getDeclaredMethods lists first wins, and that order is not specified.
     * setAccessible lets it call into a non-public bridge class. An unknown name throws
     * AssertionError, so JUnit reports a failure.
     */
    private static Object js(WebDirectionsActivity page, String method, Object... args) throws Exception {
        Object bridge = shadowOf((WebView) page.findViewById(R.id.web)).getJavascriptInterface("mctools");
        for (Method m : bridge.getClass().getDeclaredMethods()) {
            if (m.getName().equals(method) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                return m.invoke(bridge, args);
            }
        }
        throw new AssertionError("no bridge method " + method);
    }

    private static String text(WebDirectionsActivity page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    /**
     * Signed in as 10001, article 302 shows 7 likes and a comment count of 4 in the bar. The
     * request wait proves the favourite check was actually sent before the label is polled for its
     * selected state.
     */
    @Test
    public void articlePageShowsItsCountsAndFavourite() {
        app.signIn(10001);
        WebDirectionsActivity page = openArticle(302);

        assertEquals("7", text(page, R.id.like_tv));
        assertEquals("评论   4", text(page, R.id.comment_bt));
        AppRunner.waitFor("the favourite check", () -> app.backend.requests().contains("POST /api/m/mc/v6/userStore/checkUserStore_json"));
        AppRunner.waitFor("the favourite state", () -> "取消收藏".equals(favouriteEntry(page).getText().toString()));
    }

    @Test
    public void likeIsCountedOncePerUser() {
        app.signIn(10001);
        WebDirectionsActivity page = openArticle(302);
        page.findViewById(R.id.like_layout).performClick();
        AppRunner.waitFor("the like", () -> "8".equals(text(page, R.id.like_tv)));

        // This is a fresh page, so its 8 comes from the server and not from the first page's view.
        // A second like by the same user must then leave it at 8, and the toast is awaited before
        // the count is checked.
        WebDirectionsActivity again = openArticle(302);
        assertEquals("8", text(again, R.id.like_tv));
        again.findViewById(R.id.like_layout).performClick();
        AppRunner.waitFor("the refusal", () -> "已经赞过了".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("8", text(again, R.id.like_tv));
    }

    @Test
    public void favouriteToggleIsKeptByTheServer() {
        app.signIn(10003);
        WebDirectionsActivity page = openArticle(301);
        // User 10003 has no favourite on article 301. The label is read only after the check
        // request, so the unselected text is the checked state and not the page's initial one.
        AppRunner.waitFor("the favourite check", () -> app.backend.requests().contains("POST /api/m/mc/v6/userStore/checkUserStore_json"));
        TextView entry = favouriteEntry(page);
        assertEquals("收藏", entry.getText().toString());

        // Each toggle is confirmed twice: in the relabelled entry and in the backend's favorites
        // table. The second choose works on a freshly opened menu.
        choose(entry);
        AppRunner.waitFor("the favourite added", () -> "取消收藏".equals(favouriteEntry(page).getText().toString()));
        assertTrue(favouriteStored(10003, 301));

        choose(favouriteEntry(page));
        AppRunner.waitFor("the favourite removed", () -> "收藏".equals(favouriteEntry(page).getText().toString()));
        assertFalse(favouriteStored(10003, 301));
    }

    @Test
    public void favouriteIsRefusedWithoutASession() {
        WebDirectionsActivity page = openArticle(301);
        choose(favouriteEntry(page));
        Intent login = shadowOf(page).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());

        // signed in on the phone, but the server no longer knows the session
        app.signIn(10003);
        // commit() writes synchronously, so the unrecognised session value is in place before the
        // next choose runs. signIn comes first so that the phone side counts as signed in.
        MyApplication.getInstance().getSharedPreferences("user_cookie", 0).edit()
                .putString(BackendServer.SESSION_COOKIE, "expired").commit();
        choose(favouriteEntry(page));
        AppRunner.waitFor("the refusal", () -> "请先登录".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("收藏", favouriteEntry(page).getText().toString());
        assertFalse(favouriteStored(10003, 301));
    }

    @Test
    public void pageCallsReachTheApp() throws Exception {
        app.signIn(10001);
        WebDirectionsActivity page = openArticle(302);

        // getAppVersionInfo returns a JSON string; its appCookies object must carry the same
        // session cookie value the app holds.
        JsonObject info = new JsonParser().parse((String) js(page, "getAppVersionInfo")).getAsJsonObject();
        assertEquals(MyApplication.getInstance().getCookies().get(BackendServer.SESSION_COOKIE),
                info.getAsJsonObject("appCookies").get(BackendServer.SESSION_COOKIE).getAsString());

        // Position 2 with count 2 reaches the viewer unchanged as the position extra. images index
        // 1 is the second src, so the list keeps the JSON's order.
        js(page, "clickContent", "{\"type\":\"image\",\"position\":2,\"count\":2,\"images\":["
                + "{\"src\":\"http://img.example/a/1.png\",\"alt\":\"Gate\"},{\"src\":\"http://img.example/a/2.png\",\"alt\":\"Hall\"}]}");
        Intent viewer = shadowOf(page).getNextStartedActivity();
        assertEquals(WebBigImageActivity.class.getName(), viewer.getComponent().getClassName());
        assertEquals(2, viewer.getIntExtra("position", 0));
        assertEquals("http://img.example/a/2.png",
                ((List<JsToJavaResponse.ImageItem>) viewer.getSerializableExtra("images")).get(1).getSrc());

        // A comment click carries no id; the comments screen still receives the page's own id,
        // 302, as a string.
        js(page, "clickContent", "{\"type\":\"comment\"}");
        Intent comments = shadowOf(page).getNextStartedActivity();
        assertEquals(CommentActivity.class.getName(), comments.getComponent().getClassName());
        assertEquals("302", comments.getStringExtra("objectId"));

        // a link to another article inside the page: the same screen shows that one
        js(page, "innerJump", "http://articles.example/box/article/app/301.html", "301", "http://img.example/article/301.png");
        // innerJump reloads the same activity for article 301. The like text changing to 12 shows
        // that the counts were fetched again for the new id.
        AppRunner.waitFor("the other article's counts", () -> "12".equals(text(page, R.id.like_tv)));
    }

    @Test
    public void commentBarOpensTheArticlesComments() {
        // No sign-in here: the bar opens comments without a session, passing resourceType 1 and
        // the article id as a string.
        WebDirectionsActivity page = openArticle(302);
        page.findViewById(R.id.comment_bt).performClick();
        Intent comments = shadowOf(page).getNextStartedActivity();
        assertEquals(CommentActivity.class.getName(), comments.getComponent().getClassName());
        assertEquals("302", comments.getStringExtra("objectId"));
        assertEquals(1, comments.getIntExtra("resourceType", 0));
    }

    @Test
    public void certifiedAuthorCanBeTipped() throws Exception {
        app.signIn(10001);
        WebDirectionsActivity page = openArticle(302);
        js(page, "setContributeUserId", "10002");
        // The reward entry is absent from the view tree until after the author is set, so the wait
        // is for findViewById to stop returning null.
        AppRunner.waitFor("the reward entry", () -> page.findViewById(R.id.reward_resdetail_packed_view) != null);
        page.findViewById(R.id.reward_resdetail_packed_view).performClick();
        // The card is recognised by one exact text among those visible under the decor view.
        AppRunner.waitFor("the reward card", () -> AppRunner.visibleTexts(page.getWindow().getDecorView()).contains("2人为TA投币"));
    }

    @Test
    public void rewardIsNotOfferedForOthersOrOneself() throws Exception {
        app.signIn(10002);
        WebDirectionsActivity page = openArticle(302);
        js(page, "setContributeUserId", "10003");
        // As reader 10002 on author 10003's article, the app asks canBeReward for 10003, yet no
        // entry may appear.
        AppRunner.waitFor("the reward check", () -> app.backend.requests().contains("GET /api/m/mc/v6/tip/order/canBeReward-10003.html"));
        js(page, "setContributeUserId", "10002");
        // An absence cannot be waited for, so the test lets one second of wall time pass. That
        // gives a late answer or a second request the chance to show before the test checks that
        // nothing appeared. It also checks that the reader's own id, 10002, was never queried.
        long settle = System.currentTimeMillis() + 1000;
        AppRunner.waitFor("the page to settle", () -> System.currentTimeMillis() > settle);
        assertNull(page.findViewById(R.id.reward_resdetail_packed_view));
        assertFalse(app.backend.requests().contains("GET /api/m/mc/v6/tip/order/canBeReward-10002.html"));
    }
}
