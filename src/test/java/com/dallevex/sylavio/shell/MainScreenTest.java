/*
 * Drives a launched main screen's own controls: the top bar's right button on each tab, the
 * settings button on the mine tab, the two-press back exit, and notification clicks routed through
 * the message receiver. setUp waits until the tab pager has an adapter, so the tabs exist before
 * any test taps them. Started intents are taken from the main activity's queue one at a time, so
 * each check reads the intent its own action produced, and a final null shows that nothing more
 * was started.
 */
package com.dallevex.sylavio.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;

import androidx.test.platform.app.InstrumentationRegistry;

import com.dallevex.sylavio.AppRunner;
import com.dallevex.sylavio.R;
import com.dallevex.sylavio.activity.MainActivity;
import com.dallevex.sylavio.activity.community.PostSearchActivity;
import com.dallevex.sylavio.activity.message.MessageCommentAllReplyActivity;
import com.dallevex.sylavio.activity.message.NotifyMessageBroadCastReceiver;
import com.dallevex.sylavio.activity.message.PrivateChatMainActivity;
import com.dallevex.sylavio.activity.message.SystemMessageActivity;
import com.dallevex.sylavio.activity.message.SystemOfficialActivity;
import com.dallevex.sylavio.activity.resource.ResourceSearchActivity;
import com.dallevex.sylavio.activity.setting.SystemSettings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The main screen's own controls: the top bar's buttons on each tab, back-to-exit, and the
 * status-bar notifications that open the message screens.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private AppRunner app;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        app = new AppRunner();
        main = app.launch();
        ViewPager pager = (ViewPager) main.findViewById(R.id.detail_viewpager);
        AppRunner.waitFor("the tabs", () -> pager.getAdapter() != null);
    }

    @After
    public void tearDown() {
        app.stop();
    }

    /**
     * After tapping a tab, waits for its top bar: the right button is gone on the mine tab and
     * visible on the others.
     */
    private void openTab(int tab) {
        main.findViewById(tab).performClick();
        AppRunner.waitFor("the tab's top bar", () -> main.findViewById(R.id.right_btn).getVisibility()
                == (tab == R.id.mine_layout ? View.GONE : View.VISIBLE));
    }

    private Intent clickSearch() {
        main.findViewById(R.id.right_btn).performClick();
        // Reads the activity's own started-activity queue, which holds what the button started.
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void searchOpensTheSearchOfTheTabShown() {
        Intent resources = clickSearch();
        assertEquals(ResourceSearchActivity.class.getName(), resources.getComponent().getClassName());
        // Resource and news searches open the same screen, told apart by baseTypeId, 1 here and
        // 10086 on the news tab; the fallback -1 makes a missing extra fail.
        assertEquals(1, resources.getIntExtra("baseTypeId", -1));

        openTab(R.id.bm_news_layout);
        Intent headlines = clickSearch();
        assertEquals(ResourceSearchActivity.class.getName(), headlines.getComponent().getClassName());
        assertEquals(10086, headlines.getIntExtra("baseTypeId", -1));

        openTab(R.id.community_layout);
        // The community tab's search opens the post search instead.
        assertEquals(PostSearchActivity.class.getName(), clickSearch().getComponent().getClassName());

        openTab(R.id.mine_layout);
        // On the mine tab the settings bar is shown in place of the search button.
        assertEquals(View.VISIBLE, main.findViewById(R.id.sys_setting).getVisibility());
        main.findViewById(R.id.setting).performClick();
        assertEquals(SystemSettings.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void backExitsOnlyWhenPressedTwiceWithinTwoSeconds() throws Exception {
        // The first press only warns with a toast and keeps the screen open.
        main.onBackPressed();
        assertFalse(main.isFinishing());
        assertEquals(main.getString(R.string.click_one_more_to_exit), ShadowToast.getTextOfLatestToast());

        // After more than two seconds the earlier press no longer counts, so this press starts a
        // new pair.
        Thread.sleep(2100);
        main.onBackPressed();
        assertFalse("a second press after two seconds only warns again", main.isFinishing());

        // A press right after completes a pair within two seconds and finishes the screen.
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    /**
     * A click on a push message's status-bar entry reaches the receiver, which brings the main
     * screen up with the message's kind; the main screen opens that kind's screen.
     */
    private Intent clickNotification(String custom) {
        // The click intent names the receiver and its custom-click action; the message JSON holds
        // the kind as a quoted JSON string under body.custom.
        Intent click = new Intent(RuntimeEnvironment.getApplication(), NotifyMessageBroadCastReceiver.class)
                .setAction("com_dallevex_sylavio_action_message_notify_click_custom")
                .putExtra("message", "{\"msg_id\":\"m1\",\"display_type\":\"custom\",\"body\":{\"custom\":" + quote(custom) + "}}");
        new NotifyMessageBroadCastReceiver().onReceive(RuntimeEnvironment.getApplication(), click);
        Intent toMain = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), toMain.getComponent().getClassName());
        // The receiver's intent is delivered as a new intent to the running main screen, which
        // then starts the message screen.
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(main, toMain);
        return shadowOf(main).getNextStartedActivity();
    }

    private static String quote(String json) {
        // Wraps the JSON in quotes and escapes its inner quotes so it fits as a string value in
        // the outer JSON; backslashes are not escaped, so the inner JSON must contain none.
        return "\"" + json.replace("\"", "\\\"") + "\"";
    }

    @Test
    public void notificationClicksOpenTheirMessageScreens() {
        // Types 1 to 3 open the official, system and comment-reply message screens.
        assertEquals(SystemOfficialActivity.class.getName(),
                clickNotification("{\"type\":1,\"mcMsgId\":7}").getComponent().getClassName());
        assertEquals(SystemMessageActivity.class.getName(),
                clickNotification("{\"type\":2,\"mcMsgId\":8}").getComponent().getClassName());
        assertEquals(MessageCommentAllReplyActivity.class.getName(),
                clickNotification("{\"type\":3,\"mcMsgId\":9}").getComponent().getClassName());
        // Type 4 opens a private chat, with the sender's id as sendUserId and the sender's
        // nickname as nickName.
        Intent chat = clickNotification("{\"type\":4,\"sendUserId\":10002,\"sendUserNickName\":\"RedstoneRae\"}");
        assertEquals(PrivateChatMainActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(10002L, chat.getLongExtra("sendUserId", -1));
        assertEquals("RedstoneRae", chat.getStringExtra("nickName"));
        // No screen was started beyond the four already read.
        assertNull(shadowOf(main).getNextStartedActivity());
    }
}
