package com.dallevex.sylavio.resource;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Environment;

import com.dallevex.sylavio.AppRunner;
import com.dallevex.sylavio.activity.resource.ResourceManager;
import com.google.gson.Gson;

import com.sylavio.model.entity.ResourceDetailEntity;
import com.sylavio.util.network.HttpClientHolder;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.Request;
import okhttp3.Response;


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
}
