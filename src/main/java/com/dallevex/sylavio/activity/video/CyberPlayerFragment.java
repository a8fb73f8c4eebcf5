/*
 * Plays one video at a time through a BVideoView, with an ad that can block the main video,
 * selectable definitions, touch gestures for volume, brightness and seeking, and play statistics.
 * Load and play requests go as messages to PlaybackHandler on a background HandlerThread. Before
 * setting a path and starting, that handler waits on playerLock until the player is IDLE;
 * onCompletion and onError set IDLE and notify the lock. View changes go through messageHandler,
 * whose MSG_UPDATE_PROGRESS loop refreshes the time texts, seek bar and danmaku every 500 ms.
 * setVideoInfo uses the views and playbackHandler, so it must come after onCreate and
 * onCreateView.
 */
package com.dallevex.sylavio.activity.video;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.Process;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.LayoutInflater;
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
import com.dallevex.sylavio.MyApplication;
import com.dallevex.sylavio.R;
import com.dallevex.sylavio.activity.baiduvideo.VideoReadyHandler;
import com.dallevex.sylavio.activity.video.danmaku.DanmakuManager;
import com.dallevex.sylavio.activity.web.AnimationHandler;
import com.dallevex.sylavio.activity.web.service.Utils;
import com.sylavio.app.api.ApiHolder;
import com.sylavio.base.AppExecutors;
import com.sylavio.model.entity.video.VideoSimpleInfo;
import com.sylavio.model.entity.video.VideoSourceInfo;
import com.sylavio.model.persistence.VideoDownLoadItem;
import com.sylavio.persistence.VideoDownLoadItemDao;
import com.sylavio.util.AnalyticsUtil;
import com.sylavio.util.NetToolUtil;
import com.sylavio.util.Preferences;
import com.sylavio.util.Preferences.VideoPrefs;
import com.sylavio.util.StringUtil;
import com.sylavio.util.ToastUtil;
import com.sylavio.util.network.HttpClientHolder;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Acts as its own listener for clicks, touches and the BVideoView callbacks. The player callbacks
 * move playerStatus between states, and clicks and gestures turn into messages on messageHandler
 * or playbackHandler rather than acting on the player directly in most cases.
 */
