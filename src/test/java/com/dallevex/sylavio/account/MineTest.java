/*
 * Most tests launch the main screen, open its mine page, and tap one entry or watch one indicator.
 * Signed-out taps must lead to the login screen. Signed-in tests use users 10001 and 10002 from
 * app.backend, and sometimes change their records before launch. The follow test also reaches into
 * UserHomeTest.rowOf to find list rows by name.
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
import com.dallevex.sylavio.MyApplication;
import com.dallevex.sylavio.R;
import com.dallevex.sylavio.activity.MainActivity;
import com.dallevex.sylavio.activity.community.WritePostActivity;
import com.dallevex.sylavio.activity.login.LoginActivity;
import com.dallevex.sylavio.activity.mine.MyActivity;
import com.dallevex.sylavio.activity.mine.UserListFragment;
import com.dallevex.sylavio.activity.user.UserHomePageActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The "mine" page of the main screen and the follow list it opens.
 */
@RunWith(RobolectricTestRunner.class)
public class MineTest {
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

    @Test
    public void signedOutEntriesAskToLogIn() {
        ActivityController<MainActivity> main = Screens.launchMain();
        Fragment mine = Screens.openMine(main.get());
        // All four entries are tapped in turn on the same mine view, and each must start
        // LoginActivity from the main screen.
        for (int entry : new int[] {R.id.mine_collection_layout, R.id.mine_msg_layout, R.id.mine_attention_layout, R.id.mine_feedback_layout}) {
            Screens.tap(mine.getView().findViewById(entry));
            Screens.opened(main.get(), LoginActivity.class);
        }
    }

    @Test
    public void aProfileChangedElsewhereWithoutAnAvatarIsTakenAtStart() {
        app.signIn(10001);
        // The backend record changes after sign-in but before launch. With avatarUrl removed, the
        // new nickname must still reach the application.
        app.backend.find("users", "userId", 10001).remove("avatarUrl");
        app.backend.find("users", "userId", 10001).addProperty("nickName", "Brickwright9");
        Screens.launchMain();
        AppRunner.waitFor("the new nickname", () -> "Brickwright9".equals(MyApplication.getInstance().getNickName()));
    }

    @Test
    public void feedbackWritesAPostInTheFeedbackForum() {
        app.signIn(10001);
        ActivityController<MainActivity> main = Screens.launchMain();
        Fragment mine = Screens.openMine(main.get());
        Screens.tap(mine.getView().findViewById(R.id.mine_feedback_layout));
        WritePostActivity write = Screens.opened(main.get(), WritePostActivity.class);
        // The feedback entry opens the post writer with forum id 4 and that forum's name.
        assertEquals(4, write.getIntent().getLongExtra("forumId", 0));
        assertEquals("反馈建议", write.getIntent().getStringExtra("forumName"));
    }

    @Test
    public void favouritesShowHowManyCollectedProjectsHaveUpdates() {
        // User 10002's favourites have one project with updates, so the badge shows 1.
        app.signIn(10002);
        ActivityController<MainActivity> main = Screens.launchMain();
        Fragment mine = Screens.openMine(main.get());
        TextView count = (TextView) mine.getView().findViewById(R.id.message_count);
        AppRunner.waitFor("the count", () -> count.getVisibility() == View.VISIBLE);
        assertEquals("1", count.getText().toString());
        View row = (View) count.getParent();
        assertEquals(R.id.mine_collection_layout, row.getId());
        // The badge must end inside its row and be at least as wide as it is tall, so its number
        // is not clipped or squeezed.
        assertTrue("the count shows whole", count.getRight() < row.getWidth() && count.getWidth() >= count.getHeight());
    }

    @Test
    public void followedUserIsDroppedFromTheFollowList() {
        app.signIn(10001);
        ActivityController<MainActivity> main = Screens.launchMain();
        Fragment mine = Screens.openMine(main.get());
        Screens.tap(mine.getView().findViewById(R.id.mine_attention_layout));
        MyActivity follows = Screens.opened(main.get(), MyActivity.class);
        ListView list = (ListView) follows.findViewById(R.id.list);
        // The follow list shows RedstoneRae but not CaveDiver, so the list holds only the users
        // 10001 follows.
        AppRunner.waitFor("the follows", () -> Screens.shows(list, "RedstoneRae"));
        assertFalse(Screens.shows(list, "CaveDiver"));

        // The row's action button unfollows. The backend must then no longer hold a relation of
        // kind 1 from 10001 to 10002, and the row's label goes back to the follow text.
        Screens.tap(UserHomeTest.rowOf(list, "RedstoneRae").findViewById(R.id.action));
        Screens.waitForToast("取消关注成功");
        assertFalse(Screens.related(app.backend, 10001, 10002, 1));
        assertEquals("关注", ((android.widget.TextView) UserHomeTest.rowOf(list, "RedstoneRae").findViewById(R.id.attend_txt)).getText().toString());

        UserListFragment fragment = (UserListFragment) follows.getSupportFragmentManager().findFragmentById(R.id.fragment);
        // onLoadMore is called directly. With no further follows, the list answers with its
        // end-of-list toast.
        fragment.onLoadMore();
        Screens.waitForToast("没有更多关注了");
    }

    @Test
    public void newFanDotGoesOnceTheHomePageIsSeen() {
        app.signIn(10001);
        ActivityController<MainActivity> main = Screens.launchMain();
        Fragment mine = Screens.openMine(main.get());
        // The new-fan dot appears for 10001 after launch. Opening the user's own home page from
        // the login row and coming back must hide it.
        View dot = mine.getView().findViewById(R.id.fans_tip);
        AppRunner.waitFor("the new-fan dot", () -> dot.getVisibility() == View.VISIBLE);

        Screens.tap(mine.getView().findViewById(R.id.login_layout));
        Screens.opened(main.get(), UserHomePageActivity.class);
        Screens.backTo(main);
        AppRunner.waitFor("the dot to go", () -> dot.getVisibility() == View.GONE);
    }
}
