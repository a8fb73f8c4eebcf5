/*
 * Exercises the find-users screen opened with userType 19: its featured list, the star-user screen
 * and the nickname search. The star test adds ten extra users under category 19 to the backend's
 * tables before the screen loads. It then counts list items after the loads settle, to check the
 * first page is listed exactly once. The search tests type into the search field, tap search, and
 * check both the result list and which requests reached the backend.
 */
package com.dallevex.sylavio.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import com.dallevex.sylavio.AppRunner;
import com.dallevex.sylavio.MyApplication;
import com.dallevex.sylavio.R;
import com.dallevex.sylavio.activity.mine.StarUserActivity;
import com.dallevex.sylavio.activity.mine.UserMixtureSearchActivity;
import com.dallevex.sylavio.activity.mine.UserSearchActivity;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import standin.Json;

/**
 * "Find users" as the community's follow page opens it: featured users, the star users, and the
 * search by nickname or box id.
 */
@RunWith(RobolectricTestRunner.class)
public class UserSearchTest {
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
     * userType 19 matches the category given to the star rows below.
     */
    private UserMixtureSearchActivity findUsers() {
        app.signIn(10001);
        return AppRunner.start(UserMixtureSearchActivity.class,
                new Intent(MyApplication.getInstance(), UserMixtureSearchActivity.class).putExtra("userType", 19));
    }

    @Test
    public void userFoundByNicknameIsFollowed() {
        UserMixtureSearchActivity find = findUsers();
        ListView featured = (ListView) find.findViewById(R.id.list);
        // The featured list loads asynchronously, so both users must show before the search is
        // opened.
        AppRunner.waitFor("the featured users", () -> Screens.shows(featured, "CaveDiver") && Screens.shows(featured, "RedstoneRae"));

        Screens.tap(find.findViewById(R.id.goto_search));
        UserSearchActivity search = Screens.opened(find, UserSearchActivity.class);
        ((EditText) search.findViewById(R.id.search_txt)).setText("diver");
        Screens.tap(search.findViewById(R.id.search_action));
        ListView results = (ListView) search.findViewById(R.id.map_list);
        AppRunner.waitFor("the results", () -> Screens.shows(results, "CaveDiver"));
        assertFalse(Screens.shows(results, "RedstoneRae"));

        // Taps the row's action view rather than the row, so the follow is made from the results
        // without opening a home page. The wait then polls the backend until a kind-1 relation
        // from 10001 to 10003 exists.
        Screens.tap(UserHomeTest.rowOf(results, "CaveDiver").findViewById(R.id.action));
        AppRunner.waitFor("the follow", () -> Screens.related(app.backend, 10001, 10003, 1));
    }

    @Test
    public void starUsersAreListed() {
        for (int i = 0; i < 10; i++) {
            // Each star is a copy of user 10001's record with its own id (20000 to 20009) and
            // nickname (Star0 to Star9), so it carries every field a user row has. deepCopy leaves
            // the source record unchanged.
            JsonObject star = app.backend.find("users", "userId", 10001).deepCopy();
            star.addProperty("userId", 20000 + i);
            star.addProperty("nickName", "Star" + i);
            app.backend.table("users").add(star);
            // Each star row points at the new user id with category 19, the userType the screen is
            // opened with.
            app.backend.table("starUsers").add(Json.obj("userId", 20000 + i, "category", 19));
        }
        UserMixtureSearchActivity find = findUsers();
        ListView featured = (ListView) find.findViewById(R.id.list);
        AppRunner.waitFor("the featured users", () -> featured.getChildCount() > 0);
        // The first page holds 10 items; a count above 10 would show that the page was added more
        // than once.
        assertEquals("the first page, once", 10, listed(featured));
        // The first row of the featured list leads to the star-user screen.
        Screens.tap(featured.getChildAt(0));
        StarUserActivity stars = Screens.opened(find, StarUserActivity.class);
        AppRunner.waitFor("the star users", () -> Screens.shows(stars.getWindow().getDecorView(), "RedstoneRae")
                && Screens.shows(stars.getWindow().getDecorView(), "CaveDiver"));
        // Brickwright is the signed-in user, whose record the stars copy under other names, and it
        // is not listed.
        assertFalse(Screens.shows(stars.getWindow().getDecorView(), "Brickwright"));
        assertEquals("the first page, once", 10, listed((ListView) stars.findViewById(R.id.list)));
    }

    @Test
    public void starUsersStayListedWhenTheScreenIsRebuilt() {
        app.signIn(10001);
        // Built through a controller so the same screen can be recreated below, where the list
        // must refill in the new instance.
        ActivityController<StarUserActivity> stars = Robolectric.buildActivity(StarUserActivity.class,
                new Intent(MyApplication.getInstance(), StarUserActivity.class)).setup();
        AppRunner.waitFor("the star users", () -> Screens.shows(stars.get().findViewById(R.id.list), "CaveDiver"));

        stars.recreate();
        AppRunner.waitFor("the star users again", () -> Screens.shows(stars.get().findViewById(R.id.list), "CaveDiver"));
    }

    /**
     * The users a shown list holds once the loads its screen started with have all answered.
     */
    private static int listed(ListView list) {
        // Waits a fixed 500 ms so the loads started with the screen can answer. The list's adapter
        // is a HeaderViewListAdapter, whose own count would include header and footer views, so
        // the wrapped adapter is counted instead.
        long end = System.currentTimeMillis() + 500;
        AppRunner.waitFor("the replies", () -> System.currentTimeMillis() > end);
        return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount();
    }

    @Test
    public void blankSearchIsNotSent() {
        app.signIn(10001);
        // Started with an empty intent, since the search here needs no extras.
        UserSearchActivity search = AppRunner.start(UserSearchActivity.class, new Intent());
        ((EditText) search.findViewById(R.id.search_txt)).setText("   ");
        Screens.tap(search.findViewById(R.id.search_action));
        Screens.waitForToast(search.getString(R.string.label_search_null));
        assertTrue(app.backend.requests().stream().noneMatch(r -> r.contains("/searchUser/")));
    }
}
