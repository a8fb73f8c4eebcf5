package cn.woblog.android.downloader.callback;

import cn.woblog.android.downloader.exception.DownloadException;

/**
 * Stand-in for the android-downloader library's (cn.woblog, not served) download listener. The
 * manager calls it on the main thread whenever a download changes status.
 */
public interface DownloadListener {

    void onStart();

    void onWaited();

    void onPaused();

    void onDownloading(long progress, long size);

    void onRemoved();

    void onDownloadSuccess();

    void onDownloadFailed(DownloadException e);
}
