package com.dallevex.sylavio.shell;

import android.os.Looper;

import com.dallevex.sylavio.activity.StarActivity;
import com.squareup.picasso.Picasso;
import com.sylavio.core.channel.AppPrefs;
import com.umeng.message.PushAgent;

import org.robolectric.util.ReflectionHelpers;

/**
 * Helpers of this package's tests.
 */
final class Shell {
    private Shell() {
    }

    /**
     * Robolectric keeps static state between the tests of a class: the app's next start must find
     * it as a new process would. MyApplication.onCreate sets Picasso's process-wide instance each
     * time the app is created; the main screen, left alive, leaves the splash switched off.
     */
    static void forgetProcess() {
        // Picasso's class sets itself up on the main looper, which a fresh sandbox does not have yet
        // (nor any Picasso then).
        if (Looper.getMainLooper() != null) {
            ReflectionHelpers.setStaticField(Picasso.class, "singleton", null);
        }
        ReflectionHelpers.setStaticField(PushAgent.class, "instance", null);
        StarActivity.canShowSplash = true;
        AppPrefs.initialized = false;
    }
}
