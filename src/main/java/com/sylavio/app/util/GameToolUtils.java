/*
 * Static helpers for stat reporting, count formatting, sharing to QQ and locating and launching
 * the game app. reportResourceStat and reportResourceStart send stat requests on the AppExecutors
 * executor and return at once. findGameDir, getDataDir, findGamePackage and getGameVersion cache
 * results in public static fields that every caller shares. A value stays cached once it is
 * non-null, while a null result is tried again on the next call. launchGame depends on
 * gamePackageName being filled earlier by findGameDir or findGamePackage.
 */
package com.sylavio.app.util;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.dallevex.sylavio.MyApplication;
import com.dallevex.sylavio.R;
import com.sylavio.base.AppExecutors;
import com.sylavio.netapi.http.HttpEngine;
import com.sylavio.util.LogUtil;
import com.sylavio.util.StringUtil;
import com.sylavio.util.ToastUtil;
import com.sylavio.util.network.HttpClientHolder;

import java.io.File;
import java.lang.reflect.Type;
import java.util.List;
import java.util.Map;

public class GameToolUtils {

    /**
     * Caches shared by all callers. findGameDir sets currentPath and gamePackageName, getDataDir
     * sets dataPath, findGamePackage sets gamePackageName, and getGameVersion sets gameVersion.
     */
    public static String currentPath = null;
    public static String dataPath = null;
    public static String gamePackageName = null;
    public static String gameVersion = null;
    public static String TAG = "ToolUtils";
    protected static Context appContext = null;

    public static boolean enabled = true;

    public static void setAppContext(Context context) {
        appContext = context;
    }

