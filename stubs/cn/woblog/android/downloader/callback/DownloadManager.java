package cn.woblog.android.downloader.callback;

import cn.woblog.android.downloader.domain.DownloadInfo;

import java.util.List;

/**
 * Stand-in for the android-downloader library's (cn.woblog, not served) download manager.
 */
public interface DownloadManager {

    void download(DownloadInfo downloadInfo);

    void pause(DownloadInfo downloadInfo);

    void resume(DownloadInfo downloadInfo);

    void remove(DownloadInfo downloadInfo);

    DownloadInfo getDownloadById(int id);

    /**
     * The downloads not yet finished or removed: running, waiting, paused and failed ones.
     */
    List<DownloadInfo> findAllDownloading();
}
