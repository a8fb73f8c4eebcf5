/*
 * The whole download runs in doInBackground. It measures the existing file and, when bytes are
 * already on disk, asks for the rest with a Range header. It then streams the body into the file,
 * appending only when the server answers 206. Percent changes go out through publishProgress to
 * onProgressUpdate, and the returned percent reaches onPostExecute; both are dropped once paused
 * is set.
 */
package com.dallevex.sylavio.activity.web.service;

import android.content.Context;
import android.os.AsyncTask;

import com.sylavio.util.network.HttpClientHolder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Downloads one video url into filePath. A file left by an earlier, paused run is continued with a
 * Range request. Progress goes to the listener as a percent of size (or of the reply's length when
 * size is unknown); the end of the task reports the last percent, 100 when the file is complete.
 * A task stopped through setPuase reports nothing more, since the service has already recorded the
 * pause.
 */
public class AsyncVideoDownloadTask extends AsyncTask<Void, Integer, Integer> {

    public interface OnDownloadStatusListener {
        void onProgress(int percent, String url);

        void onOverTask(int percent, String url);
    }

    private final String filePath;
    private final String url;
    private final long size;
    private final OnDownloadStatusListener listener;
    /**
     * volatile because setPuase is called on a different thread from the background loop that
     * reads it.
     */
    private volatile boolean paused;

    public AsyncVideoDownloadTask(Context context, String filePath, String url, long size,
                                  OnDownloadStatusListener listener) {
        this.filePath = filePath;
        this.url = url;
        this.size = size;
        this.listener = listener;
    }

    public void setPuase() {
        paused = true;
    }

    @Override
    protected Integer doInBackground(Void... params) {
        File file = new File(filePath);
        // Bytes already on disk decide where the download resumes. For example, 3000 bytes of a
        // 10000-byte size starts the percent at 30.
        long done = file.isFile() ? file.length() : 0;
        long total = size;
        int percent = percentOf(done, total);
        Request.Builder request = new Request.Builder().url(url).get();
        if (done > 0) {
            request.header("Range", "bytes=" + done + "-");
        }
        Response response = null;
        try {
            response = HttpClientHolder.client.newCall(request.build()).execute();
            // On a resume, 416 means the range starts past the end. With no known size, or a file
            // already that long, the file counts as complete.
            if (done > 0 && response.code() == 416 && (total <= 0 || done >= total)) {
                return 100;
            }
            if (!response.isSuccessful()) {
                return percent;
            }
            // A 200 reply to a Range request carries the whole file, so it overwrites from byte 0
            // instead of being appended.
            boolean append = done > 0 && response.code() == 206;
            if (!append) {
                done = 0;
            }
            ResponseBody body = response.body();
            // With no size given, the total is bytes on disk plus the reply length, for example
            // 3000 + 7000 = 10000.
            if (total <= 0 && body.contentLength() > 0) {
                total = done + body.contentLength();
            }
            File dir = file.getParentFile();
            if (dir != null && !dir.exists()) {
                dir.mkdirs();
            }
            InputStream in = body.byteStream();
            OutputStream out = new FileOutputStream(file, append);
            try {
                byte[] buffer = new byte[8192];
                int read;
                while (!paused && (read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    done += read;
                    // Capped at 99, so 100 comes only from the return value after the loop has
                    // read to the end.
                    int now = Math.min(99, percentOf(done, total));
                    if (now != percent) {
                        percent = now;
                        publishProgress(percent);
                    }
                }
            } finally {
                out.close();
            }
            // A paused run returns without the completion check, and onPostExecute then reports
            // nothing.
            if (paused) {
                return percent;
            }
            // When no total is known, reading to the end counts as complete.
            return total <= 0 || done >= total ? 100 : percent;
        } catch (Exception e) {
            e.printStackTrace();
            return percent;
        } finally {
            if (response != null) {
                response.close();
            }
        }
    }

    private static int percentOf(long done, long total) {
        // Zero when the total is unknown. Otherwise 4500 of 10000, for example, gives
        // 4500×100/10000 = 45.
        return total > 0 ? (int) (done * 100 / total) : 0;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        if (!paused && listener != null) {
            listener.onProgress(values[0], url);
        }
    }

    @Override
    protected void onPostExecute(Integer percent) {
        if (!paused && listener != null) {
            listener.onOverTask(percent, url);
        }
    }
}
