package com.dallevex.sylavio.account;

import com.dallevex.sylavio.MyApplication;

/**
 * The app as a fresh process starts it: Robolectric runs every test in one process, where the
 * singletons that hold the previous test's application (Picasso, which allows one per process,
 * the picture-store uploaders, the game folder found, the launcher's "splash shown" flag) would
 * outlive it; they are set back to a new process's values before this test's application starts.
 */
public class AccountTestApp extends MyApplication {
    public AccountTestApp() {
        forget(com.squareup.picasso.Picasso.class, "singleton");
        forget(com.dallevex.sylavio.oss.OssUploader.class, "instance");
        forget(com.dallevex.sylavio.oss.OssManager.class, "instance");
        com.sylavio.app.util.GameUtils.dataPath = null;
        com.sylavio.app.util.GameUtils.gameDataDir = null;
        com.dallevex.sylavio.activity.StarActivity.canShowSplash = true;
    }

    private static void forget(Class<?> holder, String field) {
        try {
            java.lang.reflect.Field f = holder.getDeclaredField(field);
            f.setAccessible(true);
            f.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
