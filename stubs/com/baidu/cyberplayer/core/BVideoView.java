package com.baidu.cyberplayer.core;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.SurfaceView;

import com.sylavio.util.network.HttpClientHolder;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import okhttp3.Request;
import okhttp3.Response;

/**
 * Stand-in for the Baidu cyberplayer video view (the Baidu player SDK and its native libraries are
 * not rebuilt). It renders nothing: it opens the source only to read its length and picture size
 * from the MP4 headers, then reports the states that its callers wait for and keeps a playback
 * clock. As in the SDK, times are in seconds and the listeners are called on the player's own
 * thread; stopPlayback reports completion, on the caller's thread.
 */
public class BVideoView extends SurfaceView {

    public interface OnPreparedListener {
        void onPrepared();
    }

    public interface OnCompletionListener {
        void onCompletion();
    }

    public interface OnErrorListener {
        boolean onError(int what, int extra);
    }

    public interface OnInfoListener {
        boolean onInfo(int what, int extra);
    }

    public interface OnPlayingBufferCacheListener {
        void onPlayingBufferCache(int percent);
    }

    private static final int MEDIA_INFO_BUFFERING_START = 701;
    private static final int MEDIA_INFO_BUFFERING_END = 702;

    private static final int MOOV = 0x6d6f6f76;
    private static final int TRAK = 0x7472616b;
    private static final int MVHD = 0x6d766864;
    private static final int TKHD = 0x746b6864;

    private static final long CLOCK_CHECK_MS = 20;

    private static final int STATE_IDLE = 0;
    private static final int STATE_PREPARING = 1;
    private static final int STATE_PLAYING = 2;
    private static final int STATE_PAUSED = 3;

    private static final ScheduledExecutorService PLAYER_THREAD = Executors.newSingleThreadScheduledExecutor(
            new ThreadFactory() {
                @Override
                public Thread newThread(Runnable r) {
                    Thread thread = new Thread(r, "BVideoView");
                    thread.setDaemon(true);
                    return thread;
                }
            });

    private static String nativeLibsDirectory;
    private static String accessKey;
    private static String secretKey;

    private OnPreparedListener preparedListener;
    private OnCompletionListener completionListener;
    private OnErrorListener errorListener;
    private OnInfoListener infoListener;
    private OnPlayingBufferCacheListener bufferCacheListener;

    private String path;
    private int state = STATE_IDLE;
    /** Bumped by every setVideoPath/start/stop, so work queued for an older session is dropped. */
    private int session;
    private int durationSec;
    private int videoWidth;
    private long positionMs;
    private long clockStart;
    private int pendingSeekSec;
    private boolean showCacheInfo = true;
    private ScheduledFuture<?> completionTask;

    public BVideoView(Context context) {
        super(context);
    }

    public BVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BVideoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * The directory is only stored and never read here. The Baidu player SDK loads its native
     * player libraries from this directory.
     */
    public static void setNativeLibsDirectory(String dir) {
        nativeLibsDirectory = dir;
    }

    public static void setAKSK(String ak, String sk) {
        accessKey = ak;
        secretKey = sk;
    }

    public void setOnPreparedListener(OnPreparedListener listener) {
        preparedListener = listener;
    }

    public void setOnCompletionListener(OnCompletionListener listener) {
        completionListener = listener;
    }

    public void setOnErrorListener(OnErrorListener listener) {
        errorListener = listener;
    }

    public void setOnInfoListener(OnInfoListener listener) {
        infoListener = listener;
    }

    public void setOnPlayingBufferCacheListener(OnPlayingBufferCacheListener listener) {
        bufferCacheListener = listener;
    }

    public synchronized void setVideoPath(String videoPath) {
        path = videoPath;
    }

    public void showCacheInfo(boolean show) {
        showCacheInfo = show;
    }

    public void start() {
        final String source;
        final int current;
        synchronized (this) {
            if (path == null || state != STATE_IDLE) {
                return;
            }
            state = STATE_PREPARING;
            current = ++session;
            source = path;
        }
        PLAYER_THREAD.execute(new Runnable() {
            @Override
            public void run() {
                prepare(current, source);
            }
        });
    }

    private void prepare(int current, String source) {
        OnInfoListener info = infoListener;
        if (info != null) {
            info.onInfo(MEDIA_INFO_BUFFERING_START, 0);
        }
        boolean opened = probe(source);
        synchronized (this) {
            if (current != session) {
                return;
            }
            if (!opened) {
                state = STATE_IDLE;
            } else {
                state = STATE_PLAYING;
                positionMs = pendingSeekSec * 1000L;
                pendingSeekSec = 0;
                clockStart = SystemClock.elapsedRealtime();
                scheduleCompletion();
            }
        }
        if (!opened) {
            OnErrorListener error = errorListener;
            if (error != null) {
                error.onError(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
            }
            return;
        }
        if (info != null) {
            info.onInfo(MEDIA_INFO_BUFFERING_END, 0);
        }
        OnPlayingBufferCacheListener cache = bufferCacheListener;
        if (cache != null) {
            cache.onPlayingBufferCache(100);
        }
        OnPreparedListener prepared = preparedListener;
        if (prepared != null) {
            prepared.onPrepared();
        }
    }

    /**
     * Reads the source's length and picture width from its MP4 headers (the movie and track
     * headers), from the file or, for a stream, through the app's HTTP client. A source that
     * cannot be opened or holds no movie header cannot be played.
     */
    private boolean probe(String source) {
        boolean remote = source.contains("://") && !source.startsWith("file://");
        InputStream in = null;
        Response response = null;
        try {
            if (remote) {
                response = HttpClientHolder.client.newCall(new Request.Builder().url(source).get().build()).execute();
                if (!response.isSuccessful()) {
                    return false;
                }
                in = response.body().byteStream();
            } else {
                File file = new File(source.startsWith("file://") ? source.substring(7) : source);
                if (!file.isFile() || !file.canRead()) {
                    return false;
                }
                in = new FileInputStream(file);
            }
            long[] header = new long[] {-1, 0};
            readBoxes(new DataInputStream(new BufferedInputStream(in)), Long.MAX_VALUE, header);
            if (header[0] < 0) {
                return false;
            }
            synchronized (this) {
                durationSec = (int) header[0];
                videoWidth = (int) header[1];
            }
            return true;
        } catch (IOException | RuntimeException e) {
            return false;
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException ignored) {
            }
            if (response != null) {
                response.close();
            }
        }
    }

