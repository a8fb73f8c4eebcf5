package com.dallevex.sylavio;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dallevex.sylavio.activity.MainActivity;
import com.dallevex.sylavio.activity.StarActivity;
import com.google.gson.Gson;
import com.sylavio.base.AppExecutors;
import com.sylavio.model.entity.loginentity.UserInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import androidx.test.platform.app.InstrumentationRegistry;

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
        // used by touch, as a phone is (out of touch mode a list keeps a keyboard selection)
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
    }

    /**
     * Lets the work the test started finish while its screens still exist (so that none of it
     * reaches the next test), then stops the backend.
     */
    public void stop() {
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end && !(idle(AppExecutors.getInstance().getExecutor())
                && idle(AsyncTask.THREAD_POOL_EXECUTOR))) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        backend.stop();
    }

    private static boolean idle(Executor executor) {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) executor;
        return pool.getActiveCount() == 0 && pool.getQueue().isEmpty();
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

    /**
     * Signs the seed user in as a finished login leaves the app: the session cookie the backend
     * issued, the user's record, the login flag.
     */
    public void signIn(long userId) {
        MyApplication app = MyApplication.getInstance();
        app.getSharedPreferences("user_cookie", 0).edit()
                .putString(BackendServer.SESSION_COOKIE, backend.newSession(userId)).commit();
        app.setUserInfo(new Gson().fromJson(backend.find("users", "userId", userId), UserInfo.class));
        app.setLogin(true);
    }

    /**
     * The texts a user sees on the screen, top to bottom.
     */
    public static List<String> visibleTexts(View root) {
        List<String> texts = new ArrayList<>();
        collectTexts(root, texts);
        return texts;
    }

    private static void collectTexts(View view, List<String> texts) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), texts);
            }
        }
    }

    /**
     * Draws the screen into target/screenshots/name (under native graphics it shows real pixels).
     */
    public static File screenshot(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screenshots");
        dir.mkdirs();
        File out = new File(dir, name);
        try (FileOutputStream os = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        return out;
    }

    public static <T extends Activity> T start(Class<T> screen, Intent intent) {
        return Robolectric.buildActivity(screen, intent).setup().get();
    }
}
