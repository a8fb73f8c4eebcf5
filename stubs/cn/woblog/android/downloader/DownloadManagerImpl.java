/*
 * download and resume both register the record and hand it to prepare. prepare marks the record
 * waiting when running is full, or else maps it to a new Task and queues that Task on the pool.
 * pause, remove and a finishing Task each free a slot and call startNextWaiting. A Task keeps
 * fetching only while running still maps its record to that same Task.
 */
package cn.woblog.android.downloader;

import android.os.Handler;
import android.os.Looper;

import cn.woblog.android.downloader.callback.DownloadListener;
import cn.woblog.android.downloader.callback.DownloadManager;
import cn.woblog.android.downloader.config.Config;
import cn.woblog.android.downloader.domain.DownloadInfo;
import cn.woblog.android.downloader.exception.DownloadException;

import com.sylavio.util.network.HttpClientHolder;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Part of the stand-in for the android-downloader library (cn.woblog, not served): fetches each
 * file with the app's okhttp client (so the server setting applies), continues a paused download
 * with a Range request, runs at most {@link Config#getDownloadThread()} downloads at once and keeps
 * its records in memory. Listeners are called on the main thread.
 */
final class DownloadManagerImpl implements DownloadManager {
    private static final long PROGRESS_INTERVAL_MS = 300;

    private final Config config;
    private final OkHttpClient client;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<DownloadInfo> records = new CopyOnWriteArrayList<>();
    /** The task currently fetching each record; a task whose entry was replaced or removed stops. */
    private final Map<DownloadInfo, Task> running = new ConcurrentHashMap<>();

    DownloadManagerImpl(Config config) {
        this.config = config;
        this.client = HttpClientHolder.client.newBuilder()
                .connectTimeout(config.getConnectTimeout(), TimeUnit.MILLISECONDS)
                .readTimeout(config.getReadTimeout(), TimeUnit.MILLISECONDS)
                .build();
    }

    @Override
    public void download(DownloadInfo downloadInfo) {
        if (!records.contains(downloadInfo)) {
            records.add(downloadInfo);
        }
        prepare(downloadInfo);
    }

    private synchronized void prepare(DownloadInfo info) {
        if (running.size() >= config.getDownloadThread()) {
            info.setStatus(DownloadInfo.STATUS_WAIT);
            notifyStatus(info);
        } else {
            Task task = new Task(info);
            running.put(info, task);
            info.setStatus(DownloadInfo.STATUS_PREPARE_DOWNLOAD);
            notifyStatus(info);
            executor.execute(task);
        }
    }

    private synchronized void startNextWaiting() {
        for (DownloadInfo info : records) {
            if (info.getStatus() == DownloadInfo.STATUS_WAIT && running.size() < config.getDownloadThread()) {
                prepare(info);
            }
        }
    }

    @Override
    public void pause(DownloadInfo downloadInfo) {
        running.remove(downloadInfo);
        downloadInfo.setStatus(DownloadInfo.STATUS_PAUSED);
        notifyStatus(downloadInfo);
        startNextWaiting();
    }

    @Override
    public void resume(DownloadInfo downloadInfo) {
        running.remove(downloadInfo);
        if (!records.contains(downloadInfo)) {
            records.add(downloadInfo);
        }
        prepare(downloadInfo);
    }

    @Override
    public void remove(DownloadInfo downloadInfo) {
        running.remove(downloadInfo);
        records.remove(downloadInfo);
        downloadInfo.setStatus(DownloadInfo.STATUS_REMOVED);
        notifyStatus(downloadInfo);
        startNextWaiting();
    }

    @Override
    public DownloadInfo getDownloadById(int id) {
        for (DownloadInfo info : records) {
            if (info.getId() == id) {
                return info;
            }
        }
        return null;
    }

    @Override
    public List<DownloadInfo> findAllDownloading() {
        List<DownloadInfo> result = new ArrayList<>();
        for (DownloadInfo info : records) {
            if (info.getStatus() != DownloadInfo.STATUS_COMPLETED) {
                result.add(info);
            }
        }
        return result;
    }

    private void finish(DownloadInfo info, Task task, int status) {
        if (running.remove(info, task)) {
            info.setStatus(status);
            notifyStatus(info);
            startNextWaiting();
        }
    }

    private void notifyStatus(final DownloadInfo info) {
        final int status = info.getStatus();
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                DownloadListener listener = info.getDownloadListener();
                // A listener reads the record's live status; a notice the record has already
                // moved past is dropped (the later one follows), so a listener never sees a
                // status it was not told about.
                if (listener == null || info.getStatus() != status) {
                    return;
                }
                switch (status) {
                    case DownloadInfo.STATUS_PREPARE_DOWNLOAD:
                        listener.onStart();
                        break;
                    case DownloadInfo.STATUS_WAIT:
                        listener.onWaited();
                        break;
                    case DownloadInfo.STATUS_DOWNLOADING:
                        listener.onDownloading(info.getProgress(), info.getSize());
                        break;
                    case DownloadInfo.STATUS_PAUSED:
                        listener.onPaused();
                        break;
                    case DownloadInfo.STATUS_COMPLETED:
                        listener.onDownloadSuccess();
                        break;
                    case DownloadInfo.STATUS_ERROR:
                        listener.onDownloadFailed(info.getException());
                        break;
                    case DownloadInfo.STATUS_REMOVED:
                        listener.onRemoved();
                        break;
                    default:
                        break;
                }
            }
        });
    }

    private final class Task implements Runnable {
        private final DownloadInfo info;
        private long lastNotify;

        Task(DownloadInfo info) {
            this.info = info;
        }

        private boolean isCurrent() {
            return running.get(info) == this;
        }

        @Override
        public void run() {
            int attempt = 0;
            while (isCurrent()) {
                try {
                    fetch();
                    finish(info, this, DownloadInfo.STATUS_COMPLETED);
                    return;
                } catch (IOException e) {
                    if (!isCurrent()) {
                        return;
                    }
                    if (attempt++ < config.getRetryDownloadCount()) {
                        continue;
                    }
                    info.setException(new DownloadException(DownloadException.EXCEPTION_IO_EXCEPTION, e.getMessage(), e));
                    finish(info, this, DownloadInfo.STATUS_ERROR);
                    return;
                } catch (DownloadException e) {
                    info.setException(e);
                    finish(info, this, DownloadInfo.STATUS_ERROR);
                    return;
                }
            }
        }

        private void fetch() throws IOException {
            File file = new File(info.getPath());
            File parent = file.getParentFile();
            if (parent != null && !parent.exists() && !parent.mkdirs()) {
                throw new DownloadException(DownloadException.EXCEPTION_PATH_NULL, "cannot create " + parent);
            }
            long start = info.getProgress();
            if (start > 0 && (!file.exists() || file.length() < start)) {
                start = 0;
            }
            Request.Builder request = new Request.Builder().url(info.getUri()).get();
            if (start > 0) {
                request.header("Range", "bytes=" + start + "-");
            }
            Response response = client.newCall(request.build()).execute();
            RandomAccessFile out = null;
            try {
                if (response.code() == 200) {
                    start = 0;
                } else if (response.code() != 206) {
                    throw new DownloadException(DownloadException.EXCEPTION_SERVER_ERROR,
                            "server answered " + response.code());
                }
                ResponseBody body = response.body();
                long length = body.contentLength();
                info.setProgress(start);
                info.setSize(length < 0 ? 0 : start + length);
                info.setStatus(DownloadInfo.STATUS_DOWNLOADING);
                notifyStatus(info);

                out = new RandomAccessFile(file, "rw");
                out.setLength(start);
                out.seek(start);
                InputStream in = body.byteStream();
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    if (!isCurrent()) {
                        return;
                    }
                    out.write(buffer, 0, n);
                    info.setProgress(info.getProgress() + n);
                    long now = System.currentTimeMillis();
                    if (now - lastNotify >= PROGRESS_INTERVAL_MS) {
                        lastNotify = now;
                        notifyStatus(info);
                    }
                }
                if (length >= 0 && info.getProgress() < start + length) {
                    throw new IOException("connection closed at " + info.getProgress() + " of " + (start + length));
                }
                if (length < 0) {
                    info.setSize(info.getProgress());
                }
            } finally {
                if (out != null) {
                    out.close();
                }
                response.close();
            }
        }
    }
}
