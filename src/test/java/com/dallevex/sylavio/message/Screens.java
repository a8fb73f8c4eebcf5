package com.dallevex.sylavio.message;

import android.app.Activity;

import com.dallevex.sylavio.AppRunner;
import com.dallevex.sylavio.activity.StarActivity;
import com.dallevex.sylavio.activity.message.MessageBroadCastReceiver;
import com.squareup.picasso.Picasso;
import com.sylavio.core.channel.AppPrefs;
import com.umeng.message.PushAgent;

import org.robolectric.util.ReflectionHelpers;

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

    static boolean shows(Activity activity, String text) {
        for (String t : texts(activity)) {
            if (t.contains(text)) {
                return true;
            }
        }
        return false;
    }

    static void waitShown(AppRunner app, Activity activity, String text) {
        try {
            AppRunner.waitFor("\"" + text + "\" on " + activity.getClass().getSimpleName(), () -> shows(activity, text));
        } catch (AssertionError e) {
            throw new AssertionError(e.getMessage() + "\nshown: " + texts(activity) + "\nrequests: " + app.backend.requests(), e);
        }
    }

    /**
     * Robolectric keeps static state between the tests of a class: the next test's app must find
     * it as a new process would (MyApplication sets Picasso's process-wide instance on each start;
     * the database helper, the toasts, the chat's send pause and the push receiver keep what
     * belonged to the app they first met).
     */
    static void forgetProcess() {
        ReflectionHelpers.setStaticField(Picasso.class, "singleton", null);
        ReflectionHelpers.setStaticField(PushAgent.class, "instance", null);
        StarActivity.canShowSplash = true;
        AppPrefs.initialized = false;
        com.sylavio.persistence.DatabaseHelper db = ReflectionHelpers.getStaticField(com.sylavio.persistence.DatabaseHelper.class, "instance");
        if (db != null) {
            db.close();
            ReflectionHelpers.setStaticField(com.sylavio.persistence.DatabaseHelper.class, "instance", null);
        }
        ReflectionHelpers.setStaticField(com.sylavio.util.ToastUtil.class, "toast", null);
        ReflectionHelpers.setStaticField(com.sylavio.util.ToastUtil.class, "shortToast", null);
        ReflectionHelpers.setStaticField(com.dallevex.sylavio.activity.message.PrivateChatMainActivity.class, "canSend", true);
        MessageBroadCastReceiver.notificationManager = null;
        MessageBroadCastReceiver.isForeground = false;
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
}