    /**
     * Walks the boxes within length bytes, into moov and trak, until the movie header has given
     * the duration (header[0], seconds) and a track header the width (header[1]).
     */
    private static void readBoxes(DataInputStream in, long length, long[] header) throws IOException {
        long read = 0;
        while (read + 8 <= length) {
            long size;
            int type;
            try {
                size = in.readInt() & 0xffffffffL;
                type = in.readInt();
            } catch (EOFException end) {
                return;
            }
            long headerSize = 8;
            if (size == 1) {
                size = in.readLong();
                headerSize = 16;
            }
            long body = size == 0 ? length - read - headerSize : size - headerSize;
            read += headerSize + body;
            if (type == MOOV || type == TRAK) {
                readBoxes(in, body, header);
            } else if (type == MVHD) {
                int version = in.readInt() >>> 24;
                in.skipBytes(version == 1 ? 16 : 8);
                long timescale = in.readInt() & 0xffffffffL;
                long duration = version == 1 ? in.readLong() : in.readInt() & 0xffffffffL;
                header[0] = timescale > 0 ? duration / timescale : 0;
                skip(in, body - (version == 1 ? 32 : 20));
            } else if (type == TKHD) {
                skip(in, body - 8);
                int width = in.readInt() >>> 16;
                in.readInt();
                if (header[1] == 0) {
                    header[1] = width;
                }
            } else {
                skip(in, body);
            }
            if (header[0] >= 0 && header[1] > 0) {
                return;
            }
        }
    }

    private static void skip(DataInputStream in, long count) throws IOException {
        while (count > 0) {
            long skipped = in.skip(count);
            if (skipped <= 0) {
                if (in.read() < 0) {
                    throw new EOFException();
                }
                skipped = 1;
            }
            count -= skipped;
        }
    }

    /**
     * Watches the playback clock (SystemClock's, like the position) on the player's thread and
     * reports completion once it reaches the end. Called with the view's lock held, so the task is
     * stored before it first runs; whatever stops, pauses or moves the playback cancels it.
     */
    private void scheduleCompletion() {
        cancelCompletion();
        if (state != STATE_PLAYING || durationSec <= 0) {
            return;
        }
        final int current = session;
        completionTask = PLAYER_THREAD.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                synchronized (BVideoView.this) {
                    if (current != session || state != STATE_PLAYING || currentPositionMs() < durationSec * 1000L) {
                        return;
                    }
                    cancelCompletion();
                    positionMs = durationSec * 1000L;
                    state = STATE_IDLE;
                    session++;
                }
                OnCompletionListener completion = completionListener;
                if (completion != null) {
                    completion.onCompletion();
                }
            }
        }, CLOCK_CHECK_MS, CLOCK_CHECK_MS, TimeUnit.MILLISECONDS);
    }

    private void cancelCompletion() {
        if (completionTask != null) {
            completionTask.cancel(false);
            completionTask = null;
        }
    }

    private long currentPositionMs() {
        long pos = positionMs;
        if (state == STATE_PLAYING) {
            pos += SystemClock.elapsedRealtime() - clockStart;
        }
        if (durationSec > 0) {
            pos = Math.min(pos, durationSec * 1000L);
        }
        return pos;
    }

    public synchronized void pause() {
        if (state == STATE_PLAYING) {
            positionMs = currentPositionMs();
            state = STATE_PAUSED;
            cancelCompletion();
        }
    }

    public synchronized void resume() {
        if (state == STATE_PAUSED) {
            clockStart = SystemClock.elapsedRealtime();
            state = STATE_PLAYING;
            scheduleCompletion();
        }
    }

    public synchronized void seekTo(int seconds) {
        if (state == STATE_PLAYING || state == STATE_PAUSED) {
            positionMs = Math.max(0, seconds) * 1000L;
            clockStart = SystemClock.elapsedRealtime();
            scheduleCompletion();
        } else {
            pendingSeekSec = Math.max(0, seconds);
        }
    }

    public void stopPlayback() {
        synchronized (this) {
            if (state == STATE_IDLE) {
                return;
            }
            cancelCompletion();
            state = STATE_IDLE;
            session++;
            positionMs = 0;
        }
        OnCompletionListener completion = completionListener;
        if (completion != null) {
            completion.onCompletion();
        }
    }

    public synchronized int getCurrentPosition() {
        return (int) (currentPositionMs() / 1000);
    }

    public synchronized int getDuration() {
        return durationSec;
    }

    public synchronized boolean isPlaying() {
        return state == STATE_PLAYING;
    }

    public synchronized int getVideoWidth() {
        return videoWidth;
    }
}