    /**
     * Runs on the AppExecutors executor and returns at once. Errors are only printed. Only statType 2
     * with objectType 2 first calls userStatRecord, and only then sends the stat, with uid added.
     */
    public static void reportResourceStat(final Context context, final int statType, final long objectId,
                                          final int objectType, final int pageType, final Handler handler) {

        AppExecutors.getInstance().getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    String url = "";
                    String response = "";
                    if (statType == 2 && objectType == 2) {
                        Gson gson = new Gson();
                        // The record call goes to a userStatRecord path built from the same stat
                        // type, object type and id.
                        String recordUrl = HttpEngine.buildUrl("/userStatRecord/" + statType + "/" + objectType + "/" + objectId + ".html");
                        response = HttpClientHolder.get(context, recordUrl);
                        Type typeOfT = new TypeToken<Map<String, String>>() {
                        }.getType();
                        // Gson parses the reply as a string map. A missing "code" or "msg" key
                        // makes toString throw, which the outer catch prints.
                        Map<String, String> data = gson.fromJson(response, typeOfT);
                        if (data != null) {
                            String code = data.get("code").toString();
                            String msg = data.get("msg").toString();
                            if (!StringUtil.isEmpty(code)) {
                                if (handler != null) {
                                    // The code is parsed as an Integer before the message is sent.
                                    // A non-numeric code throws here, so nothing is sent and the
                                    // stat is skipped.
                                    Integer outCode = Integer.valueOf(code);
                                    Message mc = handler.obtainMessage();
                                    mc.obj = msg;
                                    mc.arg1 = outCode;
                                    // The handler receives what 10086, the server code in arg1 and
                                    // the server message in obj.
                                    mc.what = 10086;
                                    handler.sendMessage(mc);
                                }
                                // Only a "200" code triggers the stat request, which also carries
                                // the logged-in user's id.
                                if (code.equals("200")) {
                                    MyApplication application = (MyApplication) context.getApplicationContext();
                                    url = HttpEngine.buildStatUrl("?st=" + statType + "&ot=" + objectType + "&pt=" + pageType
                                            + "&oid=" + objectId + "&uid=" + application.getLoginUserId() + "&t=" + System.currentTimeMillis());
                                    response = HttpClientHolder.get(context, url);
                                }
                            }
                        }
                    } else {
                        // Every other type pair sends the stat directly. The t parameter makes
                        // each URL unique.
                        url = HttpEngine.buildStatUrl("?st=" + statType + "&ot=" + objectType + "&pt=" + pageType + "&oid=" + objectId
                                + "&t=" + System.currentTimeMillis());
                        response = HttpClientHolder.get(context, url);
                    }
                    // Logs the last reply. It stays empty when the record call gave a null map or
                    // a non-200 code.
                    LogUtil.d(TAG, "setMcResourceStart->" + response);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Works like the plain branch of reportResourceStat, but takes an int object id and has no
     * handler.
     */
    public static void reportResourceStart(final Context context, final int statType, final int objectId,
                                           final int objectType, final int pageType) {
        AppExecutors.getInstance().getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    String url = HttpEngine.buildStatUrl("?st=" + statType + "&ot=" + objectType + "&pt=" + pageType + "&oid=" + objectId
                            + "&t=" + System.currentTimeMillis());
                    String response = HttpClientHolder.get(context, url);
                    LogUtil.d(TAG, "setMcResourceStart->" + response);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 格式化下载次数等信息
     */
    public static String formatCount(Integer data) {
        // Takes the format string from the download_count resource and uses the two-argument
        // version below.
        return formatCount(data, MyApplication.getInstance().getResources().getString(R.string.download_count));
    }

    /**
     * 格式化下载次数等信息
     */
    public static String formatCount(Integer data, String format) {
        // The thresholds are strict and the value is scaled to one decimal: 10000 prints as is,
        // 12345 gives "1.2" plus the label_wan text, and 25000000 gives "2.5" plus the
        // label_million text. A null value returns "".
        if (data != null) {
            try {
                if (data > 10000000) {
                    return String.format(format, String.format("%.1f", (data / 10000000f))
                            + MyApplication.getInstance().getResources().getString(R.string.label_million));
                } else if (data > 10000) {
                    return String.format(format, String.format("%.1f", (data / 10000f))
                            + MyApplication.getInstance().getResources().getString(R.string.label_wan));
                } else if (data > 1000) {
                    return String.format(format, String.format("%.1f", (data / 1000f))
                            + MyApplication.getInstance().getResources().getString(R.string.label_thousand));
                } else {
                    return String.format(format, String.valueOf(data));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return "";
    }

    /**
     * 格式化下载次数等信息
     */
    public static String formatCount(Long data, String format) {
        // Uses the same thresholds and labels as the Integer version. The division is done in
        // float before one-decimal formatting.
        if (data != null) {
            try {
                if (data > 10000000) {
                    return String.format(format, String.format("%.1f", (data / 10000000f))
                            + MyApplication.getInstance().getResources().getString(R.string.label_million));
                } else if (data > 10000) {
                    return String.format(format, String.format("%.1f", (data / 10000f))
                            + MyApplication.getInstance().getResources().getString(R.string.label_wan));
                } else if (data > 1000) {
                    return String.format(format, String.format("%.1f", (data / 1000f))
                            + MyApplication.getInstance().getResources().getString(R.string.label_thousand));
                } else {
                    return String.format(format, String.valueOf(data));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return "";
    }

    /**
     * 分享到QQ客户端
     *
     * @param title         选择器标题
     * @param shareFilePath 要分享的图片路径，为空时分享纯文本
     */
    public static void shareToQq(Context context, String title, String subject, String text, String shareFilePath) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        // A non-empty path to an existing file sends it as a PNG stream. A non-empty path to a
        // missing file sets no MIME type at all.
        if (shareFilePath != null && !shareFilePath.equals("")) {
            File shareFile = new File(shareFilePath);
            if (shareFile != null && shareFile.exists() && shareFile.isFile()) {
                intent.setType("image/png");
                Uri uri = Uri.fromFile(shareFile);
                intent.putExtra(Intent.EXTRA_STREAM, uri);
            }
        } else {
            intent.setType("text/plain"); // 纯文本
        }
        // The intent names an explicit QQ component, and createChooser wraps it with the given
        // title.
        ComponentName comp = new ComponentName("com.tencent.mobileqq", "com.tencent.mobileqq.activity.JumpActivity");
        intent.setComponent(comp);
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        // NEW_TASK lets a non-Activity context start the chooser.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(Intent.createChooser(intent, title));
    }

    public static String getDataDir(Context context) {
        // The path is cached only once a game directory is found. Until then, every call scans
        // again through findGameDir.
        if (dataPath == null) {
            String gameDir = findGameDir(context);
            if (gameDir == null) {
                dataPath = null;
            } else {
                dataPath = gameDir + File.separator + "data";
            }
        }
        return dataPath;
    }


    public static String findGameDir(Context context) {
        // Picks the most recently modified subfolder of miniplay whose name is an installed
        // package. With folders a (older) and b (newer) both installed, b is chosen.
        if (currentPath == null) {
            File myDir = new File(StorageUtils.getExternalStoragePath(), "miniplay");
            if (myDir.exists()) {
                String dirName = "";
                long updateTime = 0;
                File[] fs = myDir.listFiles();
                if (fs != null) {
                    for (File f : fs) {
                        if (isPackageInstalled(context, f.getName())) {
                            if (updateTime < f.lastModified()) {
                                dirName = f.getName();
                                updateTime = f.lastModified();
                            }
                        }
                    }
                }
                // When no folder matches, gamePackageName becomes an empty string, not null. When
                // the miniplay folder is missing, it is left unchanged.
                gamePackageName = dirName;
                if (dirName != null && !dirName.equals("")) {
                    currentPath = myDir.getAbsolutePath() + File.separator + dirName;
                } else {
                    currentPath = null;
                }
            }
        }
        return currentPath;
    }

    public static String getGamePackageName() {
        //未由findGameDir获取前，一般手机有游戏时还会返回null
        return gamePackageName;
    }

    /**
     * 判断指定包名的应用是否已安装
     */
    public static boolean isPackageInstalled(Context context, String packageName) {
        PackageInfo packageInfo;
        PackageManager pkgManager = context.getPackageManager();
        try {
            // Only whether the lookup succeeds matters; the signatures asked for are not read.
            packageInfo = pkgManager.getPackageInfo(packageName,
                    PackageManager.GET_SIGNATURES);
        } catch (PackageManager.NameNotFoundException e) {
            packageInfo = null;
        }
        return packageInfo != null;
    }

    /**
     * 启动游戏
     */
    public static void launchGame(Context context) {
        // The game's background processes are killed first, so the launch starts it fresh;
        // CLEAR_TOP is added to the launch intent.
        if (gamePackageName != null) {
            killProcess(context, gamePackageName);
            PackageManager pm = context.getPackageManager();
            Intent intent = pm.getLaunchIntentForPackage(gamePackageName);
            if (intent != null) {
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                context.startActivity(intent);
            } else {
                ToastUtil.showToast(context.getApplicationContext(), "请先安装游戏");
            }
        } else {
            ToastUtil.showToast(context.getApplicationContext(), "请先安装游戏");
        }
    }

    public static String findGamePackage(Context context) {
        List<PackageInfo> packageList = context.getPackageManager().getInstalledPackages(0);
        for (int i = 0; i < packageList.size(); i++) {
            PackageInfo info = packageList.get(i);
            // Only non-system apps with the package prefix and the exact app label match. The
            // first match wins, and with no match the earlier gamePackageName is returned
            // unchanged.
            if ((info.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
                if (info.packageName.startsWith("com.minitech.miniworld")) {
                    String appName = info.applicationInfo.loadLabel(context.getPackageManager()).toString();
                    if (appName.equals("迷你世界")) {
                        gamePackageName = info.packageName;
                        break;
                    }
                }
            }
        }
        return gamePackageName;
    }

    public static void killProcess(Context context, String packageName) {
        try {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            // killBackgroundProcesses needs the KILL_BACKGROUND_PROCESSES permission. Any
            // exception is only printed.
            am.killBackgroundProcesses(packageName);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static String getGameVersion(Context context) {
        try {
            // The version is read once and cached. If the lookup throws, for example because no
            // package name is known yet, it stays null and the next call tries again.
            if (gameVersion == null) {
                gameVersion = context.getPackageManager().getPackageInfo(GameToolUtils.getGamePackageName(), 0).versionName;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return gameVersion;
    }

}
