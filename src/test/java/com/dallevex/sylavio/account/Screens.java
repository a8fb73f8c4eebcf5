package com.dallevex.sylavio.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.dallevex.sylavio.AppRunner;
import com.dallevex.sylavio.MyApplication;
import com.dallevex.sylavio.R;
import com.dallevex.sylavio.activity.MainActivity;
import com.dallevex.sylavio.activity.StarActivity;
import com.dallevex.sylavio.activity.login.LoginActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * What the account tests do on the screens: start the app keeping its main screen's controller
 * (to bring it back to the front), follow the intents the screens send, tap views.
 */
class Screens {
    private static final java.util.List<ActivityController<MainActivity>> mains = new java.util.ArrayList<>();

    /**
     * The main screen from the launcher, as AppRunner.launch, with its controller.
     */
    static ActivityController<MainActivity> launchMain() {
        Activity star = Robolectric.buildActivity(StarActivity.class).setup().get();
        Intent[] next = new Intent[1];
        AppRunner.waitFor("the splash to open the main screen", () -> (next[0] = shadowOf(star).getNextStartedActivity()) != null);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, next[0]).setup();
        mains.add(main);
        ViewPager pager = (ViewPager) main.get().findViewById(R.id.detail_viewpager);
        AppRunner.waitFor("the tabs", () -> pager.getAdapter() != null);
        return main;
    }

    /**
     * Taps the "mine" tab and returns its page once its views are there.
     */
    static Fragment openMine(MainActivity main) {
        tap(main.findViewById(R.id.mine_layout));
        ViewPager pager = (ViewPager) main.findViewById(R.id.detail_viewpager);
        AppRunner.waitFor("the mine page", () -> mine(main) != null && mine(main).getView() != null
                && mine(main).getView().findViewById(R.id.login_layout) != null);
        assertEquals(2, pager.getCurrentItem());
        return mine(main);
    }

    private static Fragment mine(MainActivity main) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof com.dallevex.sylavio.activity.mine.MineFragment) {
                return f;
            }
        }
        return null;
    }

    /**
     * The login screen as a login gate opens it (CommonUtils.gotoLogin), with the given app on the
     * phone.
     */
    static LoginActivity loginScreenWith(String appPackage, String appActivity) {
        shadowOf(MyApplication.getInstance().getPackageManager()).addActivityIfNotPresent(new ComponentName(appPackage, appActivity));
        return AppRunner.start(LoginActivity.class, new Intent(MyApplication.getInstance(), LoginActivity.class).putExtra("needBack", true));
    }

    /**
     * Brings a screen back to the front, as when the screen over it closes.
     */
    static void backTo(ActivityController<? extends Activity> controller) {
        controller.pause().resume();
        AppRunner.waitFor("the screen to settle", () -> true);
    }

    static void tap(View view) {
        assertNotNull(view);
        view.performClick();
        AppRunner.waitFor("the tap", () -> true);
    }

    /**
     * The screen the given one started last, started from its intent.
     */
    static <T extends Activity> T opened(Activity from, Class<T> screen) {
        Intent[] next = new Intent[1];
        AppRunner.waitFor(screen.getSimpleName() + " to be opened", () -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
        assertEquals(screen.getName(), next[0].getComponent().getClassName());
        return AppRunner.start(screen, next[0]);
    }

    static <T extends Activity> ActivityController<T> openedController(Activity from, Class<T> screen) {
        Intent[] next = new Intent[1];
        AppRunner.waitFor(screen.getSimpleName() + " to be opened", () -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
        assertEquals(screen.getName(), next[0].getComponent().getClassName());
        return Robolectric.buildActivity(screen, next[0]).setup();
    }

    /**
     * Ends a test as the app's end would: the main screens close (the launcher shows its splash
     * again only then).
     */
    static void close() {
        for (ActivityController<MainActivity> main : mains) {
            try {
                main.pause().stop().destroy();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
        mains.clear();
    }

    /**
     * Whether the backend holds the relation (1 follow, 5 blacklist) from one user to another.
     */
    static boolean related(standin.BackendServer backend, long from, long to, int rela) {
        for (com.google.gson.JsonElement e : backend.table("userRelas")) {
            com.google.gson.JsonObject r = e.getAsJsonObject();
            if (r.get("userId").getAsLong() == from && r.get("targetId").getAsLong() == to && r.get("rela").getAsInt() == rela) {
                return true;
            }
        }
        return false;
    }

    /**
     * Whether the view shows the text (names may carry trailing room for badges).
     */
    static boolean shows(View view, String text) {
        for (String shown : AppRunner.visibleTexts(view)) {
            if (shown.trim().equals(text)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The shown text view that reads the text.
     */
    static View withText(View root, String text) {
        if (root.isShown() && root instanceof android.widget.TextView
                && ((android.widget.TextView) root).getText().toString().trim().equals(text)) {
            return root;
        }
        if (root instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = withText(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    static void waitForToast(String text) {
        AppRunner.waitFor("the message \"" + text + "\"", () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }
}
