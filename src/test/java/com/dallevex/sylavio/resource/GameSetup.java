package com.dallevex.sylavio.resource;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.os.Looper;

import com.dallevex.sylavio.AppRunner;
import com.dallevex.sylavio.activity.StarActivity;
import com.dallevex.sylavio.activity.headlines.HeadlineHandler;
import com.dallevex.sylavio.activity.resource.ResourceManager;
import com.dallevex.sylavio.download.ResourceDownloader;
import com.google.gson.Gson;
import com.sylavio.app.util.GameUtils;

import cn.woblog.android.downloader.DownloadService;
import com.sylavio.model.entity.ResourceDetailEntity;
import com.sylavio.util.network.HttpClientHolder;
import com.sylavio.persistence.DatabaseHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.Request;
import okhttp3.Response;

import androidx.test.platform.app.InstrumentationRegistry;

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
     * A map of the backend installed into the game as a finished download leaves it: its zip
     * fetched into the data folder and handed to the app's installer; returns the map's folder.
     */
    static File installMap(AppRunner app, File data, long resourceId) throws Exception {
        ResourceDetailEntity map = new Gson().fromJson(app.backend.find("resources", "id", resourceId), ResourceDetailEntity.class);
        String name = map.getAddress().substring(map.getAddress().lastIndexOf('/') + 1);
        try (Response zip = HttpClientHolder.client.newCall(new Request.Builder().url(map.getAddress()).build()).execute();
             FileOutputStream out = new FileOutputStream(new File(data, name))) {
            out.write(zip.body().bytes());
        }
        AtomicReference<File> folder = new AtomicReference<>();
        ResourceManager.getInstance(RuntimeEnvironment.getApplication()).handleDownloadSuccess(name, map, installed -> {
            for (File f : data.listFiles()) {
                if (new File(f, resourceId + ".yydat").exists()) {
                    folder.set(f);
                }
            }
        });
        AppRunner.waitFor("map " + resourceId + " to be installed", () -> folder.get() != null);
        return folder.get();
    }

    /**
     * Forgets the process-wide state of the splash screen, the game lookup, the resource and download managers (and the downloader's records), the
     * read list and the database helper, which would otherwise outlive the test that made them.
     */
    static void reset() throws Exception {
        StarActivity.canShowSplash = true;
        GameUtils.gameDataDir = null;
        GameUtils.dataPath = null;
        GameUtils.gamePackage = null;
        GameUtils.gameVersion = null;
        ResourceManager.instance = null;
        ResourceDownloader.instance = null;
        HeadlineHandler.instance = new HeadlineHandler();
        setStatic(DatabaseHelper.class, "instance", null);
        setStatic(DownloadService.class, "downloadManager", null);
        // Picasso's class needs the main looper to load; without one no app ran in this process
        // yet, so there is no singleton to forget.
        if (Looper.getMainLooper() != null) {
            setStatic(Class.forName("com.squareup.picasso.Picasso"), "singleton", null);
        }
    }

    /**
     * The screens are used by touch, as on a phone (Robolectric starts out of touch mode, where a
     * list keeps a keyboard selection and scrolls to it).
     */
    static void touchMode() {
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
