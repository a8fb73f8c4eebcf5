/*
 * Covers a user's home page as reached from the Mine tab's login area. It checks the signed-in
 * user's own profile and follow counts, following a fan back from the fans list, and a follow
 * refused because the other user blacklisted the caller. Each test signs in a fixed backend user
 * id, opens screens through Screens helpers and waits for asynchronous loads before asserting.
 * Follow results are checked both on screen and in the backend's relation records.
 */
package com.dallevex.sylavio.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dallevex.sylavio.AppRunner;
import com.dallevex.sylavio.R;
import com.dallevex.sylavio.activity.MainActivity;
import com.dallevex.sylavio.activity.mine.MyActivity;
import com.dallevex.sylavio.activity.user.UserHomePageActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

import standin.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class UserHomeTest {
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
     * Signing in comes before the main screen launches so the Mine tab shows the signed-in layout.
     * Tapping its login area then opens the own home page, which is picked up from what the main
     * screen started.
     */
    private UserHomePageActivity ownHomePage(long userId) {
        app.signIn(userId);
        ActivityController<MainActivity> main = Screens.launchMain();
        Fragment mine = Screens.openMine(main.get());
        Screens.tap(mine.getView().findViewById(R.id.login_layout));
        return Screens.opened(main.get(), UserHomePageActivity.class);
    }

    @Test
    public void ownHomePageShowsProfileAndCounts() {
        UserHomePageActivity home = ownHomePage(10001);
        TextView fans = (TextView) home.findViewById(R.id.attended_num);
        // The counts arrive after the screen opens, so the test waits until the fan count reads 2.
        // The other texts are asserted after this single wait.
        AppRunner.waitFor("the counts", () -> "2".equals(fans.getText().toString()));
        List<String> texts = AppRunner.visibleTexts(home.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.contains("Brickwright"));
        assertTrue(texts.contains("I build castles."));
        assertEquals("1", ((TextView) home.findViewById(R.id.attend_num)).getText().toString());
        // On one's own page the follow button is hidden entirely.
        assertEquals(View.GONE, home.findViewById(R.id.btn_foucs).getVisibility());
    }

    @Test
    public void fanIsFollowedBackFromTheirHomePage() {
        UserHomePageActivity home = ownHomePage(10001);
        Screens.tap(home.findViewById(R.id.attended_num_layout));
        MyActivity fansList = Screens.opened(home, MyActivity.class);
        ListView list = (ListView) fansList.findViewById(R.id.list);
        // Both fans must be on screen before rowOf is called, because rowOf only searches rows
        // that are currently laid out.
        AppRunner.waitFor("the fans", () -> Screens.shows(list, "CaveDiver") && Screens.shows(list, "RedstoneRae"));

        Screens.tap(rowOf(list, "CaveDiver"));
        UserHomePageActivity fan = Screens.opened(fansList, UserHomePageActivity.class);
        TextView follow = (TextView) fan.findViewById(R.id.btn_foucs);
        // The button's label comes from a relation lookup that answers later, so the tap waits for
        // the not-yet-followed label first.
        AppRunner.waitFor("the relation", () -> "关注".equals(follow.getText().toString()));
        Screens.tap(follow);
        Screens.waitForToast("关注成功");
        // Once the success toast has appeared, the label must already show the followed text, and
        // the backend must hold a kind-1 relation from 10001 to 10003.
        assertEquals("已关注", follow.getText().toString());
        assertTrue(Screens.related(app.backend, 10001, 10003, 1));
        // The fan's own fan count may trail the toast, so the test waits for it to read 1.
        AppRunner.waitFor("the fan count", () -> "1".equals(((TextView) fan.findViewById(R.id.attended_num)).getText().toString()));
    }

    @Test
    public void followIsRefusedByAUserWhoBlacklistedYou() {
        // Signs in as 10003 and starts the page of user 10002 directly, with the userId extra
        // passed as a long.
        UserHomePageActivity own = ownHomePage(10003);
        UserHomePageActivity other = AppRunner.start(UserHomePageActivity.class,
                new android.content.Intent(own, UserHomePageActivity.class).putExtra("userId", 10002L));
        TextView follow = (TextView) other.findViewById(R.id.btn_foucs);
        AppRunner.waitFor("the relation", () -> "关注".equals(follow.getText().toString()));
        Screens.tap(follow);
        Screens.waitForToast("对方已将你加入黑名单，无法关注");
        // A refused follow leaves the label unchanged and writes no relation.
        assertEquals("关注", follow.getText().toString());
        assertFalse(Screens.related(app.backend, 10003, 10002, 1));
    }

    /**
     * Scans only the list's attached child views, so a row scrolled off screen is not found. The
     * error lists the visible texts to show what was there instead. UserSearchTest reuses this
     * helper.
     */
    static View rowOf(ListView list, String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (Screens.shows(list.getChildAt(i), name)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError(name + " is not in the list " + AppRunner.visibleTexts(list));
    }
}
