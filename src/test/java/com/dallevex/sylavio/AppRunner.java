package com.dallevex.sylavio;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.dallevex.sylavio.activity.MainActivity;
import com.dallevex.sylavio.activity.StarActivity;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.BackendServer;

/**
 * Runs the app under Robolectric against the stand-in backend: starts it from its launcher the way
 * the device would, and waits on the main looper while background work and the server answer.
 */
public class AppRunner {
    public final BackendServer backend;

    public AppRunner() throws Exception {
        backend = BackendServer.start();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
    }

    public void stop() {
        backend.stop();
    }

    /**
     * Lets the main looper run (moving its clock on) until the condition holds.
     */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * The launcher screen, then the main screen it opens, once its tabs are set up.
     */
    public MainActivity launch() {
        final Activity star = Robolectric.buildActivity(StarActivity.class).setup().get();
        final Intent[] next = new Intent[1];
        waitFor("the splash to open the main screen", () -> (next[0] = shadowOf(star).getNextStartedActivity()) != null);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, next[0]).setup();
        return main.get();
    }

    public static <T extends Activity> T start(Class<T> screen, Intent intent) {
        return Robolectric.buildActivity(screen, intent).setup().get();
    }
}
