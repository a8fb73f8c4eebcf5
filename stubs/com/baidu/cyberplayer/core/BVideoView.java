package com.baidu.cyberplayer.core;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.SurfaceView;

import java.io.File;
import java.util.HashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the Baidu cyberplayer video view (the Baidu player SDK and its native libraries are
 * not rebuilt). It renders nothing: it opens the source only to read its length and picture size,
 * then reports the states that its callers wait for and keeps a playback clock. As in the SDK,
 * times are in seconds and the listeners are called on the player's own thread; stopPlayback
 * reports completion, on the caller's thread.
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
     * Reads the source's length and width. A local file that is missing or unreadable cannot be
     * opened; a stream whose details cannot be read plays with an unknown (0) duration.
     */
    private boolean probe(String source) {
        boolean remote = source.contains("://") && !source.startsWith("file://");
        if (!remote) {
            File file = new File(source.startsWith("file://") ? source.substring(7) : source);
            if (!file.isFile() || !file.canRead()) {
                return false;
            }
        }
        int duration = 0;
        int width = 0;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (remote) {
                retriever.setDataSource(source, new HashMap<String, String>());
            } else {
                retriever.setDataSource(source.startsWith("file://") ? source.substring(7) : source);
            }
            String ms = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            String w = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
            duration = ms == null ? 0 : (int) (Long.parseLong(ms) / 1000);
            width = w == null ? 0 : Integer.parseInt(w);
        } catch (RuntimeException | LinkageError e) {
            if (!remote) {
                return false;
            }
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
        synchronized (this) {
            durationSec = duration;
            videoWidth = width;
        }
        return true;
    }

    private void scheduleCompletion() {
        cancelCompletion();
        if (state != STATE_PLAYING || durationSec <= 0) {
            return;
        }
        long left = Math.max(0, durationSec * 1000L - currentPositionMs());
        final int current = session;
        completionTask = PLAYER_THREAD.schedule(new Runnable() {
            @Override
            public void run() {
                synchronized (BVideoView.this) {
                    if (current != session || state != STATE_PLAYING) {
                        return;
                    }
                    positionMs = durationSec * 1000L;
                    state = STATE_IDLE;
                    session++;
                }
                OnCompletionListener completion = completionListener;
                if (completion != null) {
                    completion.onCompletion();
                }
            }
        }, left, TimeUnit.MILLISECONDS);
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
