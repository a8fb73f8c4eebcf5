/*
 * Full-screen video player that plays one stream in a native video view, lets the user switch
 * between definition variants, and sends playback stats. launch() asks VideoReadyHandler whether
 * the native libraries are installed and either starts this activity or shows a download dialog,
 * with download progress routed through the static downloadHandler. Starting playback is
 * serialized on a background HandlerThread: PlaybackHandler waits on lock until playerStatus is
 * idle, and the completion and error callbacks set it back to idle and notify. All view changes go
 * through uiHandler messages on the main thread. onCreate must call loadUrls before initViews, and
 * must create playbackHandler before onResume posts MSG_PLAY.
 */
package com.dallevex.sylavio.activity.baiduvideo;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.Process;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.baidu.cyberplayer.core.BVideoView;
import com.dallevex.sylavio.R;
import com.dallevex.sylavio.activity.web.AnimationHandler;
import com.dallevex.sylavio.activity.web.VideoPlayerActivity;
import com.dallevex.sylavio.activity.web.service.Utils;
import com.sylavio.base.AppExecutors;
import com.sylavio.model.entity.JsToJavaResponse.ClearItem;
import com.sylavio.util.NetToolUtil;
import com.sylavio.util.Preferences;
import com.sylavio.util.StringUtil;
import com.sylavio.util.ToastUtil;
import com.sylavio.util.network.HttpClientHolder;
import com.umeng.message.PushAgent;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own click listener and as the video view's prepared, completion, error, info and
 * buffer listener, so the player callbacks drive the state machine kept in playerStatus.
 */