public class CyberPlayerFragment extends BaseVideoFragment implements View.OnClickListener,
        View.OnTouchListener, BVideoView.OnCompletionListener, BVideoView.OnErrorListener,
        BVideoView.OnInfoListener, BVideoView.OnPlayingBufferCacheListener, BVideoView.OnPreparedListener {

    /**
     * Used only in onCreateView to check whether the native player libraries are installed, and
     * cleared in onDestroy.
     */
    private VideoReadyHandler readyHandler;
    private ImageView backButton;
    private BVideoView videoView;
    private ImageView fullScreenButton;
    private ImageView playButton;
    private TextView currentTimeText, totalTimeText;
    private TextView typeVideoText;
    private TextView titleText;
    private SeekBar seekBar;
    private ImageView moreButton;
    private View moreMenu;
    private Dialog dialog;
    private LinearLayout loadingLayout;
    private RadioGroup definitionGroup;
    private RadioButton oldRadio, highRadio, standardRadio, fluentRadio;

    /**
     * Definition index from Utils.getDefinitionType; updateDefinitions checks fluentRadio for 0,
     * standardRadio for 1, highRadio for 2 and oldRadio for 3, and checks none for any other
     * value.
     */
    private int definitionType;
    /**
     * Display name of the current definition; MSG_SHOW_PLAY_ERROR compares it with "流畅" to decide
     * whether a fallback to that definition is still possible.
     */
    private String definitionName;

    /**
     * Codes handled only by PlaybackHandler on the background thread.
     */
    private static final int MSG_LOAD_VIDEO = 0;
    private static final int MSG_STOP_VIDEO = 1;
    private static final int MSG_PLAY_VIDEO = 2;

    /**
     * Shares the value 2 with MSG_PLAY_VIDEO without clashing, because the MSG_LOAD/STOP/PLAY
     * codes go only to playbackHandler and these go only to messageHandler.
     */
    private static final int MSG_UPDATE_PROGRESS = 2;
    /**
     * Reads isPlaying when the message runs, so senders can post it with a delay and get the icon
     * for the player's state at that later time.
     */
    private static final int MSG_UPDATE_PLAY_ICON = 3;
    private static final int MSG_SHOW_CONTROLS = 4;
    private static final int MSG_HIDE_CONTROLS = 5;
    private static final int MSG_SHOW_LOADING = 6;
    private static final int MSG_HIDE_LOADING = 7;
    /**
     * Hides the volume and brightness overlay; onTouch sends it 500 ms after the finger lifts.
     */
    private static final int MSG_HIDE_OPERATION = 8;
    private static final int MSG_SHOW_PLAY_ERROR = 9;
    /**
     * Moves the load report onto messageHandler, where reportPlayStats(true) runs.
     */
    private static final int MSG_REPORT_LOAD_STAT = 10;

    /**
     * Sent one second after a completion that was not caused by a definition switch; its handler
     * chooses between ending the ad, requesting the next video or doing nothing.
     */
    private static final int MSG_AFTER_COMPLETION = 100;

    /**
     * Created and started in onCreate; its looper runs PlaybackHandler, and onDestroy interrupts
     * and quits it.
     */
    private HandlerThread handlerThread;
    private PlaybackHandler playbackHandler;

    private GestureDetector gestureDetector;
    private View operationLayout;
    private ImageView operationBg;
    private ImageView operationPercent;

    private View maskView;
    private AudioManager audioManager;
    /**
     * Upper bound of the music stream, used both to clamp the target volume and to scale the
     * overlay bar in adjustVolume.
     */
    private int maxVolume;
    /**
     * -1 means no volume drag is in progress. The first scroll of a drag captures the current
     * level here, and later scrolls add an offset to it, so the change follows the total drag
     * distance.
     */
    private int savedVolume = -1;
    /**
     * Same -1 sentinel rule as savedVolume, for the window brightness used by adjustBrightness.
     */
    private float savedBrightness = -1.0f;
    /**
     * Last position chosen by seekByGesture, kept inside 0 and the seek bar maximum.
     */
    private int seekTarget;

    /**
     * Source the next load or play request opens. It starts as the source's src, then
     * updateDefinitions or the definition radios may replace it with a mirror URL or a downloaded
     * file path.
     */
    private String videoUrl;
    /**
     * Identifier sent with the statistics requests; created once and kept in shared preferences by
     * saveUserId.
     */
    private String userId;
    /**
     * Maps the keys "流畅", "标清", "高清" and "原画" to a URL or a local file path. updateDefinitions
     * clears and rebuilds it for each video.
     */
    private final Map<String, String> urlMap = new HashMap<String, String>();
    private ArrayList<VideoSourceInfo.DefinitionInfo> definitionList;

    /**
     * Mirrors whether the controls are shown; onClick returns early while it is false, so clicks
     * on hidden controls do nothing.
     */
    private boolean controlsFlag = true;

    // 播放时长
    private int duration = -1;

    /**
     * Position saved by savePositionAndStop and sought to by MSG_LOAD_VIDEO, so a reload after
     * pause or a definition switch continues from there. setVideoInfo resets it to 0.
     */
    private int resumePosition = 0;

    /**
     * Set only when a definition radio stops a preparing or prepared player; onCompletion clears
     * it and reloads instead of treating the stop as the end of the video.
     */
    private boolean switchingDefinition;

    /**
     * IDLE means nothing is loaded or playback has ended or failed; PREPARING is set right after
     * start; PREPARED is set by onPrepared.
     */
    private enum PLAYER_STATUS {
        PLAYER_IDLE, PLAYER_PREPARING, PLAYER_PREPARED
    };

    /**
     * Written from the background thread, from the player callbacks and from onPause paths; the
     * transitions to IDLE are done under playerLock so that a waiting load sees them.
     */
    private PLAYER_STATUS playerStatus = PLAYER_STATUS.PLAYER_IDLE;
    /**
     * PlaybackHandler waits on this while the player is not IDLE; onCompletion and onError notify
     * it.
     */
    private final Object playerLock = new Object();

    private PowerManager.WakeLock wakeLock = null;
    /**
     * Makes reportVideoPlay fire once per video; setVideoInfo clears it.
     */
    private boolean playStatReported = false;
    /**
     * Created without a looper argument, so it runs on the looper of the thread that builds the
     * fragment. Views are changed here even when the request comes from the background thread or a
     * player callback.
     */
    Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Drops messages once the fragment is detached, since every case uses its views or
            // getActivity.
            if (!isAdded())
                return;
            switch (msg.what) {
            case MSG_UPDATE_PROGRESS:
                // Positions are handled as seconds here: setTimeText splits them by 3600 and 60,
                // and the danmaku gets them multiplied by 1000.
                int currentPosition = videoView.getCurrentPosition();
                // The duration is read once and cached, but a reported 0 is turned back into -1 so
                // it is read again next tick. For example, a first tick before the length is known
                // gets 0, shows 00:00 with seek bar max 0, and a later tick reads 300 and keeps
                // it.
                if (duration == -1)
                    duration = videoView.getDuration();
                if (duration == 0)
                    duration = -1;
                int total = duration > 0 ? duration : 0;
                setTimeText(currentTimeText, currentPosition);
                setTimeText(totalTimeText, total);
                seekBar.setMax(total);
                seekBar.setProgress(currentPosition);
                // Without a blocking ad the ad countdown is hidden and the danmaku follows the
                // video position, only while playing. During an ad the countdown is updated from
                // the ad's own position and length, and the danmaku stays paused.
                if (!isAdBlocked()) {
                    if (adTimeText != null)
                        adTimeText.setVisibility(View.GONE);
                    if (videoView != null && videoView.isPlaying())
                        DanmakuManager.getInstance().seekTo(currentPosition * 1000);
                } else {
                    updateAdCountdown(currentPosition, total);
                    DanmakuManager.getInstance().pause();
                }
                // Reschedules itself, so the loop runs until MSG_UPDATE_PROGRESS is removed in
                // onPause, onCompletion, onError or a seek bar drag, or until the fragment is
                // detached.
                messageHandler.sendEmptyMessageDelayed(MSG_UPDATE_PROGRESS, 500);
                break;
            case MSG_UPDATE_PLAY_ICON:
                if (videoView.isPlaying())
                    playButton.setImageResource(R.drawable.video_pause_new);
                else
                    playButton.setImageResource(R.drawable.video_play_new);
                break;
            case MSG_SHOW_CONTROLS:
                showControls();
                break;
            case MSG_HIDE_CONTROLS:
                hideControls();
                break;
            case MSG_SHOW_LOADING:
                loadingLayout.setVisibility(View.VISIBLE);
                DanmakuManager.getInstance().pause();
                break;
            case MSG_HIDE_LOADING:
                loadingLayout.setVisibility(View.GONE);
                DanmakuManager.getInstance().resume();
                break;
            case MSG_HIDE_OPERATION:
                operationLayout.setVisibility(View.GONE);
                break;
            case MSG_SHOW_PLAY_ERROR:
                int arg1 = msg.arg1;
                int arg2 = msg.arg2;
                // A videoUrl containing "http" is handled as a network stream; anything else is
                // handled as a downloaded file.
                if (videoUrl.contains("http")) {
                    if (!NetToolUtil.isNetworkAvailable(getActivity())) {
                        ToastUtil.showSingleToast(getActivity(), getString(R.string.comment_check_network));
                    } else {
                        // If there is no "流畅" URL, or it is already the current definition, only
                        // the error codes can be shown. Otherwise checking fluentRadio fires the
                        // definition listener, which switches videoUrl to the "流畅" URL and
                        // reloads.
                        if (!urlMap.containsKey("流畅")
                                || "流畅".equals(definitionName)) {
                            ToastUtil.showSingleToast(getActivity(), String.format("视频播放错误: (%d, %d)",
                                    arg1, arg2));
                        } else {
                            ToastUtil.showSingleToast(getActivity(), "当前手机不支持" + definitionName
                                    + "播放，已为您切换到流畅模式。");
                            fluentRadio.setChecked(true);
                        }
                    }
                } else {
                    // For a local file no switch is made; the stored preferred definition is set
                    // to "流畅", which later reads of VideoPrefs.getPlayDefinition pick up.
                    if ("流畅".equals(definitionName)) {
                        ToastUtil.showSingleToast(getActivity(),
                                String.format("视频播放错误: (%d, %d)", arg1, arg2));
                    } else {
                        ToastUtil.showSingleToast(getActivity(),
                                String.format("视频播放错误: (%d, %d),当前手机无法播放%s视频，请下载流畅版本",
                                        arg1, arg2, definitionName));
                    }
                    VideoPrefs.setPlayDefinition(getActivity(), "流畅");
                }
                break;
            case MSG_AFTER_COMPLETION:
                // A pending VIP refresh consumes this one completion and clears its flag, so
                // neither the ad nor the next video is started for it.
                if (pendingVipRefresh) {
                    pendingVipRefresh = false;
                    break;
                }
                if (isAdBlocked()) {
                    // The ad is ended only when the fragment is not paused and the ad did not
                    // fail; on failure onAdPlayError has already called endAdAndPlayVideo.
                    if (!fragmentPaused && !adFailed) {
                        endAdAndPlayVideo();
                    }
                } else {
                    if (!fragmentPaused)
                        requestNextVideo();
                }
                break;
            case MSG_REPORT_LOAD_STAT:
                reportPlayStats(true);
                break;
            default:
                break;
            }
        };
    };

    @Override
    protected void startPlayback() {
        // The null check covers a call before onCreate has built the playback thread.
        if (playbackHandler != null)
            playbackHandler.sendEmptyMessage(MSG_LOAD_VIDEO);
    }

    @Override
    public void setVideoInfo(VideoSourceInfo sourceInfo, VideoSimpleInfo videoInfo) {
        // Both arguments are required. A null one shows a toast and closes the hosting activity,
        // but only while the fragment is attached.
        if (sourceInfo != null && videoInfo != null) {
            super.setVideoInfo(sourceInfo, videoInfo);
            // Per-video state is reset here: the resume position and the three statistics flags,
            // so each new video gets its own load, play and first-play reports.
            resumePosition = 0;
            loadStatSent = false;
            playStatSent = false;
            playStatReported = false;
            // Read from this.sourceInfo, the copy stored by super.setVideoInfo, not from the
            // argument.
            vid = this.sourceInfo.vid;
            videoUrl = this.sourceInfo.src;
            super.refreshAdState();
            definitionList = this.sourceInfo.items;
            if (!TextUtils.isEmpty(videoInfo.title)) {
                titleText.setText(videoInfo.title);
            }
            // Runs before MSG_PLAY_VIDEO is queued, so videoUrl is already the URL of the chosen
            // definition or the downloaded file when the background thread opens it.
            updateDefinitions();
            // initViews leaves the play button disabled; it becomes usable only once video info
            // has arrived.
            playButton.setEnabled(true);
            playbackHandler.sendEmptyMessage(MSG_PLAY_VIDEO);
        } else {
            if (isAdded()) {
                ToastUtil.showToast(getActivity().getApplicationContext(), "获取视频播放信息出错");
                getActivity().finish();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A background thread is used because PlaybackHandler blocks in playerLock.wait until the
        // previous playback ends; doing that on the UI thread would freeze the screen.
        handlerThread = new HandlerThread("video player event handler thread",
                Process.THREAD_PRIORITY_BACKGROUND);
        handlerThread.start();
        playbackHandler = new PlaybackHandler(handlerThread.getLooper());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        contentView = inflater.inflate(R.layout.cyber_player_fragment, parent, false);
        contentView.setOnTouchListener(this);
        // loadUserId returns "" when nothing is stored, which marks a first run. A random double
        // turned into a string becomes the stored identifier, for example "0.4375".
        String userId = loadUserId();
        if (userId.equals("")) {
            this.userId = Double.toString(Math.random());
            saveUserId();
        } else {
            this.userId = userId;
        }

        readyHandler = new VideoReadyHandler(getActivity(), null);
        // The native library directory is set once per process, guarded by the static libsLoaded
        // flag, and only when the libraries are installed.
        if (readyHandler.areLibsInstalled()) {
            if (!VideoReadyHandler.libsLoaded) {
                VideoReadyHandler.libsLoaded = true;
                BVideoView.setNativeLibsDirectory(VideoReadyHandler.filesDir);
            }
        }

        // Must run before initViews, which derives definitionName and the definition label from
        // definitionType; "流畅" is the default when no preference is stored.
        definitionType = Utils.getDefinitionType(VideoPrefs.getPlayDefinition(getActivity(),
                "流畅"));
        initViews();
        super.onCreateView(inflater, parent, savedInstanceState);

        // Keeps the screen on for as long as the hosting window carries this flag.
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        return contentView;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Records whether the video was playing at pause time; onResume reloads only in that case.
        vipListening = videoView.isPlaying();
        // Only a prepared player has a meaningful position, so only then is the position saved and
        // playback stopped.
        if (playerStatus == PLAYER_STATUS.PLAYER_PREPARED) {
            savePositionAndStop();
        }
        fragmentPaused = true;
        // Stops the progress loop while paused; onPrepared starts it again after the reload.
        messageHandler.removeMessages(MSG_UPDATE_PROGRESS);
        DanmakuManager.getInstance().pause();
    }

    /**
     * Reads the position before stopping, so the next MSG_LOAD_VIDEO can seek back to it.
     */
    private void savePositionAndStop() {
        resumePosition = videoView.getCurrentPosition();
        videoView.stopPlayback();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (wakeLock != null && !wakeLock.isHeld()) {
            wakeLock.acquire();
        }
        // Drops any completion check still pending, so a completion from before the pause does not
        // end the ad or request the next video after resuming.
        messageHandler.removeMessages(MSG_AFTER_COMPLETION);

        if (!TextUtils.isEmpty(videoUrl) && vipListening) {
            // With an ad blocking playback, a saved position within 2 s of the end counts as
            // finished. For example, duration 300 and resume 299 gives 1, which is under 2, so
            // endAdAndPlayVideo runs instead of reloading.
            if (isAdBlocked() && duration > 0 && duration - resumePosition < 2) {
                endAdAndPlayVideo();
            } else {
                // The reload seeks to resumePosition and the icon shows pause right away, ahead of
                // onPrepared.
                playbackHandler.sendEmptyMessage(MSG_LOAD_VIDEO);
                playButton.setImageResource(R.drawable.video_pause_new);
            }
        }
        fragmentPaused = false;
        // Clearing adLinkOpened lets the next touch during an ad open the ad link again.
        adLinkOpened = false;
    }

    private void initViews() {
        operationLayout = findView(R.id.operation_volume_brightness);
        operationBg = (ImageView) findView(R.id.operation_bg);
        operationPercent = (ImageView) findView(R.id.operation_percent);
        audioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
        maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // Handles scroll and single tap for the whole content view; onTouch feeds it every touch
        // that is not taken by the ad or blocked by loading.
        gestureDetector = new GestureDetector(getActivity(), new GestureListener());

        maskView = findView(R.id.video_mask);
        rightControls = (LinearLayout) findView(R.id.video_title);
        leftControls = (LinearLayout) findView(R.id.video_control);
        loadingLayout = (LinearLayout) findView(R.id.video_loading);
        currentTimeText = (TextView) findView(R.id.current_time);
        totalTimeText = (TextView) findView(R.id.total_time);

        titleText = (TextView) findView(R.id.title);
        seekBar = (SeekBar) findView(R.id.seek_bar);
        moreButton = (ImageView) findView(R.id.more);
        moreButton.setOnClickListener(this);
        moreMenu = findView(R.id.more_menu);

        SeekBar.OnSeekBarChangeListener onSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Seeks to the dragged position and restarts the progress loop that
                // onStartTrackingTouch stopped.
                int currentPosition = seekBar.getProgress();
                videoView.seekTo(currentPosition);
                messageHandler.sendEmptyMessage(MSG_UPDATE_PROGRESS);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Stops the progress loop so its 500 ms updates do not move the thumb out from
                // under the finger.
                messageHandler.removeMessages(MSG_UPDATE_PROGRESS);
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Shows the time under the thumb while dragging; the same callback also fires for
                // programmatic setProgress in the progress loop.
                setTimeText(currentTimeText, progress);
            }
        };
        seekBar.setOnSeekBarChangeListener(onSeekBarChangeListener);
        playButton = (ImageView) findView(R.id.start);
        playButton.setImageResource(R.drawable.video_pause_new);
        backButton = (ImageView) findView(R.id.back);
        fullScreenButton = (ImageView) findView(R.id.full_screen);
        fullScreenButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
        playButton.setOnClickListener(this);
        typeVideoText = (TextView) findView(R.id.type_video_tv);
        // definitionType must already be set from preferences; onCreateView does that before
        // calling here.
        definitionName = Utils.geDefinitionName(definitionType);
        typeVideoText.setText(definitionName);
        typeVideoText.setOnClickListener(this);
        definitionGroup = (RadioGroup) findView(R.id.rg_clear);
        oldRadio = (RadioButton) findView(R.id.rb_old);
        highRadio = (RadioButton) findView(R.id.rb_high);
        standardRadio = (RadioButton) findView(R.id.rb_standard);
        fluentRadio = (RadioButton) findView(R.id.rb_fluent);

        // Sets the player keys before the video view is looked up and given listeners.
        BVideoView.setAKSK(VideoReadyHandler.apiKey, VideoReadyHandler.secretKey);

        videoView = (BVideoView) findView(R.id.video_view);
        // The player callbacks below drive playerStatus and wake the background thread.
        videoView.setOnPreparedListener(this);
        videoView.setOnCompletionListener(this);
        videoView.setOnErrorListener(this);
        videoView.setOnInfoListener(this);

        // Disabled with the play icon until setVideoInfo enables it and starts playback.
        playButton.setEnabled(false);
        playButton.setImageResource(R.drawable.video_play_new);
    }

    /**
     * Rebuilds urlMap from the source's definitions, substitutes a finished download where one
     * matches, picks videoUrl and definitionType, and syncs the label and radios.
     */
    private void updateDefinitions() {
        String loadedUrl = "";
        String loadedName = "";
        String loadedType = "";
        boolean fileExists = false;
        VideoDownLoadItemDao dao = new VideoDownLoadItemDao(getActivity());
        VideoDownLoadItem item = dao.findByVid(vid);
        // A download counts only when its progress is exactly 100 and its file still exists; then
        // its path and definition replace the network choice.
        if (item != null && item.getProgress().intValue() == 100) {
            File file = new File(item.getAddress());
            if (file.exists()) {
                fileExists = true;
                loadedUrl = item.getAddress();
                loadedType = Utils.getCurrentDefinition(item.definitionType);
                loadedName = Utils.geDefinitionName(item.definitionType);
            }
        }

        String url = "";
        urlMap.clear();
        if (definitionList != null && definitionList.size() > 0) {
            int size = 0;
            for (VideoSourceInfo.DefinitionInfo info : definitionList) {
                // Entries that are null or have no URLs are skipped and get no key.
                if (info == null || info.urls == null || info.urls.size() <= 0)
                    continue;
                size = info.urls.size();
                // pick one of the mirror urls at random
                int index = (int) (Math.random() * size);
                // Math.random is below 1, so the index is below size; the clamp only guards the
                // edge. For example, size 3 and random 0.7 give 2.1, cut to index 2.
                if (index >= size)
                    index = size - 1;
                url = info.urls.get(index);
                // For the definition matching the download, the local path replaces the random
                // mirror.
                if (fileExists && info.definition.equals(loadedType)) {
                    url = loadedUrl;
                }
                // Only the codes "350", "1000", "1300" and "yuanhua" are mapped; any other code is
                // ignored.
                if ("350".equals(info.definition)) {
                    urlMap.put("流畅", url);
                } else if ("1000".equals(info.definition)) {
                    urlMap.put("标清", url);
                } else if ("1300".equals(info.definition)) {
                    urlMap.put("高清", url);
                } else if ("yuanhua".equals(info.definition)) {
                    urlMap.put("原画", url);
                }
            }

            // Only a network source picks a definition: a download's own name first, then for a
            // VIP the stored preference, and otherwise "流畅".
            if (videoUrl.contains("http")) {
                String defname = "";
                if (!fileExists) {
                    boolean vip = MyApplication.getInstance().isVip();
                    if (vip) {
                        defname = VideoPrefs.getPlayDefinition(getActivity(), "流畅");
                    } else {
                        defname = "流畅";
                    }
                } else {
                    defname = loadedName;
                }

                // If the chosen name has no URL, videoUrl stays the source URL and definitionType
                // keeps its earlier value.
                if (urlMap.containsKey(defname)) {
                    definitionType = Utils.getDefinitionType(defname);
                    videoUrl = urlMap.get(defname);
                }
            }
        }

        // A radio is shown only for a definition that has a URL; with an empty map the label and
        // all radios are hidden.
        if (urlMap.size() > 0) {
            typeVideoText.setVisibility(View.VISIBLE);
            fluentRadio.setVisibility(urlMap.containsKey("流畅") ? View.VISIBLE
                    : View.GONE);
            standardRadio.setVisibility(urlMap.containsKey("标清") ? View.VISIBLE
                    : View.GONE);
            highRadio.setVisibility(urlMap.containsKey("高清") ? View.VISIBLE
                    : View.GONE);
            oldRadio.setVisibility(urlMap.containsKey("原画") ? View.VISIBLE
                    : View.GONE);
        } else {
            typeVideoText.setVisibility(View.GONE);
            fluentRadio.setVisibility(View.GONE);
            standardRadio.setVisibility(View.GONE);
            highRadio.setVisibility(View.GONE);
            oldRadio.setVisibility(View.GONE);
        }
        definitionName = Utils.geDefinitionName(definitionType);
        typeVideoText.setText(definitionName);
        // Values outside 0 to 3 leave the radio selection unchanged.
        switch (definitionType) {
        case 0:
            fluentRadio.setChecked(true);
            break;
        case 1:
            standardRadio.setChecked(true);
            break;
        case 2:
            highRadio.setChecked(true);
            break;
        case 3:
            oldRadio.setChecked(true);
            break;
        default:
            break;
        }

        definitionGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (!isAdded())
                    return;
                // When checkLogin returns false the choice is reverted to fluentRadio and nothing
                // is reloaded.
                if (!checkLogin()) {
                    definitionName = "流畅";
                    fluentRadio.setChecked(true);
                    return;
                }
                // The displayed name comes from string resources while URLs are looked up by
                // literal keys; a radio with no URL in urlMap changes the name but leaves videoUrl
                // as it was.
                String defName = "流畅";
                switch (checkedId) {
                case R.id.rb_old:
                    defName = getActivity().getResources().getString(R.string.video_player_origin);
                    if (urlMap.containsKey("原画"))
                        videoUrl = urlMap.get("原画");
                    break;
                case R.id.rb_high:
                    defName = getActivity().getResources().getString(R.string.video_player_high);
                    if (urlMap.containsKey("高清"))
                        videoUrl = urlMap.get("高清");
                    break;
                case R.id.rb_standard:
                    defName = getActivity().getResources().getString(R.string.video_player_standard);
                    if (urlMap.containsKey("标清"))
                        videoUrl = urlMap.get("标清");
                    break;
                case R.id.rb_fluent:
                    defName = getActivity().getResources().getString(R.string.fluent);
                    if (urlMap.containsKey("流畅"))
                        videoUrl = urlMap.get("流畅");
                    break;
                default:
                    break;
                }
                definitionName = defName;
                typeVideoText.setText(defName);
                // The stored name is what onCreateView and the VIP path of updateDefinitions read
                // back later.
                VideoPrefs.setPlayDefinition(getActivity(), defName);

                // Closes the definitions list and resets the label's arrow, as hideControls and
                // the more button do.
                definitionGroup.setVisibility(View.GONE);
                typeVideoText.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                        R.drawable.arrow_up, 0);
                // With a prepared or preparing player, the reload is not queued here. Playback is
                // only stopped, and onCompletion sees switchingDefinition and queues
                // MSG_LOAD_VIDEO. For an idle player the load is queued at once.
                switchingDefinition = playerStatus != PLAYER_STATUS.PLAYER_IDLE;
                if (playerStatus == PLAYER_STATUS.PLAYER_PREPARED) {
                    savePositionAndStop();
                } else if (playerStatus == PLAYER_STATUS.PLAYER_PREPARING) {
                    videoView.stopPlayback();
                } else {
                    playbackHandler.sendEmptyMessage(MSG_LOAD_VIDEO);
                }
                playButton.setImageResource(R.drawable.video_pause_new);
            }

        });
    }

    /**
     * Formats a count of seconds as mm:ss, or hh:mm:ss from one hour up. For example, 125 gives
     * "02:05" and 3725 gives 1 h, 2 min, 5 s, shown as "01:02:05".
     */
    private void setTimeText(TextView text, int length) {
        int hour = length / 3600;
        int min = length % 3600 / 60;
        int sec = length % 60;
        String t = null;
        if (hour == 0) {
            t = String.format("%02d:%02d", min, sec);
        } else {
            t = String.format("%02d:%02d:%02d", hour, min, sec);
        }
        text.setText(t);
    }

    @Override
    protected int getPlaybackPosition() {
        if (videoView != null && playerStatus == PLAYER_STATUS.PLAYER_PREPARED)
            return videoView.getCurrentPosition() * 1000;
        return 0;
    }

    @Override
    public void onDestroy() {
        // Dismisses the dialog and clears every pending UI message, so no handler touches views
        // after destroy.
        if (dialog != null)
            dialog.dismiss();
        if (messageHandler != null)
            messageHandler.removeCallbacksAndMessages(null);
        readyHandler = null;
        // Wakes a load waiting on playerLock, which then returns, and stops the playback thread's
        // looper. Messages still queued there are not run.
        handlerThread.interrupt();
        handlerThread.quit();
        DanmakuManager.getInstance().release();
        super.onDestroy();
    }

    @Override
    protected void resumePausedVideo() {
        if (!videoView.isPlaying()) {
            messageHandler.sendEmptyMessage(MSG_HIDE_CONTROLS);
            videoView.resume();
            messageHandler.sendEmptyMessageDelayed(MSG_UPDATE_PLAY_ICON, 300);
            DanmakuManager.getInstance().resume();
        }
    }

    @Override
    protected boolean isVideoPlaying() {
        return videoView != null && playerStatus == PLAYER_STATUS.PLAYER_PREPARED;
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        int id = v.getId();
        // While loading, only the back button responds.
        if (loadingLayout.getVisibility() == View.VISIBLE && id != R.id.back)
            return;
        if (!controlsFlag)
            return;
        switch (id) {
        case R.id.back:
            // In full screen, back leaves full screen first; otherwise it closes the hosting
            // activity.
            if (isHostFullScreen()) {
                toggleFullScreen();
            } else {
                if (getActivity() != null)
                    getActivity().finish();
            }
            break;
        case R.id.start:
            // Three cases: a playing video is paused; an idle player gets a full load; a prepared
            // or preparing player that is not playing is resumed.
            if (videoView.isPlaying()) {
                playButton.setImageResource(R.drawable.video_play_new);
                videoView.pause();
                DanmakuManager.getInstance().pause();
                messageHandler.removeMessages(MSG_HIDE_CONTROLS);
                messageHandler.removeMessages(MSG_SHOW_CONTROLS);
            } else if (playerStatus == PLAYER_STATUS.PLAYER_IDLE) {
                playButton.setImageResource(R.drawable.video_pause_new);
                playbackHandler.sendEmptyMessage(MSG_LOAD_VIDEO);
                messageHandler.removeMessages(MSG_HIDE_CONTROLS);
                messageHandler.removeMessages(MSG_SHOW_CONTROLS);
                DanmakuManager.getInstance().resume();
            } else {
                playButton.setImageResource(R.drawable.video_pause_new);
                videoView.resume();
                DanmakuManager.getInstance().resume();
                messageHandler.removeMessages(MSG_HIDE_CONTROLS);
                messageHandler.removeMessages(MSG_SHOW_CONTROLS);
                // Only the resume case schedules the controls to hide after 8 s; the pause and
                // load cases just cancel pending show and hide messages.
                messageHandler.sendEmptyMessageDelayed(MSG_HIDE_CONTROLS, 8000);
            }
            break;
        case R.id.more:
            definitionGroup.setVisibility(View.GONE);
            typeVideoText.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                    R.drawable.arrow_up, 0);
            // Toggles the more menu between VISIBLE and INVISIBLE and closes the definitions list
            // first.
            if (moreMenu.getVisibility() == View.VISIBLE) {
                moreMenu.setVisibility(View.INVISIBLE);
            } else {
                moreMenu.setVisibility(View.VISIBLE);
            }
            break;
        case R.id.type_video_tv:
            // Toggles the definitions list with its arrow and restarts the 8 s auto-hide so the
            // controls stay up while choosing.
            if (definitionGroup.getVisibility() == View.GONE) {
                definitionGroup.setVisibility(View.VISIBLE);
                typeVideoText.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                        R.drawable.arrow_down, 0);
            } else {
                definitionGroup.setVisibility(View.GONE);
                typeVideoText.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                        R.drawable.arrow_up, 0);
            }
            messageHandler.removeMessages(MSG_HIDE_CONTROLS);
            messageHandler.sendEmptyMessageDelayed(MSG_HIDE_CONTROLS, 8000);
            break;
        case R.id.full_screen:
            toggleFullScreen();
            break;
        default:
            break;
        }
    }

    @Override
    protected void closeMoreMenu() {
        moreMenu.setVisibility(View.INVISIBLE);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // While an ad blocks playback, the first touch opens the ad link, once per resume because
        // adLinkOpened is cleared in onResume. Every touch is consumed.
        if (isAdBlocked() && !adLinkOpened) {
            adLinkOpened = true;
            openAdLink();
        } else if (loadingLayout.getVisibility() != View.VISIBLE) {
            // Any touch closes an open definitions list before the gesture is handled.
            if (definitionGroup.getVisibility() == View.VISIBLE) {
                definitionGroup.setVisibility(View.GONE);
                typeVideoText.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                        R.drawable.arrow_up, 0);
            }
            // On a finger lift the detector does not consume, the saved levels are reset so the
            // next drag captures fresh ones, and the overlay is hidden 500 ms later.
            if (!gestureDetector.onTouchEvent(event))
                if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) {
                    savedVolume = -1;
                    savedBrightness = -1f;
                    messageHandler.removeMessages(MSG_HIDE_OPERATION);
                    messageHandler.sendEmptyMessageDelayed(MSG_HIDE_OPERATION, 500);
                }
        }
        // Returns true for every touch, so the view keeps receiving the whole gesture.
        return true;
    }

    @Override
    public void onCompletion() {
        // Marking IDLE and notifying releases a load or play request waiting on the background
        // thread.
        synchronized (playerLock) {
            playerStatus = PLAYER_STATUS.PLAYER_IDLE;
            playerLock.notify();
        }
        // Stops the progress loop and the danmaku, since nothing is playing now.
        messageHandler.removeMessages(MSG_UPDATE_PROGRESS);
        DanmakuManager.getInstance().pause();
        // A stop caused by a definition switch reloads the new URL from resumePosition. Any other
        // completion refreshes the icon and runs the completion check one second later.
        if (switchingDefinition) {
            switchingDefinition = false;
            playbackHandler.sendEmptyMessage(MSG_LOAD_VIDEO);
        } else {
            messageHandler.sendEmptyMessage(MSG_UPDATE_PLAY_ICON);
            messageHandler.sendEmptyMessageDelayed(MSG_AFTER_COMPLETION, 1000);
        }
    }

    @Override
    public boolean onError(int arg1, int arg2) {
        synchronized (playerLock) {
            playerStatus = PLAYER_STATUS.PLAYER_IDLE;
            playerLock.notify();
        }
        DanmakuManager.getInstance().pause();
        messageHandler.removeMessages(MSG_UPDATE_PROGRESS);
        // Releases any waiting load, marks the player IDLE and shows the error through
        // MSG_SHOW_PLAY_ERROR on the UI thread. The error codes travel in arg1 and arg2.
        messageHandler.sendEmptyMessage(MSG_HIDE_LOADING);
        messageHandler.sendEmptyMessage(MSG_UPDATE_PLAY_ICON);
        Message msg = new Message();
        msg.what = MSG_SHOW_PLAY_ERROR;
        msg.arg1 = arg1;
        msg.arg2 = arg2;
        messageHandler.sendMessage(msg);
        // With an ad blocking playback, an error ends the ad path through onAdPlayError.
        if (isAdBlocked()) {
            onAdPlayError();
        }
        return true;
    }

    @Override
    public boolean onInfo(int what, int arg1) {
        // Codes 701 and 702 are only logged; every other code is ignored.
        switch (what) {
        case 701:
            Log.i("CyberPlayerFragment", "onInfo: MEDIA_INFO_BUFFERING_START");
            break;
        case 702:
            Log.i("CyberPlayerFragment", "onInfo: MEDIA_INFO_BUFFERING_END");
            break;
        }
        return true;
    }

    @Override
    public void onPlayingBufferCache(int percent) {
    }

    @Override
    public void onPrepared() {
        // Moves to PREPARED, which lets getPlaybackPosition, isVideoPlaying and the play report
        // act on the real position.
        playerStatus = PLAYER_STATUS.PLAYER_PREPARED;
        messageHandler.sendEmptyMessage(MSG_HIDE_LOADING);
        messageHandler.sendEmptyMessage(MSG_UPDATE_PROGRESS);
        messageHandler.removeMessages(MSG_HIDE_CONTROLS);
        messageHandler.sendEmptyMessageDelayed(MSG_HIDE_CONTROLS, 8000);
        // The icon change is posted to messageHandler, so it runs on that handler's looper
        // whatever thread the callback arrives on.
        messageHandler.post(new Runnable() {
            @Override
            public void run() {
                if (playButton != null) {
                    playButton.setImageResource(R.drawable.video_pause_new);
                }
            }
        });
        // The play report now passes its PREPARED check once per video; reportVideoPlay also fires
        // only once per video.
        reportPlayStats(false);
        reportVideoPlay();
    }

    /**
     * Sets the music volume from the level saved at drag start plus percent of the maximum,
     * clamped to 0 through maxVolume. For example, max 15, saved 5 and percent 0.2 give 5 + 3 = 8;
     * with a 300 px full bar the overlay is 8 * 300 / 15 = 160 px.
     */
    private void adjustVolume(float percent) {
        if (savedVolume == -1) {
            savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            if (savedVolume < 0)
                savedVolume = 0;
            operationBg.setImageResource(R.drawable.video_pop_volum);
            operationLayout.setVisibility(View.VISIBLE);
        }
        int targetVolume = savedVolume + (int) (maxVolume * percent);
        if (targetVolume > maxVolume) {
            targetVolume = maxVolume;
        } else if (targetVolume < 0) {
            targetVolume = 0;
        }
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, targetVolume, 0);
        ViewGroup.LayoutParams lp = operationPercent.getLayoutParams();
        lp.width = targetVolume * findView(R.id.operation_full).getLayoutParams().width / maxVolume;
        operationPercent.setLayoutParams(lp);
    }

    /**
     * A negative screenBrightness means the window has no override, so 0.5 is used as the starting
     * level. The result is kept between 0.01 and 1. For example, 0.5 + 0.3 gives 0.8, and a 300 px
     * full bar becomes 240 px.
     */
    private void adjustBrightness(float percent) {
        if (savedBrightness < 0) {
            savedBrightness = getActivity().getWindow().getAttributes().screenBrightness;
            if (savedBrightness <= 0)
                savedBrightness = 0.5f;
            if (savedBrightness < 0.01f)
                savedBrightness = 0.01f;
            operationBg.setImageResource(R.drawable.video_pop_light);
            operationLayout.setVisibility(View.VISIBLE);
        }
        WindowManager.LayoutParams lp = getActivity().getWindow().getAttributes();
        lp.screenBrightness = savedBrightness + percent;
        if (lp.screenBrightness > 1.0f)
            lp.screenBrightness = 1.0f;
        else if (lp.screenBrightness < 0.01f)
            lp.screenBrightness = 0.01f;
        getActivity().getWindow().setAttributes(lp);
        ViewGroup.LayoutParams l = operationPercent.getLayoutParams();
        l.width = (int) (lp.screenBrightness * findView(R.id.operation_full).getLayoutParams().width);
        operationPercent.setLayoutParams(l);
    }

    /**
     * Splits scroll gestures by where the drag started and toggles the controls on a confirmed
     * single tap.
     */
    private class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // Without both events there is no start point to classify, so the default handling is
            // used.
            if (e1 == null || e2 == null)
                return super.onScroll(e1, e2, distanceX, distanceY);
            // With a 1000 px wide screen, a drag starting right of 800 changes volume and one
            // starting left of 200 changes brightness; anything between seeks. Volume and
            // brightness use the total upward drag since touch down over the screen height; seek
            // uses this event's horizontal step over the width.
            float mOldX = e1.getRawX(), mOldY = e1.getRawY();
            int y = (int) e2.getRawY();
            int x = (int) e2.getRawX();
            Display disp = getActivity().getWindowManager().getDefaultDisplay();
            int windowWidth = disp.getWidth();
            int windowHeight = disp.getHeight();
            // right edge: volume, left edge: brightness, middle: seek
            if (mOldX > windowWidth * 4.0 / 5)
                adjustVolume((mOldY - y) / windowHeight);
            else if (mOldX < windowWidth / 5.0)
                adjustBrightness((mOldY - y) / windowHeight);
            else
                seekByGesture(-distanceX / windowWidth);
            return super.onScroll(e1, e2, distanceX, distanceY);
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // A tap hides visible controls, or shows hidden ones and schedules them to hide after
            // 8 s.
            if (isControlsVisible()) {
                messageHandler.sendEmptyMessage(MSG_HIDE_CONTROLS);
            } else {
                messageHandler.sendEmptyMessage(MSG_SHOW_CONTROLS);
                messageHandler.sendEmptyMessageDelayed(MSG_HIDE_CONTROLS, 8000);
            }
            return super.onSingleTapConfirmed(e);
        }
    }

    /**
     * Shows the controls, restarts their 8 s auto-hide, and seeks by a fraction of the seek bar
     * range from its current progress. For example, max 300, progress 100 and percent 0.1 give
     * 130; results are clamped to 0 and max.
     */
    private void seekByGesture(float percent) {
        messageHandler.sendEmptyMessage(MSG_SHOW_CONTROLS);
        messageHandler.removeMessages(MSG_HIDE_CONTROLS);
        messageHandler.sendEmptyMessageDelayed(MSG_HIDE_CONTROLS, 8000);
        seekTarget = (int) (seekBar.getMax() * percent) + seekBar.getProgress();
        if (seekTarget < 0)
            seekTarget = 0;
        else if (seekTarget > seekBar.getMax())
            seekTarget = seekBar.getMax();
        videoView.seekTo(seekTarget);
    }

    private boolean isControlsVisible() {
        // Only leftControls is checked; showControls and hideControls change it together with the
        // other control views.
        return leftControls.getVisibility() == View.VISIBLE;
    }

    private void showControls() {
        if (!isControlsVisible()) {
            // controlsFlag follows the visibility change so onClick ignores clicks while the
            // controls are hidden.
            controlsFlag = true;
            AnimationHandler.display(leftControls, AnimationHandler.BOTTOM_TO_TOP);
            AnimationHandler.display(rightControls, AnimationHandler.TOP_TO_BOTTOM);
            AnimationHandler.display(maskView, AnimationHandler.FADE_IN);
            maskView.setVisibility(View.VISIBLE);
        }
    }

    private void hideControls() {
        if (isControlsVisible()) {
            controlsFlag = false;
            AnimationHandler.disappear(leftControls, AnimationHandler.TOP_TO_BOTTOM);
            AnimationHandler.disappear(rightControls, AnimationHandler.BOTTOM_TO_TOP);
            AnimationHandler.disappear(maskView, AnimationHandler.FADE_OUT);
            // Hiding the controls also closes the definitions list and the more menu.
            definitionGroup.setVisibility(View.GONE);
            typeVideoText.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                    R.drawable.arrow_up, 0);
            moreMenu.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void setDanmaMode(boolean danmaModel) {
        // The full-screen button shows the back icon in danmaku mode and the full-screen icon
        // otherwise.
        if (danmaModel)
            fullScreenButton.setImageResource(R.drawable.video_full_screen_back_new);
        else
            fullScreenButton.setImageResource(R.drawable.video_full_screen_new);
        super.setDanmaMode(danmaModel);
    }

    @Override
    protected void onDanmaEditClick() {
        // Pauses video and danmaku for comment editing and keeps the controls from auto-hiding;
        // the icon is refreshed 500 ms later.
        messageHandler.removeMessages(MSG_HIDE_CONTROLS);
        videoView.pause();
        messageHandler.sendEmptyMessageDelayed(MSG_UPDATE_PLAY_ICON, 500);
        DanmakuManager.getInstance().pause();
    }

    /**
     * 全屏/退出全屏
     */
    private void toggleFullScreen() {
        if (!isHostFullScreen()) {
            requestFullScreen();
        } else {
            requestExitFullScreen();
        }
    }

    /**
     * Sends the first-play report once per video, guarded by playStatReported.
     */
    private synchronized void reportVideoPlay() {
        if (!playStatReported) {
            playStatReported = true;
            //统计首次播放
            ApiHolder.getVideoApi().reportVideoPlay(getCurrentVideoId());
        }
    }

    /**
     * Once-per-video guards for the load report and the play report; setVideoInfo clears both.
     */
    private boolean loadStatSent = false;
    private boolean playStatSent = false;

    @Override
    protected synchronized void reportPlayStats(boolean onloading) {
        // Skipped during an ad or without a title. The load report needs a non-IDLE player, the
        // play report needs PREPARED, and each is sent once per video.
        if (!isAdBlocked() && videoTitle != null
                && (!onloading || playerStatus != PLAYER_STATUS.PLAYER_IDLE)
                && (onloading || playerStatus == PLAYER_STATUS.PLAYER_PREPARED)
                && (!onloading || !loadStatSent) && (onloading || !playStatSent)) {
            if (!onloading)
                playStatSent = true;
            else
                loadStatSent = true;
            // The two modes differ only in the action and route parameters sent.
            final String act = onloading ? "webduowanvideoload" : "webduowanvideo";
            final String route = onloading ? "play/load" : "play/do";
            // Both requests run on the shared executor so that no network call happens on the calling
            // thread.
            AppExecutors.getInstance().getExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    // If encoding the title fails, the request goes to the base address with no
                    // parameters.
                    String url = "http://stats.example/c.gif";
                    try {
                        url = "http://stats.example/c.gif?act=" + act + "&vid=" + vid
                                + "&vname=" + URLEncoder.encode(videoTitle, "UTF-8")
                                + "&time=" + System.currentTimeMillis()
                                + "&ui=" + userId
                                + "&channel="+channelId
                                + "&lp="
                                + "&laiyuanv3=mcandroid"
                                + "&prevurl=";
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    // Issued through HttpClientHolder; no response is read here.
                    HttpClientHolder.get(getActivity(), url);
                }
            });
            AppExecutors.getInstance().getExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    String url = "http://play-stats.example/index.php?r=" + route
                            + "&vid=" + vid
                            + "&type=web"
                            + "&laiyuanv3=vhuyamcandroid"
                            + "&channelId="+channelId
                            + "&source_url=";
                    HttpClientHolder.get(getActivity(), url);
                }
            });
        }
    }

    @Override
    protected void playAd() {
        // The ad is opened from pendingVipCode instead of videoUrl, and the ad start is reported.
        videoView.setVideoPath(pendingVipCode);
        reportAdEvent(true);
    }

    @Override
    protected void endAdAndPlayVideo() {
        // Clearing pendingVipCode and resetting duration to -1 makes the next progress tick read
        // the main video's length instead of the ad's.
        pendingVipCode = null;
        duration = -1;
        // MSG_PLAY_VIDEO stops the ad, waits for IDLE, then opens videoUrl; the progress loop
        // restarts 500 ms later.
        playbackHandler.sendEmptyMessage(MSG_PLAY_VIDEO);
        messageHandler.sendEmptyMessageDelayed(MSG_UPDATE_PROGRESS, 500);
        messageHandler.sendEmptyMessage(MSG_SHOW_CONTROLS);
        if (isAdded()) {
            // Can be reached from player callbacks through onAdPlayError, so the icon change is
            // forced onto the UI thread.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    playButton.setImageResource(R.drawable.video_pause_new);
                }
            });
        }
        super.hideAd();
        // Video base info is loaded only when a video id is set.
        if (!StringUtil.isEmpty(vid)) {
            loadVideoBaseInfo();
        }
    }

    @Override
    protected void onAdPlayError() {
        // Logs the failed ad address and player type as an analytics event before falling back to
        // the main video.
        AnalyticsUtil.logEvent(
                getActivity(),
                "video_ad_play_error/@url:" + pendingVipCode + "@player:cyber", "");
        // Set before endAdAndPlayVideo, so that MSG_AFTER_COMPLETION does not call endAdAndPlayVideo again for
        // this stop.
        adFailed = true;
        endAdAndPlayVideo();
    }

    @Override
    protected void onAdTimeClick() {
        // Saves the position and stops; with a prepared or preparing player the player then calls
        // onCompletion, which drives what follows.
        savePositionAndStop();
    }

    class PlaybackHandler extends Handler {

        public PlaybackHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // Requests that arrive after the fragment is detached are dropped.
            if (!isAdded())
                return;
            switch (msg.what) {
            case MSG_LOAD_VIDEO:
                // wait until the previous playback has completed or failed
                synchronized (playerLock) {
                    if (playerStatus != PLAYER_STATUS.PLAYER_IDLE) {
                        try {
                            playerLock.wait();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                            return;
                        }
                    }
                }
                // A blocking ad is opened instead of the video; adFailed is cleared only when the
                // real video path is set.
                if (isAdBlocked()) {
                    playAd();
                } else if (!TextUtils.isEmpty(videoUrl)) {
                    videoView.setVideoPath(videoUrl);
                    adFailed = false;
                }
                // The seek is issued before start, so a reload continues from the saved position;
                // 0 for a new video.
                videoView.seekTo(resumePosition);
                videoView.showCacheInfo(false);
                // On a non-Wi-Fi network, unless the user already chose to continue, the no-Wi-Fi
                // layer is shown, start is skipped and the player stays IDLE.
                if (!NetToolUtil.isWifi(getActivity()) && !noWifiContinued) {
                    showNoWifiLayer();
                } else {
                    videoView.start();
                    playerStatus = PLAYER_STATUS.PLAYER_PREPARING;
                    // Queues reportPlayStats(true). The status is PREPARING by now, so the load
                    // report can pass its "not IDLE" check, once per video.
                    messageHandler.sendEmptyMessage(MSG_REPORT_LOAD_STAT);
                    messageHandler.sendEmptyMessage(MSG_SHOW_LOADING);
                }
                break;
            case MSG_STOP_VIDEO:
                // Saves the position and stops without starting anything else.
                savePositionAndStop();
                break;
            case MSG_PLAY_VIDEO:
                // The current playback is stopped first, then the wait lasts until its completion
                // or error callback marks the player IDLE.
                savePositionAndStop();
                synchronized (playerLock) {
                    if (playerStatus != PLAYER_STATUS.PLAYER_IDLE) {
                        try {
                            playerLock.wait();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                            return;
                        }
                    }
                }

                // Autoplay defaults to true. When it is off, nothing is opened and only the icon
                // is refreshed, leaving the player IDLE for a later play click.
                if (Preferences.VideoPrefs.isAutoPlay(getActivity(), true)) {
                    if (isAdBlocked()) {
                        playAd();
                    } else {
                        videoView.setVideoPath(videoUrl);
                        adFailed = false;
                    }
                    if (!NetToolUtil.isWifi(getActivity()) && !noWifiContinued) {
                        showNoWifiLayer();
                    } else {
                        videoView.showCacheInfo(false);
                        videoView.start();
                        // Unlike MSG_LOAD_VIDEO, no seek is made and no load report is queued
                        // here.
                        playerStatus = PLAYER_STATUS.PLAYER_PREPARING;
                        messageHandler.sendEmptyMessage(MSG_SHOW_LOADING);
                    }
                } else {
                    messageHandler.sendEmptyMessage(MSG_UPDATE_PLAY_ICON);
                }
                break;
            }
        }
    }

    /**
     * Stores userId under the same file and key loadUserId reads; commit writes synchronously.
     */
    private void saveUserId() {
        Context context = getActivity();
        SharedPreferences preferences = context.getSharedPreferences(
                "com_duowan_melvator_playvideo_hiido_ui", Context.MODE_APPEND);//创建一个SharedPreferences
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("userid", this.userId);
        editor.commit();//提交
    }

    /**
     * Returns "" when no identifier has been stored, which onCreateView treats as a first run.
     */
    private String loadUserId() {
        Context context = getActivity();
        SharedPreferences sp = context.getSharedPreferences(
                "com_duowan_melvator_playvideo_hiido_ui", Context.MODE_APPEND);//创建一个SharedPreferences
        return sp.getString("userid", "");
    }
}
