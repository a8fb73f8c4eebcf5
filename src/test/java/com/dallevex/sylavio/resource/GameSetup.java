package com.dallevex.sylavio.resource;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Environment;

import com.dallevex.sylavio.activity.headlines.HeadlineHandler;
import com.dallevex.sylavio.activity.resource.ResourceManager;
import com.dallevex.sylavio.download.ResourceDownloader;
import com.sylavio.app.util.GameUtils;
import com.sylavio.persistence.DatabaseHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The state the resource screens look for on the device: the game installed with its data folder
 * and local accounts, and the app's process-wide objects of this area started afresh for each test.
 */
class GameSetup {
    static final String GAME_PACKAGE = "com.example.miniworld";

    /**
     * Installs the game (version name "0.2.5", i.e. version code (2 << 8) + 5 = 517 for the map
     * version check) and creates its data folder listing the given game accounts, the last one
     * signed in; returns the data folder.
     */
    static File installGame(String... accounts) throws Exception {
        PackageInfo info = new PackageInfo();
        info.packageName = GAME_PACKAGE;
        info.versionName = "0.2.5";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = GAME_PACKAGE;
        info.applicationInfo.nonLocalizedLabel = "迷你世界";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File data = new File(Environment.getExternalStorageDirectory(), "miniplay/" + GAME_PACKAGE + "/data");
        data.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(data, "accounts.txt"))) {
            for (String account : accounts) {
                out.write((account + "\n").getBytes("UTF-8"));
            }
        }
        return data;
    }

    /**
     * Forgets the process-wide state of the game lookup, the resource and download managers, the
     * read list and the database helper, which would otherwise outlive the test that made them.
     */
    static void reset() throws Exception {
        GameUtils.gameDataDir = null;
        GameUtils.dataPath = null;
        GameUtils.gamePackage = null;
        GameUtils.gameVersion = null;
        ResourceManager.instance = null;
        ResourceDownloader.instance = null;
        HeadlineHandler.instance = new HeadlineHandler();
        setStatic(DatabaseHelper.class, "instance", null);
        setStatic(Class.forName("com.squareup.picasso.Picasso"), "singleton", null);
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