public class VideoPlayingActivity extends Activity implements View.OnClickListener, BVideoView.OnCompletionListener,
        BVideoView.OnErrorListener, BVideoView.OnInfoListener, BVideoView.OnPlayingBufferCacheListener,
        BVideoView.OnPreparedListener {
    /**
     * Definition codes from the intent. initViews checks the matching radio button for each of
     * them, and checks none for any other value.
     */
    private final int fluentDefinition = 0, standardDefinition = 1, highDefinition = 2, originalDefinition = 3;
    /**
     * uiHandler message codes. They are kept apart from HiidoHandler's 0 to 3, because uiHandler
     * also handles MSG_PROGRESS (2) and MSG_UPDATE_PLAY_PAUSE (3).
     */
    private final int msgShowControls = 4, msgHideControls = 5, msgShowLoading = 6,
            msgHideLoading = 7, msgHideVolumeOverlay = 8, msgPlayError = 9,
            msgFinish = 100;
    /**
     * Current layout mode, flipped by the full-screen button through setFullScreen.
     */
    private boolean fullScreen = true;
    /**
     * For volume, brightness and seek gestures, -1 means no drag is in progress. The first scroll
     * event records the starting value, and ACTION_UP in onTouchEvent resets it to -1.
     */
    private int startVolume = -1;
    private float startBrightness = -1;
    private Context context;
    private String videoUrl;
    private String videoId;
    private int definition;
    private String currentDefinitionName;
    private List<ClearItem> clearItems;
    /**
     * Maps a definition name to the one URL that loadUrls picked for it. Its keys decide which
     * radio buttons are shown and which URL a selection switches to.
     */
    private Map<String, String> clearUrls = new HashMap<String, String>();
    private BVideoView videoView;
    private ImageView startButton;
    private ImageView closeButton;
    private ImageView fullScreenButton;
    private TextView definitionText;
    private AudioManager audioManager;
    private LinearLayout controlLayout, loadingLayout,
            titleLayout;
    private RadioGroup clearGroup;
    private RadioButton originalRadio, highRadio, standardRadio, fluentRadio;
    private SeekBar seekBar;
    private GestureDetector gestureDetector;
    private TextView currentTimeText, totalTimeText;
    private int maxVolume, seekTarget;
    private int startProgress = -1;

    private View operationView;
    private ImageView operationBg;
    private ImageView operationPercent;

    /**
     * Position saved in onPause. The next MSG_PLAY seeks to it once and then sets it back to 0, so
     * a later restart begins from the start.
     */
    private int savedPosition = 0;

    private enum PLAYER_STATUS {
        PLAYER_IDLE, PLAYER_PREPARING, PLAYER_PREPARED,
    };

    /**
     * Written by the event thread, the player callbacks and the UI. MSG_PLAY blocks on lock until
     * this is PLAYER_IDLE.
     */
    private PLAYER_STATUS playerStatus = PLAYER_STATUS.PLAYER_IDLE;
    private final Object lock = new Object();
    /**
     * Set when a definition change stops a prepared player. onCompletion then posts MSG_PLAY for
     * the new URL instead of closing the activity.
     */
    private boolean switchingDefinition;
    /**
     * Set when onPause stops playback. onCompletion then only clears it, so the activity is not
     * finished.
     */
    private boolean stoppedOnPause;
    private Dialog dialog;
    private PowerManager.WakeLock wakeLock = null;

    private String userId;
    private String videoTitle;
    private String remoteTitle;
    private String channelId;
    private String sourceName;
    /**
     * Makes sure the play stat is sent at most once per fetch of video info. fetchVideoInfo resets
     * it and reportStat sets it.
     */
    private boolean statSent;
    private PlaybackHandler playbackHandler;
    private HandlerThread eventThread;

    /**
     * Static so the download callbacks can reach the dialog before any activity exists. launch()
     * replaces both on each call and onDestroy clears them.
     */
    static Handler downloadHandler;
    private static VideoReadyHandler readyHandler;

    /**
     * Entry point used by callers. The video id, URL, title, definition code and definition list
     * all travel as intent extras, and the list must be Serializable.
     */
    public static void launch(final Context context, final String videoId,
                              final String videoUrl, final String title, final int definition,
                              final List<ClearItem> items) {
        // Download messages: -1 opens VideoPlayerActivity with the same extras, 200 reports that
        // the install succeeded, 0 to 100 update the progress dialog, and any other value is a
        // failure code.
        downloadHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case -1:
                        // start video player
                        Intent intent = new Intent(context, VideoPlayerActivity.class);
                        intent.putExtra("vid", videoId);
                        intent.putExtra("uri", videoUrl);
                        intent.putExtra("title", title);
                        intent.putExtra("definition", definition);
                        intent.putExtra("items", (Serializable) items);
                        context.startActivity(intent);
                        break;
                    case 200:
                        // install success.
                        ToastUtil.showSingleToastResId(
                                context.getApplicationContext(),
                                R.string.videoso_download_success);
                        readyHandler.dismissDialog();
                        break;
                    default:
                        if (msg.what >= 0 && msg.what <= 100) { //  progress >=0 and progress<=100
                            // show dialog and update progress
                            readyHandler.showConfirmDialog(context, msg.what);
                        } else {
                            // download failed
                            ToastUtil.showSingleToast(
                                    context.getApplicationContext(),
                                    VideoReadyHandler.DownloadResultType.getName(msg.what));
                            readyHandler.dismissDialog();
                            readyHandler.showConfirmDialog(context, -2);
                        }
                        break;

                }
            }
        };

        readyHandler = new VideoReadyHandler(context, downloadHandler);
        // When the libraries are present, the native library directory is set once per process,
        // guarded by the static libsLoaded flag, and this activity is started. Otherwise the
        // confirm dialog is shown in mode -1 so the user can download them.
        if (readyHandler.areLibsInstalled()) {
            if (!VideoReadyHandler.libsLoaded) {
                VideoReadyHandler.libsLoaded = true;
                BVideoView.setNativeLibsDirectory(VideoReadyHandler
                        .filesDir);
            }
            final Intent intent = new Intent(context, VideoPlayingActivity.class);
            intent.putExtra("vid", videoId);
            intent.putExtra("uri", videoUrl);
            intent.putExtra("title", title);
            intent.putExtra("definition", definition);
            intent.putExtra("items", (Serializable) items);
            context.startActivity(intent);
        } else {
            readyHandler.showConfirmDialog(context, -1);
        }
    }

    /**
     * Main-thread handler for every view change that player callbacks or background threads ask
     * for.
     */
    @SuppressLint("HandlerLeak")
    Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case msgShowControls:
                    showControls();
                    break;
                case msgHideControls:
                    hideControls();
                    break;
                case msgShowLoading:
                    loadingLayout.setVisibility(View.VISIBLE);
                    break;
                case msgHideLoading:
                    loadingLayout.setVisibility(View.GONE);
                    break;
                // Refreshes both time labels and the seek bar, then posts itself again 200 ms
                // later. The loop runs until onCompletion, onError or a seek-bar drag removes the
                // pending message.
                case HiidoHandler.MSG_PROGRESS: {
                    int position = videoView.getCurrentPosition();
                    int duration = videoView.getDuration();
                    showTime(currentTimeText, position);
                    showTime(totalTimeText, duration);
                    seekBar.setMax(duration);
                    seekBar.setProgress(position);
                    uiHandler.sendEmptyMessageDelayed(HiidoHandler.MSG_PROGRESS,
                            200);
                    break;
                }
                // Sets the button icon from the player's real state, which can differ from the
                // icon set optimistically in onClick.
                case HiidoHandler.MSG_UPDATE_PLAY_PAUSE:
                    if (videoView.isPlaying()) {
                        startButton.setImageResource(R.drawable.video_pause);
                    } else {
                        startButton.setImageResource(R.drawable.video_play);
                    }
                    break;
                case msgHideVolumeOverlay: {
                    operationView.setVisibility(View.GONE);
                    break;
                }
                // arg1 and arg2 carry the what and extra codes that onError received.
                case msgPlayError: {
                    int what = msg.arg1, extra = msg.arg2;

                    // 非网络地址播放失败时，提示改用流畅版本并退出
                    if (!videoUrl.contains("http")) {

                        // Whatever definition was playing, the fluent definition is stored as the
                        // preference and the activity closes. The next launch then plays the
                        // fluent variant.
                        if ("流畅".equals(currentDefinitionName)) {
                            ToastUtil.showSingleToast(context,
                                    String.format("视频播放错误: (%d, %d)", what, extra));
                        } else {
                            ToastUtil
                                    .showSingleToast(
                                            context,
                                            String.format(
                                                    "视频播放错误: (%d, %d),当前手机无法播放%s视频，请下载流畅版本",
                                                    what, extra, currentDefinitionName));
                        }
                        Preferences.VideoPrefs.setPlayDefinition(VideoPlayingActivity.this,
                                "流畅");
                        finish();

                    } else {
                        // With no network, only a toast is shown and the activity stays open, so
                        // the user can retry with the start button.
                        if (!NetToolUtil.isNetworkAvailable(context)) {
                            String tip = getString(R.string.comment_check_network);
                            ToastUtil.showSingleToast(context, tip);
                        } else {
                            // If a fluent URL exists and is not the current one, checking its
                            // radio button fires the definition listener, which switches videoUrl
                            // and restarts playback. Otherwise the error is shown and the activity
                            // closes.
                            if (clearUrls.containsKey("流畅")
                                    && !VideoPlayingActivity.this.currentDefinitionName
                                    .equals("流畅")) {
                                ToastUtil.showSingleToast(
                                        context,
                                        "当前手机不支持"
                                                + currentDefinitionName
                                                + "播放，已为您切换到流畅模式。");
                                fluentRadio.setChecked(true);

                            } else {
                                ToastUtil.showSingleToast(context, String
                                        .format("视频播放错误: (%d, %d)", what, extra));
                                finish();
                            }
                        }
                    }
                    break;
                }
                // Posted one second after natural completion.
                case msgFinish:
                    finish();
                    break;
            }
        }
    };

    /**
     * Runs on eventThread, so the blocking wait in MSG_PLAY never stalls the UI thread.
     */
    class PlaybackHandler extends Handler {
        public PlaybackHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Waits until an earlier playback has reached idle through onCompletion or
                // onError, which call notify. If onDestroy interrupts the thread during the wait,
                // the handler returns without starting.
                case HiidoHandler.MSG_PLAY: {
                    synchronized (lock) {
                        while (playerStatus != PLAYER_STATUS.PLAYER_IDLE) {
                            try {
                                lock.wait();
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                                return;
                            }
                        }
                    }

                    videoView.setVideoPath(videoUrl);
                    // The saved position is applied before start(), so playback after a pause
                    // resumes close to where it stopped.
                    if (savedPosition > 0) {
                        videoView.seekTo(savedPosition);
                        savedPosition = 0;
                    }
                    videoView.showCacheInfo(false);
                    videoView.start();
                    // Loading stays visible until onPrepared hides it and sets the status to
                    // PLAYER_PREPARED.
                    playerStatus = PLAYER_STATUS.PLAYER_PREPARING;
                    uiHandler.sendEmptyMessage(msgShowLoading);
                    break;
                }
                case HiidoHandler.MSG_STOP: {
                    videoView.stopPlayback();
                    break;
                }
            }
        }
    }

    /**
     * Holds message codes only. 0 and 1 go to PlaybackHandler, and 2 and 3 go to uiHandler.
     */
    static class HiidoHandler {
        public final static int MSG_PROGRESS = 2;
        public final static int MSG_UPDATE_PLAY_PAUSE = 3;
        public final static int MSG_PLAY = 0;
        public final static int MSG_STOP = 1;
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.video_playing);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        context = this;
        // An empty stored id means none has been saved yet. The string of a random double, such as
        // "0.42", then becomes the id and is saved for later launches.
        String storedId = loadUserId();
        if (storedId.equals("")) {
            userId = Double.toString(Math.random());
            saveUserId();
        } else {
            userId = storedId;
        }

        Intent intent = getIntent();
        videoId = intent.getStringExtra("vid");
        videoTitle = intent.getStringExtra("title");
        videoUrl = intent.getStringExtra("uri");
        // A missing definition extra defaults to 0, the fluent code.
        definition = intent.getIntExtra("definition", 0);
        clearItems = (List<ClearItem>) intent.getSerializableExtra("items");
        // Must run before initViews. It can replace definition and videoUrl with the user's
        // preferred variant, and initViews reads both values and clearUrls.
        loadUrls();

        initViews();

        // Background-priority thread whose looper runs PlaybackHandler. onDestroy interrupts and
        // quits it.
        eventThread = new HandlerThread("video player event handler thread",
                Process.THREAD_PRIORITY_BACKGROUND);
        eventThread.start();
        playbackHandler = new PlaybackHandler(eventThread.getLooper());

        // Info is fetched only when a video id was given, so without one no stats are sent.
        if (!StringUtil.isEmpty(videoId)) {
            fetchVideoInfo();
        }

        PushAgent.getInstance(this).onAppStart();
    }

    /**
     * Only a prepared player is stopped. Its position is kept for the next MSG_PLAY, and
     * stoppedOnPause stops onCompletion from finishing the activity.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (playerStatus == PLAYER_STATUS.PLAYER_PREPARED) {
            savedPosition = videoView.getCurrentPosition();
            stoppedOnPause = true;
            videoView.stopPlayback();
        }
    }

    /**
     * Every resume, including the first after onCreate, posts MSG_PLAY. This is what starts
     * playback, and after a pause it waits for the stopped player to reach idle.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (wakeLock != null && !wakeLock.isHeld())
            wakeLock.acquire();
        playbackHandler.sendEmptyMessage(HiidoHandler.MSG_PLAY);
        startButton.setImageResource(R.drawable.video_pause);
    }

    private void initViews() {
        operationView = findViewById(R.id.operation_volume_brightness);
        operationBg = (ImageView) findViewById(R.id.operation_bg);
        operationPercent = (ImageView) findViewById(R.id.operation_percent);
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Maximum music-stream volume, used to turn a drag fraction into a volume step in
        // adjustVolume.
        maxVolume = audioManager
                .getStreamMaxVolume(AudioManager.STREAM_MUSIC);

        gestureDetector = new GestureDetector(this, new GestureListener());

        titleLayout = (LinearLayout) findViewById(R.id.video_title);
        controlLayout = (LinearLayout) findViewById(R.id.video_control);
        loadingLayout = (LinearLayout) findViewById(R.id.video_loading);
        currentTimeText = (TextView) findViewById(R.id.current_time);
        totalTimeText = (TextView) findViewById(R.id.total_time);

        TextView titleText = (TextView) findViewById(R.id.title);
        if (videoTitle != null)
            titleText.setText(videoTitle);

        seekBar = (SeekBar) findViewById(R.id.seek_bar);
        // Position updates pause while the thumb is dragged so they don't fight the user. Release
        // seeks to the chosen progress and restarts the 200 ms refresh loop.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
                showTime(currentTimeText, progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                uiHandler.removeMessages(HiidoHandler.MSG_PROGRESS);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                int progress = seekBar.getProgress();
                videoView.seekTo(progress);
                uiHandler.sendEmptyMessage(HiidoHandler.MSG_PROGRESS);
            }
        });
        startButton = (ImageView) findViewById(R.id.start);
        closeButton = (ImageView) findViewById(R.id.close);
        fullScreenButton = (ImageView) findViewById(R.id.full_screen);

        fullScreenButton.setOnClickListener(this);
        closeButton.setOnClickListener(this);
        startButton.setOnClickListener(this);

        definitionText = (TextView) findViewById(R.id.type_video_tv);
        // The label shows the definition that loadUrls settled on, which may be the preferred one
        // and not the intent's.
        currentDefinitionName = Utils.geDefinitionName(definition);
        definitionText.setText(currentDefinitionName);
        definitionText.setOnClickListener(this);

        clearGroup = (RadioGroup) findViewById(R.id.rg_clear);
        originalRadio = (RadioButton) findViewById(R.id.rb_old);
        highRadio = (RadioButton) findViewById(R.id.rb_high);
        standardRadio = (RadioButton) findViewById(R.id.rb_standard);
        fluentRadio = (RadioButton) findViewById(R.id.rb_fluent);

        // A radio button is shown only for the definitions that have a URL. With no URLs at all,
        // the selector label and every option are hidden.
        if (clearUrls.size() > 0) {
            definitionText.setVisibility(View.VISIBLE);
            fluentRadio.setVisibility(clearUrls.containsKey("流畅") ? View.VISIBLE
                    : View.GONE);
            standardRadio.setVisibility(clearUrls.containsKey("标清") ? View.VISIBLE
                    : View.GONE);
            highRadio.setVisibility(clearUrls.containsKey("高清") ? View.VISIBLE
                    : View.GONE);
            originalRadio.setVisibility(clearUrls.containsKey("原画") ? View.VISIBLE
                    : View.GONE);
        } else {
            definitionText.setVisibility(View.GONE);
            fluentRadio.setVisibility(View.GONE);
            standardRadio.setVisibility(View.GONE);
            highRadio.setVisibility(View.GONE);
            originalRadio.setVisibility(View.GONE);
        }

        // The starting radio is checked before the change listener is attached below, so this
        // first check does not restart playback.
        switch (definition) {
            case fluentDefinition:
                fluentRadio.setChecked(true);
                break;
            case standardDefinition:
                standardRadio.setChecked(true);
                break;
            case highDefinition:
                highRadio.setChecked(true);
                break;
            case originalDefinition:
                originalRadio.setChecked(true);
                break;
        }

        // Sets videoUrl to the chosen variant's URL and keeps the old URL when that variant has
        // none. The resource name is stored as the preference, and loadUrls honours it only if it
        // equals one of the clearUrls keys.
        clearGroup
                .setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(RadioGroup group, int checkedId) {
                        // 操作，先判断是否为播放状态

                        String name = "流畅";
                        switch (checkedId) {
                            case R.id.rb_old: {
                                name = context.getResources().getString(
                                        R.string.video_player_origin);
                                if (clearUrls.containsKey("原画")) {
                                    videoUrl = clearUrls.get("原画");
                                }
                                break;
                            }
                            case R.id.rb_high: {
                                name = context.getResources().getString(
                                        R.string.video_player_high);
                                if (clearUrls.containsKey("高清")) {
                                    videoUrl = clearUrls.get("高清");
                                }
                                break;
                            }
                            case R.id.rb_standard: {
                                name = context.getResources().getString(
                                        R.string.video_player_standard);
                                if (clearUrls.containsKey("标清")) {
                                    videoUrl = clearUrls.get("标清");
                                }
                                break;
                            }
                            case R.id.rb_fluent: {
                                name = context.getResources().getString(
                                        R.string.fluent);
                                if (clearUrls.containsKey("流畅")) {
                                    videoUrl = clearUrls.get("流畅");
                                }
                                break;
                            }
                        }
                        currentDefinitionName = name;
                        definitionText.setText(name);
                        Preferences.VideoPrefs.setPlayDefinition(
                                VideoPlayingActivity.this, name);
                        clearGroup.setVisibility(View.GONE);

                        definitionText.setCompoundDrawablesWithIntrinsicBounds(0,
                                0, R.drawable.video_arrow_up, 0);

                        // A prepared player is stopped, and onCompletion sees switchingDefinition
                        // and posts MSG_PLAY. In any other state MSG_PLAY is posted at once and
                        // waits for idle.
                        if (playerStatus == PLAYER_STATUS.PLAYER_PREPARED) {
                            switchingDefinition = true;
                            videoView.stopPlayback();
                        } else {
                            playbackHandler
                                    .sendEmptyMessage(HiidoHandler.MSG_PLAY);
                        }
                        startButton.setImageResource(R.drawable.video_pause);

                    }
                });

        // Player credentials come from VideoReadyHandler fields and are set before the video view
        // is looked up and given its listeners.
        BVideoView.setAKSK(VideoReadyHandler.apiKey,
                VideoReadyHandler.secretKey);
        videoView = (BVideoView) findViewById(R.id.video_view);
        videoView.setOnPreparedListener(this);
        videoView.setOnCompletionListener(this);
        videoView.setOnErrorListener(this);
        videoView.setOnInfoListener(this);
    }

    /**
     * Rebuilds clearUrls from the intent's definition items. A null or empty list leaves the map
     * empty, which hides the definition selector in initViews.
     */
    private void loadUrls() {
        clearUrls.clear();
        if (clearItems == null || clearItems.size() <= 0) {
            return;
        }

        for (ClearItem cItem : clearItems) {
            if (cItem == null || cItem.getUrls() == null
                    || cItem.getUrls().size() <= 0) {
                continue;
            }

            int len = cItem.getUrls().size();
            // Picks one of the URLs for this definition at random; urlIndex keeps the index within
            // 0..len-1. For example, len 3 and random 0.999 give idx 2. Items with a null or empty
            // URL list, or an unknown definition code, are skipped. A later item with the same
            // code replaces an earlier one.
            final int idx = (int) (Math.random() * len);
            final int urlIndex = (idx >= len) ? len - 1 : idx;
            String url = cItem.getUrls().get(urlIndex);
            if ("350".equals(cItem.getDefinition())) {
                clearUrls.put("流畅", url);
            } else if ("1000".equals(cItem.getDefinition())) {
                clearUrls.put("标清", url);
            } else if ("1300".equals(cItem.getDefinition())) {
                clearUrls.put("高清", url);
            } else if ("yuanhua".equals(cItem.getDefinition())) {
                clearUrls.put("原画", url);
            }
        }
        // 说明正式地址拿到，则重写地址和标示
        if (videoUrl.contains("http")) {
            String preferredName = Preferences.VideoPrefs.getPlayDefinition(context,
                    "流畅");
            // When the preferred name, with fluent as its default, has a URL, it overrides the
            // intent. For example, a stored standard-definition name with a URL present changes
            // definition to that name's type and videoUrl to its URL. Without a URL, both intent
            // values stay.
            if (clearUrls.containsKey(preferredName)) {
                definition = Utils.getDefinitionType(preferredName);
                videoUrl = clearUrls.get(preferredName);
            }
        }

    }

    /**
     * Treats the value as a count of seconds. 3725 gives 1 h, 2 min, 5 s and shows "01:02:05",
     * while 125 gives "02:05", because the hour field is dropped when it is zero.
     */
    private void showTime(TextView view, int duration) {
        int t = duration;
        int hour = t / 3600;
        int minute = t % 3600 / 60;
        int second = t % 60;
        String time = hour != 0 ? String.format("%02d:%02d:%02d", hour, minute,
                second) : String.format("%02d:%02d", minute, second);
        view.setText(time);
    }

    /**
     * Removes pending UI and download messages and drops the static handlers before the activity
     * goes. Interrupting the event thread ends a blocked wait in MSG_PLAY, and quit stops its
     * looper.
     */
    @Override
    protected void onDestroy() {
        if (dialog != null) {
            dialog.dismiss();
        }
        if (uiHandler != null) {
            uiHandler.removeCallbacksAndMessages(null);
        }
        if (downloadHandler != null) {
            downloadHandler.removeCallbacksAndMessages(null);
            downloadHandler = null;
        }
        readyHandler = null;
        eventThread.interrupt();
        eventThread.quit();
        super.onDestroy();
    }

    /**
     * While the loading overlay is visible, only the close button works.
     */
    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (loadingLayout.getVisibility() == View.VISIBLE
                && id != R.id.close) {
            return;
        }
        switch (id) {
            case R.id.full_screen:
                setFullScreen(!fullScreen);
                break;
            case R.id.close:
                finish();
                break;
            case R.id.start:
                // A playing video is paused. From idle a fresh MSG_PLAY is posted, and a paused
                // but prepared player is resumed in place.
                if (videoView.isPlaying()) {
                    startButton.setImageResource(R.drawable.video_play);
                    videoView.pause();
                } else {
                    if (playerStatus == PLAYER_STATUS.PLAYER_IDLE) {
                        startButton.setImageResource(R.drawable.video_pause);
                        playbackHandler.sendEmptyMessage(HiidoHandler.MSG_PLAY);
                    } else {
                        startButton.setImageResource(R.drawable.video_pause);
                        videoView.resume();
                    }
                }
                break;
            // Opening the selector cancels the pending auto-hide of the controls so they stay up
            // while a choice is made. Closing it schedules the hide again after 5 s.
            case R.id.type_video_tv:
                if (clearGroup.getVisibility() == View.GONE) {
                    uiHandler.removeMessages(msgHideControls);
                    clearGroup.setVisibility(View.VISIBLE);
                    definitionText.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                            R.drawable.video_arrow_down, 0);
                } else {
                    clearGroup.setVisibility(View.GONE);
                    definitionText.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                            R.drawable.video_arrow_up, 0);
                    uiHandler.sendEmptyMessageDelayed(msgHideControls, 5000);
                }
                break;

        }
    }

    /**
     * While loading, every touch is consumed and ignored. Otherwise any touch closes an open
     * selector, and the gesture detector gets the event first.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (loadingLayout.getVisibility() != View.VISIBLE) {
            if (clearGroup.getVisibility() == View.VISIBLE) {
                clearGroup.setVisibility(View.GONE);
                definitionText.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                        R.drawable.video_arrow_up, 0);
            }
            if (!gestureDetector.onTouchEvent(event)) {
                // Finger-up ends a drag. The start values are cleared so the next drag measures
                // from the current level, and the overlay hides after 500 ms.
                if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) {
                    startVolume = -1;
                    startBrightness = -1;
                    startProgress = -1;
                    uiHandler.removeMessages(msgHideVolumeOverlay);
                    uiHandler.sendEmptyMessageDelayed(msgHideVolumeOverlay, 500);
                }
                return super.onTouchEvent(event);
            }
            return true;
        } else {
            return true;
        }
    }

    /**
     * Sets idle under lock and wakes a waiting MSG_PLAY. The flags then choose the next step:
     * restart after a definition switch, do nothing after a pause stop, or finish one second after
     * the video really ends.
     */
    @Override
    public void onCompletion() {
        synchronized (lock) {
            playerStatus = PLAYER_STATUS.PLAYER_IDLE;
            lock.notify();
        }
        uiHandler.removeMessages(HiidoHandler.MSG_PROGRESS);
        if (switchingDefinition) {
            switchingDefinition = false;
            playbackHandler.sendEmptyMessage(HiidoHandler.MSG_PLAY);
        } else if (stoppedOnPause) {
            stoppedOnPause = false;
        } else {
            uiHandler.sendEmptyMessage(HiidoHandler.MSG_UPDATE_PLAY_PAUSE);
            uiHandler.sendEmptyMessageDelayed(msgFinish, 1000);
        }
    }

    /**
     * Sets idle and wakes a waiting MSG_PLAY in the same way as onCompletion, stops the progress
     * loop, hides loading and passes the codes to msgPlayError. Returning true marks the error as
     * handled here.
     */
    @Override
    public boolean onError(int what, int extra) {
        synchronized (lock) {
            playerStatus = PLAYER_STATUS.PLAYER_IDLE;
            lock.notify();
        }
        uiHandler.removeMessages(HiidoHandler.MSG_PROGRESS);
        uiHandler.sendEmptyMessage(msgHideLoading);
        uiHandler.sendEmptyMessage(HiidoHandler.MSG_UPDATE_PLAY_PAUSE);
        Message msg = new Message();
        msg.what = msgPlayError;
        msg.arg1 = what;
        msg.arg2 = extra;
        uiHandler.sendMessage(msg);
        return true;
    }

    @Override
    public void onPlayingBufferCache(int percent) {

    }

    /**
     * Loading is shown only after 1 s of buffering, so short stalls do not flash the overlay.
     * Buffering end cancels that pending show and hides loading.
     */
    @Override
    public boolean onInfo(int what, int extra) {
        switch (what) {

            case 701: // buffering start
                uiHandler.removeMessages(msgHideLoading);
                uiHandler.sendEmptyMessageDelayed(msgShowLoading, 1000);
                break;
            case 702: // buffering end
                uiHandler.removeMessages(msgShowLoading);
                uiHandler.sendEmptyMessage(msgHideLoading);
                break;

            default:
        }
        return true;
    }

    /**
     * Starts the progress loop and hides the controls after 500 ms. The play stat is sent here if
     * video info arrived before preparation. Otherwise fetchVideoInfo sends it later.
     */
    @Override
    public void onPrepared() {
        playerStatus = PLAYER_STATUS.PLAYER_PREPARED;
        uiHandler.sendEmptyMessage(msgHideLoading);
        uiHandler.sendEmptyMessage(HiidoHandler.MSG_PROGRESS);
        uiHandler.removeMessages(msgHideControls);
        uiHandler.sendEmptyMessageDelayed(msgHideControls, 500);
        if (!statSent) {
            reportStat(false);
        }
    }

    /**
     * delta is the upward drag as a fraction of screen height, applied to the volume at drag
     * start. With max 15, start 5 and delta 0.4, the index is 6 + 5 = 11, clamped to 0..max. An
     * overlay full width of 300 then gives a bar 300 * 11 / 15 = 220 wide.
     */
    private void adjustVolume(float delta) {
        if (startVolume == -1) {
            startVolume = audioManager
                    .getStreamVolume(AudioManager.STREAM_MUSIC);
            if (startVolume < 0)
                startVolume = 0;
            operationBg.setImageResource(R.drawable.video_pop_volum);
            operationView.setVisibility(View.VISIBLE);
        }
        int index = (int) (maxVolume * delta) + startVolume;
        if (index > maxVolume)
            index = maxVolume;
        else if (index < 0)
            index = 0;
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, index, 0);
        android.view.ViewGroup.LayoutParams lp = operationPercent
                .getLayoutParams();
        lp.width = findViewById(R.id.operation_full).getLayoutParams().width
                * index / maxVolume;
        operationPercent.setLayoutParams(lp);
    }

    private void adjustBrightness(float delta) {
        // A window brightness of zero or below, as with the default override of -1, is treated as
        // 0.5 so the drag has a real starting point.
        if (startBrightness < 0) {
            startBrightness = getWindow().getAttributes().screenBrightness;
            if (startBrightness <= 0.00f)
                startBrightness = 0.50f;
            if (startBrightness < 0.01f)
                startBrightness = 0.01f;
            operationBg.setImageResource(R.drawable.video_pop_light);
            operationView.setVisibility(View.VISIBLE);
        }
        WindowManager.LayoutParams lpa = getWindow().getAttributes();
        // For example, start 0.5 and delta 0.3 give 0.8, clamped to 0.01..1.0. With a full width
        // of 300, the bar is then 240 wide.
        lpa.screenBrightness = startBrightness + delta;
        if (lpa.screenBrightness > 1.0f)
            lpa.screenBrightness = 1.0f;
        else if (lpa.screenBrightness < 0.01f)
            lpa.screenBrightness = 0.01f;
        getWindow().setAttributes(lpa);

        android.view.ViewGroup.LayoutParams lp = operationPercent
                .getLayoutParams();
        lp.width = (int) (findViewById(R.id.operation_full).getLayoutParams().width * lpa.screenBrightness);
        operationPercent.setLayoutParams(lp);
    }

    private void seekByGesture(float delta) {
        // Each scroll step shows the controls and pushes their auto-hide back to 5 s, so they stay
        // up during the drag.
        uiHandler.sendEmptyMessage(msgShowControls);
        uiHandler.removeMessages(msgHideControls);
        uiHandler.sendEmptyMessageDelayed(msgHideControls, 5000);
        // delta is the horizontal drag as a fraction of screen width, applied to the seek-bar
        // progress at the start of the gesture. For example, with max 600, progress 100 and delta
        // 0.1, the target is 160. It is clamped to 0..max.
        if (startProgress == -1)
            startProgress = seekBar.getProgress();
        seekTarget = (int) (seekBar.getMax() * delta)
                + startProgress;
        if (seekTarget < 0)
            seekTarget = 0;
        else if (seekTarget > seekBar.getMax())
            seekTarget = seekBar.getMax();
        videoView.seekTo(seekTarget);
    }

    /**
     * Controls count as visible when the bottom control layout is visible. The title layout is
     * animated along with it.
     */
    private boolean isControlsVisible() {
        return controlLayout.getVisibility() == View.VISIBLE;
    }

    /**
     * Animates only on a real change, so repeated show or hide messages do not replay the
     * animation.
     */
    private void showControls() {
        if (!isControlsVisible()) {
            AnimationHandler.display(controlLayout, AnimationHandler.BOTTOM_TO_TOP);
            AnimationHandler.display(titleLayout, AnimationHandler.TOP_TO_BOTTOM);
        }
    }

    private void hideControls() {
        if (isControlsVisible()) {
            AnimationHandler
                    .disappear(controlLayout, AnimationHandler.TOP_TO_BOTTOM);
            AnimationHandler.disappear(titleLayout,
                    AnimationHandler.BOTTOM_TO_TOP);
        }

    }

    /**
     * Full screen fills the parent. Windowed mode uses the video width and the current view height
     * when both fit the screen, and falls back to half the screen otherwise. For a 1080x1920
     * display that gives 540x960.
     */
    private void setFullScreen(boolean fullScreen) {
        ViewGroup.LayoutParams lp = videoView.getLayoutParams();
        if (fullScreen) {
            this.fullScreen = true;
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
            fullScreenButton.setImageResource(R.drawable.video_full_screen_back);
        } else {
            int width = videoView.getVideoWidth();
            int height = videoView.getHeight();
            DisplayMetrics dm = getResources().getDisplayMetrics();
            if (width > 0 && width <= dm.widthPixels && height > 0
                    && height <= dm.heightPixels) {
                lp.width = width;
                lp.height = height;
            } else {
                lp.width = dm.widthPixels / 2;
                lp.height = dm.heightPixels / 2;
            }
            this.fullScreen = false;
            fullScreenButton.setImageResource(R.drawable.video_full_screen);
        }
        videoView.setLayoutParams(lp);
    }

    /**
     * Runs on the shared executor. A null response stops the work silently.
     */
    private void fetchVideoInfo() {
        AppExecutors.getInstance()
                .getExecutor().execute(new Runnable() {
            @Override
            public void run() {

                String url = "http://videoinfo.example/index.php?r=play/baseinfo&vid="
                        + videoId;
                String result = HttpClientHolder.get(context, url);
                if (result == null) {
                    return;
                }
                JSONObject json;
                try {
                    // All three fields are required, and a missing one throws JSONException, so no
                    // stats are sent. On success the load stat is always sent, and the play stat
                    // only if the player is already prepared, because reportStat checks that.
                    json = new JSONObject(result);
                    remoteTitle = json.getString("title");
                    channelId = json.getString("channel_id");
                    sourceName = json.getString("source_name");
                    statSent = false;
                    reportStat(true);
                    reportStat(false);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * A confirmed single tap toggles the controls, and showing them also schedules their hide
     * after 5 s.
     */
    private class GestureListener extends
            GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            if (isControlsVisible()) {
                uiHandler.sendEmptyMessage(msgHideControls);
            } else {
                uiHandler.sendEmptyMessage(msgShowControls);
                uiHandler.sendEmptyMessageDelayed(msgHideControls, 5000);
            }
            return super.onSingleTapConfirmed(e);
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                                float distanceY) {
            if (e1 != null && e2 != null) {
                float oldX = e1.getX(), oldY = e1.getY();
                int y = (int) e2.getRawY();
                int x = (int) e2.getRawX();

                Display display = getWindowManager().getDefaultDisplay();
                int windowWidth = display.getWidth();
                int windowHeight = display.getHeight();

                if (oldX > windowWidth * 4.0 / 5.0)
                    adjustVolume((oldY - y) / windowHeight);
                else if (oldX < windowWidth / 5.0)
                    adjustBrightness((oldY - y) / windowHeight);
                else
                    seekByGesture((x - oldX) / windowWidth);
            }
            return super.onScroll(e1, e2, distanceX, distanceY);
        }

    }

    /**
     * Synchronized on the activity because it is called from the main thread in onPrepared and
     * from the executor in fetchVideoInfo. Nothing is sent until remoteTitle has been fetched. The
     * play stat needs a prepared player and goes out once per fetch.
     */
    private void reportStat(boolean isLoad) {
        synchronized (this) {
            if (remoteTitle == null) {
                return;
            }

            if (!isLoad && playerStatus != PLAYER_STATUS.PLAYER_PREPARED) {
                return;
            }

            if (!isLoad && statSent) {
                return;
            }

            if (!isLoad)
                statSent = true;

            // The load stat and the play stat use different event and path values, but they go to
            // the same two endpoints.
            final String event, path;
            if (isLoad) {
                event = "webduowanvideoload";
                path = "play/load";
            } else {
                event = "webduowanvideo";
                path = "play/do";
            }

            AppExecutors.getInstance()
                    .getExecutor().execute(new Runnable() {

                // The title is URI-encoded, while the id, user id and channel are appended
                // unchanged. Responses are ignored.
                @Override
                public void run() {
                    String uri = "http://counter.example/c.gif?act=" + event
                            + "&vid=" + videoId + "&vname=" + Uri.encode(remoteTitle)
                            + "&time=" + System.currentTimeMillis() + "&ui="
                            + userId + "&channel=" + channelId
                            + "&lp=&laiyuanv3=mcandroid&prevurl=";
                    HttpClientHolder.get(context, uri);
                }

            });

            AppExecutors.getInstance()
                    .getExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    String uri = "http://playlog.example/index.php?r="
                            + path + "&vid=" + videoId
                            + "&type=web&laiyuanv3=vhuyamcandroid&channelId="
                            + channelId + "&source_url=";
                    HttpClientHolder.get(context, uri);
                }
            });
        }
    }

    /**
     * Stores the generated id under "userid" so loadUserId returns it on later launches.
     */
    private void saveUserId() {
        SharedPreferences preferences = context.getSharedPreferences(
                "com_duowan_melvator_playvideo_hiido_ui", Context.MODE_APPEND);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("userid", userId);
        editor.commit();
    }

    /**
     * Returns an empty string when no id has been saved, which onCreate takes as a first run.
     */
    private String loadUserId() {
        SharedPreferences preferences = context.getSharedPreferences(
                "com_duowan_melvator_playvideo_hiido_ui", Context.MODE_APPEND);
        return preferences.getString("userid", "");
    }
}
