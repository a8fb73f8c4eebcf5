/*
 * Wraps one MediaPlayer that renders into a SurfaceView and mirrors the playback position onto a
 * SeekBar. A constructor sets the first data source from a file path or a Uri. resetAndPlay then
 * resets the player, sets a Uri and prepares asynchronously. onPrepared moves the state to
 * STATE_INITIALIZED, restores any saved position and then starts or pauses. Surface callbacks
 * attach and detach the display, pausing when the surface goes away during playback and resuming
 * when it returns, while a Timer task updates the SeekBar and VideoPlayerListener hears every
 * state change.
 */
package com.dallevex.sylavio.activity.video;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.SeekBar;

import com.sylavio.util.NetToolUtil;

import java.io.FileInputStream;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 自定义播放类
 *
 */
public class VideoPlayer implements MediaPlayer.OnBufferingUpdateListener,
        MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener,
        MediaPlayer.OnInfoListener,
        MediaPlayer.OnPreparedListener,
        MediaPlayer.OnSeekCompleteListener,
        SurfaceHolder.Callback {

    public static final int STATE_IDLE = 0;
    public static final int STATE_INITIALIZING = 1;
    public static final int STATE_INITIALIZED = 2;
    public static final int STATE_PLAYING = 3;
    public static final int STATE_PAUSED = 4;
    public static final int STATE_ERROR = 6;
    public static final int STATE_FINISHED = 7;

    private SeekBar progressBar;
    private TimerTask progressTask;
    private SurfaceHolder surfaceHolder;
    private VideoPlayerListener playerCallback;

    private SurfaceView surfaceView;
    private Context context;
    private MediaPlayer mediaPlayer;
    private Uri uri;

    private String filePath;

    /**
     * Decides which calls act: resumePlayback starts only from PAUSED or INITIALIZED, and
     * pausePlayback acts only from PLAYING, INITIALIZED or FINISHED.
     */
    private int state = STATE_IDLE;
    private Timer progressTimer = new Timer();

    private boolean isDragging;

    private boolean surfaceReady = false;

    /**
     * Set when playback should start once a surface exists. This happens when the surface was lost
     * during playback or when autoplay was requested before the surface was created.
     */
    private boolean resumeOnSurface = false;

    private boolean autoPlay = false;

    /**
     * Position in ms to restore after the next prepare. It is nonzero only when resetAndPlay
     * reloads the same source while paused or playing.
     */
    private int seekPosition = 0;
    private PlaybackGuard playbackGuard;

    public VideoPlayer(Context context, SurfaceView surfaceView, SeekBar progressBar, Uri uri) {
        this.context = context;
        this.uri = uri;
        this.progressBar = progressBar;
        this.surfaceView = surfaceView;
        mediaPlayer = new MediaPlayer();
        initPlayer();
    }

    public VideoPlayer(Context context, SurfaceView surfaceView, SeekBar progressBar, String filePath) {
        this.context = context;
        this.filePath = filePath;
        this.progressBar = progressBar;
        this.surfaceView = surfaceView;
        mediaPlayer = new MediaPlayer();
        initPlayer();
    }

    /**
     * 初始化播放信息
     */
    private void initPlayer() {
        try {
            surfaceHolder = surfaceView.getHolder();
            surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
            surfaceHolder.addCallback(this);
            mediaPlayer.setScreenOnWhilePlaying(true);
            mediaPlayer.setOnBufferingUpdateListener(this);
            mediaPlayer.setOnCompletionListener(this);
            mediaPlayer.setOnErrorListener(this);
            mediaPlayer.setOnInfoListener(this);
            mediaPlayer.setOnSeekCompleteListener(this);
            mediaPlayer.setOnPreparedListener(this);
            // reset returns the player to idle, the only state in which setDataSource is accepted.
            mediaPlayer.reset();
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            // A non-empty filePath wins over uri. With neither, the player gets no source and
            // nothing is prepared here.
            if (!TextUtils.isEmpty(filePath) || uri != null) {
                if (TextUtils.isEmpty(filePath)) {
                    mediaPlayer.setDataSource(context, uri);
                } else {
                    FileInputStream fis = new FileInputStream(filePath);
                    try {
                        mediaPlayer.setDataSource(fis.getFD());
                    } finally {
                        // MediaPlayer allows the descriptor to be closed once setDataSource
                        // returns, so the stream is closed at once.
                        fis.close();
                    }
                }
            }
        } catch (Exception e) {
            // Any failure, including a missing file, is only printed, and state stays STATE_IDLE.
            e.printStackTrace();
        }
    }

    public void setPlaybackGuard(PlaybackGuard guard) {
        playbackGuard = guard;
    }

    public interface VideoPlayerListener {
        void onVideoSizeChanged(int width, int height);
        void onStateChanged(int state, int specifiedWhat, int specifiedExtra);
    }

    /**
     * resumePlayback consults this to block a start from position 0 while the network is down.
     */
    interface PlaybackGuard {
        boolean canPlayWithoutNetwork();
        void onPlaybackBlocked();
    }

    /***
     * 设置播放器相关监听
     * @param playerCallback
     */
    public void setPlayerCallback(VideoPlayerListener playerCallback) {
        this.playerCallback = playerCallback;
    }

    private void notifyStateChanged(int state, int specifiedWhat, int specifedExtra) {
        if (playerCallback != null) {
            playerCallback.onStateChanged(state, specifiedWhat, specifedExtra);
        }
    }

    /**
     * @return 播放器
     */
    public MediaPlayer getMediaPlayer() {
        return mediaPlayer;
    }

    /**
     * @param isDragging 是否正在拖动进度条
     */
    public void setDragging(boolean isDragging) {
        this.isDragging = isDragging;
    }


    /**
     * 取得当前播放器的状态。
     *
     * @return 播放状态的值。请参照各种 STATE_* static变量。
     */
    public int getState() {
        return state;
    }

    /**
     * 取得现在位置的相关参数。
     *
     * @return 当前的播放位置。
     */
    public int getCurrentPosition() {
        return mediaPlayer != null ? mediaPlayer.getCurrentPosition() : 0;
    }

    /**
     * 结束当前的播放。
     */
    public void stopPlayback() {
        cancelProgressTask();
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            // stop followed by reset returns the player to idle so playFromUri can set a new
            // source. uri is cleared here, but filePath is kept.
            mediaPlayer.reset();
        }
        uri = null;
        state = STATE_IDLE;
        notifyStateChanged(state, 0, 0);
    }

    /***
     * 播放传入URI的视频
     *
     * @param uri
     */
    public void playFromUri(Uri uri) {
        this.uri = uri;
        try {
            // setDataSource throws unless the player is idle, which is why resetAndPlay calls
            // stopPlayback first. The exception is swallowed and state is left unchanged.
            mediaPlayer.setDataSource(context, this.uri);
            cancelProgressTask();
            startProgressTask();
            if (surfaceReady) {
                mediaPlayer.setDisplay(surfaceHolder);
            }
            mediaPlayer.prepareAsync();
            state = STATE_INITIALIZING;
            notifyStateChanged(state, 0, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 播放新视频, 若不是新地址且正在播放或已暂停, 则从当前位置继续播放
     *
     * @param uri
     * @param autoPlay
     */
    public void resetAndPlay(Uri uri, boolean autoPlay, boolean isNewUri) {
        // Example: the same Uri playing at 42000 ms with isNewUri false gives seekPosition 42000,
        // and onPrepared seeks there. A new Uri, or any other state, starts from 0.
        if (isNewUri || !(state == STATE_PAUSED || state == STATE_PLAYING) || mediaPlayer == null) {
            seekPosition = 0;
        } else {
            seekPosition = mediaPlayer.getCurrentPosition();
        }

        this.autoPlay = autoPlay;
        stopPlayback();
        playFromUri(uri);
    }

    /**
     * 继续播放。
     *
     */
    public void resumePlayback() {
        // The network check applies only to starts from position 0. onPrepared clears seekPosition
        // before calling here, so a start right after preparing is always checked. playbackGuard
        // is read without a null check, so it must be set before this branch can run.
        if (seekPosition == 0 && !NetToolUtil.isNetworkAvailable(context) && !playbackGuard.canPlayWithoutNetwork()) {
            playbackGuard.onPlaybackBlocked();

            return;
        }

        Log.i("nadiee", "resumePlayback mState:" + state);
        if (mediaPlayer == null) {
            return;
        } else if (state == STATE_PAUSED || state == STATE_INITIALIZED) {
            Log.i("nadiee", "resumePlayback -1");
            cancelProgressTask();
            startProgressTask();
            mediaPlayer.start();
            state = STATE_PLAYING;
            notifyStateChanged(state, 0, 0);
        }
    }

    /**
     * 暂停播放。
     */
    public void pausePlayback() {
        // Accepting STATE_FINISHED lets onCompletion turn a finished clip into a paused one.
        if (mediaPlayer != null && (state == STATE_PLAYING || state == STATE_INITIALIZED || state == STATE_FINISHED)) {
            cancelProgressTask();
            mediaPlayer.pause();
            state = STATE_PAUSED;
            notifyStateChanged(state, 0, 0);
        }
    }

    /**
     * 释放播放器资源。
     */
    public synchronized void release() {
        // release is synchronized on this player, the same lock the progress task takes, so the
        // task never reads the player while it is being released. After release it sees null.
        if (mediaPlayer != null) {
            cancelProgressTask();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    private void cancelProgressTask() {
        if (progressTask != null) {
            progressTask.cancel();
            progressTask = null;
        }
        // A cancelled Timer cannot schedule again, so the timer is dropped here and
        // startProgressTask creates a fresh one.
        if (progressTimer != null) {
            progressTimer.cancel();
            progressTimer = null;
        }
    }

    private void startProgressTask() {
        if (progressTask != null) {
            progressTask.cancel();
        }
        progressTask = new TimerTask() {
            @Override
            public void run() {
                synchronized (VideoPlayer.this) {
                    // Updates are skipped while the user drags the SeekBar, so the thumb is not
                    // pulled back.
                    if (!isDragging) {
                        if (mediaPlayer != null) {
                            if (mediaPlayer.getVideoHeight() == 0) {
                                progressBar.setProgress(mediaPlayer.getCurrentPosition());
                            } else {
                                progressBar.setProgress(mediaPlayer.getCurrentPosition());
                            }
                        }
                    }
                }
            }
        };
        if (progressTimer != null)
            progressTimer.cancel();
        progressTimer = new Timer();
        // The task runs at once and then every 10 ms on the Timer's own thread.
        progressTimer.schedule(progressTask, 0, 10);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceReady = true;
        mediaPlayer.setDisplay(surfaceHolder);
        // Resumes only playback that was paused for lack of a surface, and the flag is cleared in
        // every case.
        if (state == STATE_PAUSED && resumeOnSurface) {
            resumePlayback();
        }
        resumeOnSurface = false;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int pFormat, int pWidth, int pHeight) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceReady = false;
        mediaPlayer.setDisplay(null);
        if (state == STATE_PLAYING) {
            resumeOnSurface = true;
            pausePlayback();
        }
    }

    @Override
    public void onSeekComplete(MediaPlayer arg0) {
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        int videoWidth = mp.getVideoWidth();
        int videoHeight = mp.getVideoHeight();
        if (playerCallback != null) {
            playerCallback.onVideoSizeChanged(videoWidth, videoHeight);
        }
        cancelProgressTask();
        if (progressBar != null) {
            startProgressTask();
            // Duration and getCurrentPosition are both in milliseconds, so progress values map
            // directly onto this maximum.
            progressBar.setMax(mediaPlayer.getDuration());
        }
        // The state must be INITIALIZED before the calls below, because both resumePlayback and
        // pausePlayback accept it.
        state = STATE_INITIALIZED;
        notifyStateChanged(state, 0, 0);
        if (seekPosition != 0) {
            mediaPlayer.seekTo(seekPosition);
            seekPosition = 0;
        }

        // autoPlay is one-shot. Without a surface the player is paused and marked to start in
        // surfaceCreated, and without autoplay it ends up STATE_PAUSED.
        if (autoPlay) {
            autoPlay = false;
            if (surfaceReady) {
                resumePlayback();
            } else {
                resumeOnSurface = true;
                pausePlayback();
            }
        } else {
            pausePlayback();
        }
    }

    @Override
    public boolean onInfo(MediaPlayer arg0, int what, int extra) {
        return false;
    }

    @Override
    public boolean onError(MediaPlayer arg0, int what, int extra) {
        state = STATE_ERROR;
        notifyStateChanged(state, what, extra);
        // Returning true marks the error as handled, so MediaPlayer does not go on to call
        // onCompletion.
        return true;
    }

    /**
     * Listeners see STATE_FINISHED and then STATE_PAUSED from pausePlayback. The player is then
     * rewound to 0 and the bar reset.
     */
    @Override
    public void onCompletion(MediaPlayer arg0) {
        state = STATE_FINISHED;
        notifyStateChanged(state, 0, 0);
        pausePlayback();
        if (mediaPlayer != null) {
            mediaPlayer.seekTo(0);
        }
        if (progressBar != null)
            progressBar.setProgress(0);
    }

    @Override
    public void onBufferingUpdate(MediaPlayer arg0, int percent) {
        // percent runs from 0 to 100 and is scaled to the bar's maximum; for example, max 120000
        // at 25 percent gives 30000.
        int secondaryProgress = (progressBar.getMax() * percent) / 100;
        progressBar.setSecondaryProgress(secondaryProgress);
    }
}
