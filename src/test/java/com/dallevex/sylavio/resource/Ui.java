/*
 * Helpers that let the tests act on screens by what a user sees: read an activity's shown texts,
 * find a shown text view, tap it as a finger would, let time pass, and catch the intents the app
 * sends to open screens. A tap goes to the nearest ancestor that handles list item clicks or plain
 * clicks, and each successful tap settles for 100 ms so the app's response runs before the next
 * check. open chains waitForStart with AppRunner.start, so a test gets the opened screen built
 * from the app's own intent.
 */
package com.dallevex.sylavio.resource;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.dallevex.sylavio.AppRunner;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;

/**
 * Finding and tapping what a user sees, and the screens the app opens in answer.
 */
class Ui {
    static List<String> texts(Activity activity) {
        // Reads the texts AppRunner.visibleTexts gathers from the window's root view.
        return AppRunner.visibleTexts(activity.getWindow().getDecorView());
    }

    static boolean shows(Activity activity, String text) {
        return texts(activity).contains(text);
    }

    static void waitForText(Activity activity, String text) {
        // The wait's description quotes the text and names the screen, for a readable failure.
        AppRunner.waitFor("\"" + text + "\" on " + activity.getClass().getSimpleName(), () -> shows(activity, text));
    }

    /**
     * The shown text view with exactly this text, or null.
     */
    static TextView findText(View root, String text) {
        // A view that is not shown hides its subtree, so the whole branch is skipped.
        if (!root.isShown()) {
            return null;
        }
        // Matching is exact on the full text, so a label merely containing it does not match; the
        // first match in depth-first child order wins.
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView found = findText(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Taps the text as a finger would: the nearest view around it that reacts to a tap.
     */
    static void tapText(Activity activity, String text) {
        TextView view = findText(activity.getWindow().getDecorView(), text);
        if (view == null) {
            // The failure lists the texts that were on screen instead.
            throw new AssertionError("no \"" + text + "\" on screen: " + texts(activity));
        }
        tap(view);
    }

    static void tap(View view) {
        // Climbs from the view towards the root, stopping once a parent is no longer a View.
        for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            // A list row is clicked through its list's item click listener, at the position the
            // list reports for it; a list without such a listener falls through to the row's own
            // check.
            if (v.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) v.getParent();
                int position = list.getPositionForView(v);
                if (list.getOnItemClickListener() != null) {
                    list.performItemClick(v, position, list.getItemIdAtPosition(position));
                    settle(100);
                    return;
                }
            }
            // Otherwise the first view with a click listener, or any CompoundButton, takes the
            // tap.
            if (v.hasOnClickListeners() || v instanceof CompoundButton) {
                v.performClick();
                settle(100);
                return;
            }
        }
        // Reaching the top with nothing to take the tap fails the test.
        throw new AssertionError("nothing reacts to a tap on " + view);
    }

    static void settle(long millis) {
        // Waits through AppRunner.waitFor until the wall clock passes the end time, rather than
        // with a plain sleep.
        long end = System.currentTimeMillis() + millis;
        AppRunner.waitFor("time to pass", () -> System.currentTimeMillis() > end);
    }

    /**
     * Waits for the app to open the given screen and returns the intent it sent.
     */
    static Intent waitForStart(Class<? extends Activity> screen) {
        // Each check drains every intent started so far; seen keeps them all and found keeps the
        // last one aimed at the wanted class, so intents for other screens are consumed, not left
        // for later reads.
        List<Intent> seen = new ArrayList<>();
        // A one-element array lets the lambda hand its result out.
        Intent[] found = new Intent[1];
        AppRunner.waitFor(screen.getSimpleName() + " to be opened", () -> {
            Intent next;
            while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                seen.add(next);
                // Intents without an explicit component never match.
                if (next.getComponent() != null && next.getComponent().getClassName().equals(screen.getName())) {
                    found[0] = next;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    /**
     * Opens the screen the app asked for with the intent it sent.
     */
    static <T extends Activity> T open(Class<T> screen) {
        return AppRunner.start(screen, waitForStart(screen));
    }
}
