/*
 * Drives the message centre as user 10001, starting from the main screen. A click on the mine tab
 * and then on its message entry starts MessageFragmentActivity, and the test then checks its rows,
 * the unread count and the detail screen in turn. Robolectric only records an activity start, so
 * the test builds each next screen from the intent that the previous screen issued.
 */
package com.dallevex.sylavio.message;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.dallevex.sylavio.AppRunner;
import com.dallevex.sylavio.R;
import com.dallevex.sylavio.activity.MainActivity;
import com.dallevex.sylavio.activity.message.MessageDetailActivity;
import com.dallevex.sylavio.activity.message.MessageFragmentActivity;
import com.sylavio.model.persistence.MessageOfficialList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MessageCenterTest {
    private AppRunner app;

    @Before
    public void setUp() throws Exception {
        // A new AppRunner is made for every test, and tearDown stops it, so no state carries into
        // the next test.
        app = new AppRunner();
    }

    @After
    public void tearDown() {
        app.stop();
    }

    @Test
    public void mineTabOpensTheMessageCentre() throws Exception {
        app.signIn(10001);
        MainActivity main = app.launch();
        main.findViewById(R.id.mine_layout).performClick();
        // The message entry is only there once the mine tab's content is in place, so the test
        // polls for it before clicking.
        AppRunner.waitFor("the mine tab", () -> main.findViewById(R.id.mine_msg_layout) != null);
        main.findViewById(R.id.mine_msg_layout).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        Activity centre = Robolectric.buildActivity(MessageFragmentActivity.class, next).setup().get();

        Screens.waitShown(app, centre, "Level up");
        Screens.waitShown(app, centre, "Nice door, how did you hide the pistons?");
        // The count is read from the local store after both rows are shown, so it reflects what
        // the centre loaded: three unread for user 10001.
        assertEquals(3, new com.sylavio.persistence.OfficialMessageStore(centre).countUnread(10001));

        Screens.rowOf(centre, "Level up").performClick();
        Intent detail = shadowOf(centre).getNextStartedActivity();
        // The clicked message travels as a Serializable under "msg", and its state is checked at
        // click time, before the detail screen is built.
        assertEquals(0, ((MessageOfficialList) detail.getSerializableExtra("msg")).state);
        Activity shown = Robolectric.buildActivity(MessageDetailActivity.class, detail).setup().get();
        Screens.waitShown(app, shown, "You reached level 3. New emoticons are unlocked.");
    }
}
