package com.dallevex.sylavio.message;

import android.app.Activity;

import com.dallevex.sylavio.AppRunner;


import java.util.List;

/**
 * Waits on what a screen shows, and on a timeout tells what it showed and what was requested.
 */
final class Screens {
    private Screens() {
    }

    static List<String> texts(Activity activity) {
        return AppRunner.visibleTexts(activity.getWindow().getDecorView());
    }

    /**
     * Whether a text (not an input field) on the screen contains the text.
     */
    static boolean shows(Activity activity, String text) {
        return find(activity.getWindow().getDecorView(), text) != null;
    }

    static void waitShown(AppRunner app, Activity activity, String text) {
        try {
            AppRunner.waitFor("\"" + text + "\" on " + activity.getClass().getSimpleName(), () -> shows(activity, text));
        } catch (AssertionError e) {
            throw new AssertionError(e.getMessage() + "\nshown: " + texts(activity) + "\nrequests: " + app.backend.requests(), e);
        }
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
     * Sets one of a user's message settings on the backend, as the settings screens would.
     */
    static void setting(standin.BackendServer backend, long userId, String key, int value) {
        com.google.gson.JsonObject row = backend.find("userSettings", "userId", userId);
        if (row == null) {
            row = standin.Json.obj("userId", userId, "msgNotifyToast", 1, "msgSysToast", 1, "msgPrivateToast", 1,
                    "msgBizToast", 1, "msgUnknown", 1, "msgBoard", 1);
            backend.table("userSettings").add(row);
        }
        row.addProperty(key, value);
    }

    /**
     * The view with the given id in the same list row as the text (the nearest ancestor of the
     * text that holds such a view).
     */
    static android.view.View inRowOf(Activity activity, String text, int id) {
        android.widget.TextView label = find(activity.getWindow().getDecorView(), text);
        if (label == null) {
            throw new AssertionError("\"" + text + "\" is not shown: " + texts(activity));
        }
        for (android.view.ViewParent p = label.getParent(); p instanceof android.view.View; p = p.getParent()) {
            android.view.View found = ((android.view.View) p).findViewById(id);
            if (found != null) {
                return found;
            }
        }
        throw new AssertionError("no view " + id + " near \"" + text + "\"");
    }

    private static android.widget.TextView find(android.view.View view, String text) {
        if (!view.isShown()) {
            return null;
        }
        if (view instanceof android.widget.TextView && !(view instanceof android.widget.EditText)
                && ((android.widget.TextView) view).getText().toString().contains(text)) {
            return (android.widget.TextView) view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                android.widget.TextView t = find(group.getChildAt(i), text);
                if (t != null) {
                    return t;
                }
            }
        }
        return null;
    }

    /**
     * Scrolls the list row by row until the text shows; whether it does.
     */
    static boolean scrollTo(android.widget.ListView list, Activity activity, String text) {
        for (int i = 0; i < list.getCount(); i++) {
            if (shows(activity, text)) {
                return true;
            }
            list.setSelection(i);
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        }
        return shows(activity, text);
    }

    /**
     * The list row (the direct child of the list) that shows the text.
     */
    static android.view.View rowOf(Activity activity, String text) {
        android.view.View view = find(activity.getWindow().getDecorView(), text);
        if (view == null) {
            throw new AssertionError("\"" + text + "\" is not shown: " + texts(activity));
        }
        while (!(view.getParent() instanceof android.widget.AdapterView)) {
            view = (android.view.View) view.getParent();
        }
        return view;
    }

    /**
     * Whether the backend holds the message as read by the user.
     */
    static boolean read(standin.BackendServer backend, long userId, long msgId) {
        for (com.google.gson.JsonElement e : backend.table("msgStates")) {
            com.google.gson.JsonObject s = e.getAsJsonObject();
            if (s.get("userId").getAsLong() == userId && s.get("msgId").getAsLong() == msgId) {
                return s.get("read").getAsBoolean();
            }
        }
        return false;
    }
}
