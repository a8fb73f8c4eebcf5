package com.dallevex.sylavio.community;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.dallevex.sylavio.AppRunner;
import com.dallevex.sylavio.R;
import com.dallevex.sylavio.activity.MainActivity;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sylavio.app.widget.pulltorefresh.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

import standin.BackendServer;

/**
 * What the community tests do the way a user does it: open the Community tab, wait for texts,
 * scroll a list to its end, tap the view that shows a text, follow the screen a tap opened.
 */
class Community {
    /**
     * The main screen with its Community tab (the fourth page) shown.
     */
    static MainActivity openTab(AppRunner app) {
        MainActivity main = app.launch();
        main.findViewById(R.id.community_layout).performClick();
        return main;
    }

    static void waitForText(String what, Activity screen, String text) {
        waitForText(what, screen.getWindow().getDecorView(), text);
    }

    static boolean shows(Activity screen, String text) {
        return shows(screen.getWindow().getDecorView(), text);
    }

    static void waitForText(String what, View part, String text) {
        try {
            AppRunner.waitFor(what, () -> shows(part, text));
        } catch (AssertionError e) {
            throw new AssertionError(e.getMessage() + "; the screen shows " + AppRunner.visibleTexts(part));
        }
    }

    static boolean shows(View part, String text) {
        for (String t : AppRunner.visibleTexts(part)) {
            if (t.contains(text)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The shown view whose text contains the given text.
     */
    static TextView textView(Activity screen, String text) {
        return textView(screen.getWindow().getDecorView(), text);
    }

    static TextView textView(View part, String text) {
        List<TextView> found = new ArrayList<>();
        collect(part, text, found);
        if (found.isEmpty()) {
            throw new AssertionError("nothing on the screen shows \"" + text + "\"");
        }
        return found.get(0);
    }

    private static void collect(View view, String text, List<TextView> found) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) {
            found.add((TextView) view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), text, found);
            }
        }
    }

    /**
     * The row of a list that shows the text.
     */
    static View rowOf(AbsListView list, String text) {
        View v = textView(list, text);
        while (v.getParent() != list) {
            v = (View) v.getParent();
        }
        return v;
    }

    /**
     * Taps the text as a user does: the view that shows it, or the nearest view around it that
     * answers taps.
     */
    static void tapText(View root, String text) {
        View v = textView(root, text);
        while (!v.isClickable() && !v.hasOnClickListeners() && v.getParent() instanceof View) {
            v = (View) v.getParent();
        }
        v.performClick();
    }

    static void tapText(Activity screen, String text) {
        tapText(screen.getWindow().getDecorView(), text);
    }

    /**
     * Taps the row of a list that shows the text, as a user does (an item click of the list).
     */
    static void tapRow(Activity screen, String text) {
        tapRow(screen.getWindow().getDecorView(), null, text);
    }

    /**
     * Taps the row showing the text, in the given list (scrolled to it) or in the first list
     * found around the text.
     */
    static void tapRow(View root, AbsListView in, String text) {
        if (in != null) {
            scrollTo(in, text);
        }
        View v = textView(in != null ? in : root, text);
        while (!(v.getParent() instanceof AbsListView)) {
            v = (View) v.getParent();
        }
        AbsListView list = (AbsListView) v.getParent();
        int position = list.getPositionForView(v);
        list.performItemClick(v, position, list.getItemIdAtPosition(position));
    }

    /**
     * Scrolls a pull-to-refresh list to its last row and lets it settle there, which asks for
     * the next page.
     */
    static void scrollToEnd(PullToRefreshListView view) {
        scrollToEnd(view.getrefreshableView());
    }

    static void scrollToEnd(AbsListView list) {
        ListAdapter adapter = list.getAdapter();
        list.setSelection(adapter.getCount() - 1);
        AppRunner.waitFor("the list to lay out", () -> list.getLastVisiblePosition() >= adapter.getCount() - 2);
        ((AbsListView.OnScrollListener) list).onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
    }

    /**
     * Taps the shown view with the text in any window of the app (popups and sheets that a
     * screen adds to the window manager included).
     */
    static void tapInAnyWindow(String text) {
        for (View root : windowRoots()) {
            List<TextView> found = new ArrayList<>();
            collect(root, text, found);
            if (!found.isEmpty()) {
                found.get(0).performClick();
                return;
            }
        }
        throw new AssertionError("no window shows \"" + text + "\"");
    }

    static List<View> windowRoots() {
        List<View> roots = new ArrayList<>();
        try {
            Class<?> global = Class.forName("android.view.WindowManagerGlobal");
            Object instance = global.getMethod("getInstance").invoke(null);
            String[] names = (String[]) global.getMethod("getViewRootNames").invoke(instance);
            for (String name : names) {
                roots.add((View) global.getMethod("getRootView", String.class).invoke(instance, name));
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        return roots;
    }

    /**
     * A picture file as a gallery holds one, for the album picker to hand back.
     */
    static String pictureFile(String name) throws java.io.IOException {
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(64, 48, android.graphics.Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(android.graphics.Color.rgb(120, 80, 40));
        java.io.File file = new java.io.File(org.robolectric.RuntimeEnvironment.getApplication().getFilesDir(), name);
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(file)) {
            bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getAbsolutePath();
    }

    /**
     * Answers the album picker a screen opened with the pictures chosen there.
     */
    static void pickPictures(Activity screen, String... paths) {
        AppRunner.waitFor("the album picker", () -> shadowOf(screen).peekNextStartedActivity() != null);
        shadowOf(screen).getNextStartedActivity();
        Intent picker = shadowOf(screen).getNextStartedActivityForResult().intent;
        android.os.Bundle bundle = new android.os.Bundle();
        bundle.putStringArrayList("filelist", new ArrayList<>(java.util.Arrays.asList(paths)));
        shadowOf(screen).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("filelist", bundle));
    }

    /**
     * Hands the result a finished screen set back to the screen that started it for a result.
     */
    static void returnResult(Activity opener, Activity finished) {
        try {
            AppRunner.waitFor(finished.getClass().getSimpleName() + " to finish", finished::isFinishing);
        } catch (AssertionError e) {
            throw new AssertionError(e.getMessage() + "; the screen shows " + AppRunner.visibleTexts(finished.getWindow().getDecorView())
                    + ", last toast " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        }
        Intent started = shadowOf(opener).getNextStartedActivityForResult().intent;
        shadowOf(opener).receiveResult(started, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
    }

    static Intent intent(Class<? extends Activity> screen) {
        return new Intent(org.robolectric.RuntimeEnvironment.getApplication(), screen);
    }

    /**
     * Taps the emoticon at a cell of a page of the emoticon panel the screen shows.
     */
    static void tapEmoticon(Activity screen, int page, int cell) {
        AppRunner.waitFor("the emoticon panel", () -> {
            View found = descendant(screen.getWindow().getDecorView(), com.dallevex.sylavio.activity.emoticon.EmoticonLayout.class);
            return found != null && found.isShown();
        });
        com.dallevex.sylavio.activity.emoticon.EmoticonLayout panel = descendant(screen.getWindow().getDecorView(),
                com.dallevex.sylavio.activity.emoticon.EmoticonLayout.class);
        android.support.v4.view.ViewPager pages = (android.support.v4.view.ViewPager) panel.findViewById(R.id.pager);
        pages.setCurrentItem(page, false);
        AppRunner.waitFor("the emoticon page", () -> currentPage(pages) != null);
        android.widget.GridView grid = descendant(currentPage(pages), android.widget.GridView.class);
        grid.performItemClick(grid.getChildAt(cell), cell, grid.getItemIdAtPosition(cell));
    }

    private static View currentPage(android.support.v4.view.ViewPager pages) {
        for (int i = 0; i < pages.getChildCount(); i++) {
            View page = pages.getChildAt(i);
            if (page.getLeft() == pages.getScrollX() && page.getWidth() > 0) {
                return page;
            }
        }
        return null;
    }

    static <T extends View> T descendant(View root, Class<T> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = descendant(((ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Scrolls a list row by row until it shows the text.
     */
    static void scrollTo(AbsListView list, String text) {
        AppRunner.waitFor("the list to show \"" + text + "\"", () -> {
            for (int i = 0; i < list.getCount() && !shows(list, text); i++) {
                list.setSelection(i);
                org.robolectric.shadows.ShadowLooper.idleMainLooper();
            }
            return shows(list, text);
        });
    }

    /**
     * The fragment of the given class among the screen's fragments and theirs.
     */
    static <T extends android.support.v4.app.Fragment> T fragment(android.support.v4.app.FragmentActivity screen, Class<T> type) {
        AppRunner.waitFor(type.getSimpleName() + " to be shown", () -> {
            T found = find(screen.getSupportFragmentManager(), type);
            return found != null && found.getView() != null;
        });
        return find(screen.getSupportFragmentManager(), type);
    }

    private static <T extends android.support.v4.app.Fragment> T find(android.support.v4.app.FragmentManager fm, Class<T> type) {
        if (fm.getFragments() == null) {
            return null;
        }
        for (android.support.v4.app.Fragment f : fm.getFragments()) {
            if (f == null) {
                continue;
            }
            if (type.isInstance(f)) {
                return type.cast(f);
            }
            T inner = find(f.getChildFragmentManager(), type);
            if (inner != null) {
                return inner;
            }
        }
        return null;
    }

    /**
     * The screen the given one started last, started as Android would.
     */
    static <T extends Activity> T follow(Activity from, Class<T> screen) {
        Intent[] started = new Intent[1];
        try {
            AppRunner.waitFor(screen.getSimpleName() + " to be started", () -> (started[0] = shadowOf(from).getNextStartedActivity()) != null
                    || (started[0] = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        } catch (AssertionError e) {
            throw new AssertionError(e.getMessage() + "; the screen shows " + AppRunner.visibleTexts(from.getWindow().getDecorView())
                    + ", last toast " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        }
        Intent next = started[0];
        if (next == null || !screen.getName().equals(next.getComponent().getClassName())) {
            throw new AssertionError("expected " + screen.getSimpleName() + " to be started, got " + next);
        }
        return AppRunner.start(screen, next);
    }

    static long count(BackendServer backend, String path) {
        return backend.requests().stream().filter(r -> r.contains(path)).count();
    }

    static JsonObject post(BackendServer backend, long id) {
        return backend.find("posts", "id", id);
    }

    static JsonObject lastOf(BackendServer backend, String table) {
        JsonElement last = backend.table(table).get(backend.table(table).size() - 1);
        return last.getAsJsonObject();
    }
}
