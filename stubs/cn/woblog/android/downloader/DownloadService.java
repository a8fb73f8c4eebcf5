package cn.woblog.android.downloader;

import android.content.Context;

import cn.woblog.android.downloader.callback.DownloadManager;
import cn.woblog.android.downloader.config.Config;

/**
 * Stand-in for the android-downloader library's (cn.woblog, not served) entry point: hands out the
 * one download manager. The library also runs an Android service; the stand-in needs none.
 */
public final class DownloadService {
    private static DownloadManager downloadManager;

    private DownloadService() {
    }

    public static synchronized DownloadManager getDownloadManager(Context context, Config config) {
        if (downloadManager == null) {
            downloadManager = new DownloadManagerImpl(config == null ? new Config() : config);
        }
        return downloadManager;
    }
}
