/*
 * Plays one video at a time in a fragment by tying a VideoPlayer to on-screen controls, a seek
 * bar, a clarity picker and touch gestures. setVideoInfo takes the source, loadDefinitions builds
 * the clarity options and prefers a fully downloaded local copy, and then the player either runs
 * an ad through playAd or resets to the chosen URL. The player's state callbacks then drive the
 * loading indicator, the buttons, danmaku, the keep-screen-on flag and the stats. Swipes set
 * volume, brightness or position depending on where they start, taps toggle the controls, and
 * showControls schedules a hide 8 seconds later. The flags updatingSource and
 * suppressDefinitionChange stop clarity changes made by code from restarting playback or being
 * saved as the user's choice.
 */
package com.dallevex.sylavio.activity.video;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Display;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dallevex.sylavio.MyApplication;
import com.dallevex.sylavio.R;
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
import com.sylavio.util.ToastUtil;
import com.sylavio.util.network.HttpClientHolder;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.TimeZone;

/**
 * 播放页
 */
public class VideoPlayerFragment extends BaseVideoFragment implements View.OnClickListener, View.OnTouchListener,
        VideoPlayer.PlaybackGuard {

    /**
     * Set to the host activity in onCreateView before anything else reads it; preferences, toasts,
     * the player and the background stats tasks all use it.
     */
    private Context context;
    private SurfaceView surfaceView;
    private TextView currentTimeView, totalTimeView, titleView;
    private ImageView backButton, moreButton, startButton, fullScreenView;
	
	//清晰度选择
    private View typeVideoLayout;
    private TextView typeVideoText;
    private ImageView chooseArrowView;
    private RadioGroup clarityGroup;

    private LinearLayout loadingLayout;

    private SeekBar seekBar;

    private View moreMenuView, volumeBrightnessView;
    private ImageView operationBgView, operationPercentView;
    /**
     * A value of -1 means no volume swipe is in progress; adjustVolume then reads the stream
     * volume as its baseline, and onTouchRelease puts -1 back.
     */
    private int maxVolume, initialVolume = -1;
    /**
     * Negative means no brightness swipe is in progress; adjustBrightness captures the window
     * brightness on its first call and onTouchRelease resets it.
     */
    private float initialBrightness = -1;
    private VideoPlayer player;

    private View maskView;
    private boolean controlsVisible = true;
    private GestureDetector gestureDetector;
    private AudioManager audioManager;
    /**
     * Replaced by the real size each time the player reports onVideoSizeChanged.
     */
    private int videoWidth = 560;
    private int videoHeight = 350;
    /**
     * Empty until setVideoInfo. A value without "http" is treated as a local file path, both in
     * initPlayer and in the error branch of playerStateListener.
     */
    private String currentUrl = "";

	
	/**
	 * Set on ACTION_DOWN only when the player is playing or paused; it gates both adjustProgress
	 * and the seek in onTouchRelease.
	 */
	private boolean seekOnRelease = false;
    private String userId;//用户id
	
    //不同清晰度的视频
	private String originalUrl;
	/**
	 * Each of these is null when the current source has no item of that clarity, and the clarity
	 * listener then keeps the previous currentUrl.
	 */
	private String highUrl;
	private String standardUrl;
	private String fluentUrl;

    /**
     * Read once in onCreateView from the saved preference, with "流畅" as fallback; the
     * local-playback error message names it.
     */
    private String defaultDefinitionName;
    /**
     * The label last applied by the clarity listener, or "流畅" when the login check fails; the
     * error path compares it to decide on falling back.
     */
    private String selectedDefinition;

    private Dialog errorDialog;

    /**
     * Must be set from sourceInfo before loadDefinitions runs, because that method iterates it.
     */
    private ArrayList<VideoSourceInfo.DefinitionInfo> definitions;

    /**
     * Kept in the order of the source items, so when the preferred label is missing,
     * loadDefinitions falls back to the first one.
     */
    private ArrayList<String> definitionNames = new ArrayList<String>();
    /**
     * Maps a clarity label to its URL, which may be a local path for the downloaded clarity;
     * loadDefinitions uses it to pick currentUrl for remote sources.
     */
    private HashMap<String, String> definitionUrls = new HashMap<String, String>();

    /**
     * setVideoInfo clears these three flags, so each kind of report goes out at most once per
     * video.
     */
    private boolean startStatSent = false;
    private boolean loadStatSent = false;
    private boolean playStatSent = false;

    /**
     * True only while setVideoInfo runs loadDefinitions, so the clarity listener does not reload;
     * setVideoInfo stops and restarts the player itself right after.
     */
    private boolean updatingSource = false;
    private boolean suppressDefinitionChange = false;
    /**
     * True when a complete download of this vid exists; setVideoInfo then starts playback whatever
     * the auto-play and Wi-Fi settings are.
     */
    private boolean hasLocalCache = false;

    /**
     * Fires for user choices and also for setChecked calls from loadDefinitions and the error
     * path; each call updates the label, currentUrl and the preference, then reloads the player.
     */
    RadioGroup.OnCheckedChangeListener clarityChangeListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            if (!checkLogin()) {
                // 未通过校验, 重置成流畅
                selectedDefinition = "流畅";
                ((RadioButton) (clarityGroup.findViewById(R.id.rb_fluent))).setChecked(true);
                return;
            }
            // If checkedId matches none of the four buttons, the label stays "流畅" and currentUrl
            // is not changed.
            String definitionName = "流畅";
            switch (checkedId) {
                case R.id.rb_old:
                    definitionName = context.getResources().getString(R.string.video_player_origin);
                    // A null URL keeps the previous currentUrl, so a missing clarity never blanks
                    // the URL.
                    currentUrl = originalUrl == null ? currentUrl : originalUrl;
                    break;
                case R.id.rb_high:
                    definitionName = context.getResources().getString(R.string.video_player_high);
                    currentUrl = highUrl == null ? currentUrl : highUrl;
                    break;
                case R.id.rb_standard:
                    definitionName = context.getResources().getString(R.string.video_player_standard);
                    currentUrl = standardUrl == null ? currentUrl : standardUrl;
                    break;
                case R.id.rb_fluent:
                    definitionName = context.getResources().getString(R.string.fluent);
                    currentUrl = fluentUrl == null ? currentUrl : fluentUrl;
                    break;
            }

            typeVideoText.setText(definitionName);
            selectedDefinition = definitionName;

            // loadDefinitions sets this flag before its own setChecked, so the automatic choice is
            // not saved as the user's preference. loadDefinitions clears it again once its
            // setChecked returns.
            if (suppressDefinitionChange) {
                suppressDefinitionChange = false;
            } else {
                Preferences.VideoPrefs.setPlayDefinition(context, definitionName);
            }

            closeMoreMenu();
            // Detached so that progress during the reload does not move danmaku or the ad
            // countdown; entering STATE_PLAYING attaches it again.
            seekBar.setOnSeekBarChangeListener(null);
            // Skipped during setVideoInfo, which restarts playback itself, and before initPlayer
            // has created the player.
            if (!updatingSource && player != null && currentUrl != null) {
                player.resetAndPlay(Uri.parse(currentUrl), true, false);
            }
        }
    };

    /**
     * Turns player state changes into UI updates, ad handling, clarity fallback and stats.
     */
    VideoPlayer.VideoPlayerListener playerStateListener = new VideoPlayer.VideoPlayerListener() {

        @Override
        public void onStateChanged(int state, int what, int extra) {
            // Callbacks can arrive after the fragment is detached, when getActivity() would be
            // null.
            if (!isAdded()) {
                return;
            }

            // The screen is kept on only while loading or playing; every other state clears the
            // flag.
            if (state == VideoPlayer.STATE_INITIALIZING || state == VideoPlayer.STATE_PLAYING) {
                getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } else {
                getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }

            switch (state) {
                case VideoPlayer.STATE_IDLE:
                    loadingLayout.setVisibility(View.GONE);
                    startButton.setEnabled(true);
                    seekBar.setEnabled(false);
                    break;
                case VideoPlayer.STATE_INITIALIZING:
                    loadingLayout.setVisibility(View.VISIBLE);
                    startButton.setEnabled(false);
                    seekBar.setEnabled(false);
                    break;
                case VideoPlayer.STATE_INITIALIZED:
                    loadingLayout.setVisibility(View.GONE);
                    startButton.setEnabled(true);
                    seekBar.setEnabled(false);
                    break;
                case VideoPlayer.STATE_PLAYING:
                	//开始播放
                    DanmakuManager.getInstance().resume();
                    startButton.setEnabled(true);
                    startButton.setImageResource(R.drawable.video_pause_new);
                    seekBar.setEnabled(true);
                    seekBar.setOnSeekBarChangeListener(seekBarListener);
                    loadingLayout.setVisibility(View.GONE);
                    // While an ad blocks playback, state 3 skips controls, stats and the adFailed
                    // reset.
                    if (!isAdBlocked()) {
                        // Reaching the main video in the playing state clears any earlier ad
                        // failure.
                        adFailed = false;
                        showControls();
                        // Sends the play stats and the start report; both methods check their own
                        // once-per-video flags, so repeated PLAYING states send nothing more.
                        reportPlayStats(false);
                        reportPlayStart();
                    }
                    break;
                case VideoPlayer.STATE_PAUSED:
                    DanmakuManager.getInstance().pause();
                    startButton.setEnabled(true);
                    startButton.setImageResource(R.drawable.video_play_new);
                    seekBar.setEnabled(true);
                    // Paused controls stay on screen, so the pending auto-hide is cancelled.
                    leftControls.removeCallbacks(hideControlsTask);
                    showControlsOnly();
                    loadingLayout.setVisibility(View.GONE);
                    break;
                case VideoPlayer.STATE_ERROR:
                	//播放出错
                    loadingLayout.setVisibility(View.GONE);
                    if (isAdBlocked()) {
                        onAdPlayError();
                    } else {
                        // Playback is stopped first, and the branches below only choose a message
                        // and a possible fallback.
                        player.stopPlayback();
                        // A non-http URL means a local file. The saved preference is reset to
                        // "流畅", which loadDefinitions reads for VIP users on a later load.
                        if (!currentUrl.contains("http")) {
                            if ("流畅".equals(defaultDefinitionName)) {
                                ToastUtil.showSingleToast(context,
                                        String.format("视频播放错误: (%d, %d)", what, extra));
                            } else {
                                ToastUtil.showSingleToast(context,
                                		String.format("视频播放错误: (%d, %d),当前手机无法播放%s视频，请下载流畅版本", what, extra, defaultDefinitionName));

                            }
                            Preferences.VideoPrefs.setPlayDefinition(context, "流畅");
                        } else if (!NetToolUtil.isNetworkAvailable(context)) {
                            ToastUtil.showSingleToast(context, getString(R.string.comment_check_network));
                        } else if (definitionNames != null && definitionNames.contains("流畅") && !"流畅".equals(selectedDefinition)) {
                            ToastUtil.showSingleToast(context, "当前手机不支持" + selectedDefinition + "播放，" + "已为您切换到流畅模式。");
                            currentUrl = fluentUrl == null ? currentUrl : fluentUrl;
                            ((RadioButton) (clarityGroup.findViewById(R.id.rb_fluent))).setChecked(true);
                        } else {
                            // Remote source with no fluent fallback, or fluent already failing:
                            // only the raw error codes are shown.
                            ToastUtil.showSingleToast(context, String.format("视频播放错误: (%d, %d)", what, extra));
                        }
                    }
                    break;
                // While an ad blocks playback and has not started, playback restarts through
                // endAdAndPlayVideo. Otherwise the video pauses and the next video is requested.
                case VideoPlayer.STATE_FINISHED:
                    if (isAdBlocked()) {
                        // When adFailed is true, onAdPlayError has already called
                        // endAdAndPlayVideo, so it is not called a second time.
                        if (!adFailed) {
                            endAdAndPlayVideo();
                        }
                    } else {
                        player.pausePlayback();
                        // Pauses on the last frame and leaves the choice of what comes next to
                        // requestNextVideo.
                        requestNextVideo();
                    }
                    break;
                default:
                    // Any other state only shows the play icon.
                    startButton.setImageResource(R.drawable.video_play_new);
                    break;
            }

        }

        @Override
        public void onVideoSizeChanged(int width, int height) {
            videoWidth = width;
            videoHeight = height;
        }
    };


	
	/**
	 * showControls and the seek and clarity handlers post this with an 8000 ms delay; paths that
	 * must keep the controls up cancel it.
	 */
	Runnable hideControlsTask = new Runnable() { 
        @Override 
        public void run() { 
        	hideControls();
         } 
     }; 
    SeekBarChangeListener seekBarListener = new SeekBarChangeListener();
    /**
     * Seek-bar values are handled as milliseconds, formatted as mm:ss and divided by 1000 for the
     * ad countdown.
     */
    private class SeekBarChangeListener implements SeekBar.OnSeekBarChangeListener {
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // The seek runs only when player, controls and media player all exist; it then resumes
            // and schedules the auto-hide.
            if (seekBar != null && player != null && leftControls != null && player.getMediaPlayer() != null) {
                player.getMediaPlayer().seekTo(seekBar.getProgress());
                player.setDragging(false);
                player.resumePlayback();
                leftControls.postDelayed(hideControlsTask, 8000); 
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar arg0) {
            // Dragging pauses playback and keeps the controls visible until the touch ends.
            player.setDragging(true);
            player.pausePlayback();
            leftControls.removeCallbacks(hideControlsTask);
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            SimpleDateFormat time = new SimpleDateFormat("mm:ss");
            // UTC keeps the local zone offset out of a duration; for example 125000 ms shows as
            // "02:05".
            time.setTimeZone(TimeZone.getTimeZone("UTC"));
            String curTime = time.format(progress);
            String maxTime = time.format(seekBar.getMax());
            currentTimeView.setText(curTime);
            totalTimeView.setText(maxTime);
            // For the main video this hides the ad countdown and moves danmaku only while playing.
            if (!isAdBlocked()) {
                if (adTimeText != null) {
                    adTimeText.setVisibility(View.GONE);
                }
                //弹幕播放
                if (player != null && player.getState() == VideoPlayer.STATE_PLAYING) {
                    DanmakuManager.getInstance().seekTo(progress);
                }
            } else {
                // During an ad this shows whole seconds; for example progress 4500 of max 15000
                // gives (4, 15).
                updateAdCountdown(progress / 1000, seekBar.getMax() / 1000);
                DanmakuManager.getInstance().pause();
            }
        }
    }
    
    
    /**
     * Any message hides the volume/brightness overlay; onTouchRelease removes a pending message
     * before sending a new one, so only the latest release counts.
     */
    private Handler hideVolumeHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            volumeBrightnessView.setVisibility(View.GONE);
        }
    };
    
    /**
     * The position in milliseconds that adjustProgress computes; onTouchRelease seeks to it only
     * when seekAdjusted is set during the same touch.
     */
    private int seekTarget = 0;
    private boolean seekAdjusted = false;
    
    /**
     * Sorts swipes into volume, brightness or seek, and turns single taps into toggling the
     * controls.
     */
    private class GestureListener extends GestureDetector.SimpleOnGestureListener {
    	@Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // e1 can be null, for example when the down event was not seen, so such scrolls are
            // ignored.
            if (e1 != null && e2 != null) {
                float startX = e1.getX();
                float startY = e1.getY();
                int y = (int) e2.getRawY();
                int x = (int) e2.getRawX();
                // The display size is read on every scroll event, so a rotation during a swipe is
                // picked up.
                Display disp = getActivity().getWindowManager().getDefaultDisplay();
                int windowWidth = disp.getWidth();
                int windowHeight = disp.getHeight();
                // The band is chosen by where the swipe started horizontally:
                // right fifth for volume, left fifth for brightness, middle for seeking. With a
                // width of 1080 that means above 864 or below 216.
                if (startX > windowWidth * 4.0 / 5.0) {
                    // The argument is the fraction of the screen height moved upward from the
                    // start, so an upward swipe is positive.
                    adjustVolume((startY - y) / windowHeight);
                } else if (startX < windowWidth / 5.0) {
                    adjustBrightness((startY - y) / windowHeight);
                } else {
                    // The argument is the fraction of the screen width moved from the start,
                    // positive to the right.
                    adjustProgress((x - startX) / windowWidth);
                }
            }
            // The superclass returns false, so onTouch goes on to its own ACTION_DOWN and
            // ACTION_UP handling.
            return super.onScroll(e1, e2, distanceX, distanceY);
        }
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // When showing, showControlsOnly animates the bars in and sets controlsVisible;
            // showControls then only restarts the 8-second hide.
            if (controlsVisible) {
                hideControls();
            } else {
                showControlsOnly();
                showControls();
            }
            return super.onSingleTapConfirmed(e);
        }
    };
    
    @Override
    protected int getPlaybackPosition() {
        // Any state other than paused or playing reports position 0.
        return player != null && (player.getState() == VideoPlayer.STATE_PAUSED || player.getState() == VideoPlayer.STATE_PLAYING) ? player.getCurrentPosition() : 0;
    }

    @Override
    protected void resumePausedVideo() {
        // Acts only when paused. It needs player to exist, which initPlayer in onCreateView makes
        // sure of.
        if (player.getState() == VideoPlayer.STATE_PAUSED) {
            leftControls.removeCallbacks(hideControlsTask);
            player.resumePlayback();
            DanmakuManager.getInstance().resume();
        }
    }

    @Override
    protected boolean isVideoPlaying() {
        // Paused also counts as playing here, because media is loaded in both states.
        return player != null && (player.getState() == VideoPlayer.STATE_PAUSED || 
        		player.getState() == VideoPlayer.STATE_PLAYING);
    }
    
    @Override
    protected void startPlayback() {
        if (player != null) {
            player.resumePlayback();
        }
    }
    
    @Override
    protected void endAdAndPlayVideo() {
        // The ad URL is cleared, the ad is hidden at once, and the main video restarts 500 ms
        // later, followed by loadVideoBaseInfo; getView() must still exist when this runs.
        pendingVipCode = null;
        getView().postDelayed(new Runnable() {
            @Override
            public void run() {
            	//重新播放
                player.resetAndPlay(Uri.parse(currentUrl), true, true);
                loadVideoBaseInfo();
            }
        }, 500);
        hideAd();
    }
    
    @Override
    protected void onAdPlayError() {
        // The event carries the failing ad URL, so it is logged before endAdAndPlayVideo clears
        // pendingVipCode.
        AnalyticsUtil.logEvent(getActivity(), "video_ad_play_error/@url:" + pendingVipCode + "@player:mediaplayer", "");
        // Marking the ad as failed first means a later state 7 will not call endAdAndPlayVideo again.
        adFailed = true;
        endAdAndPlayVideo();
    }
    
    @Override
    protected void onAdTimeClick() {
        endAdAndPlayVideo();
    }
    
    @Override
    protected void playAd() {
        // Plays the ad URL held in pendingVipCode, then reports the ad event.
        player.resetAndPlay(Uri.parse(pendingVipCode), true, true);
        reportAdEvent(true);
    }

    
    @Override
    public void setVideoInfo(VideoSourceInfo vs, VideoSimpleInfo info) {
        if (vs != null && info != null) {
            // The lines below read sourceInfo rather than vs.
            super.setVideoInfo(vs, info);
            loadingLayout.setVisibility(View.GONE);
            // A new video gets fresh once-only stat flags.
            startStatSent = false;
            loadStatSent = false;
            playStatSent = false;
            currentUrl = sourceInfo.src;
            vid = sourceInfo.vid;
            refreshAdState();
            definitions = sourceInfo.items;
            if (!TextUtils.isEmpty(info.title)) {
                titleView.setText(info.title);
            }

            updatingSource = true;
            loadDefinitions();
            updatingSource = false;
            player.stopPlayback();
            // && binds tighter than ||, so this is cache OR (auto-play, default true, AND Wi-Fi).
            // Example: no cache, auto-play on and mobile data give false, so the source loads
            // without starting.
            boolean willPlay = hasLocalCache || Preferences.VideoPrefs.isAutoPlay(getActivity(), true) && NetToolUtil.isWifi(getActivity());
            // An active ad block plays the ad first; endAdAndPlayVideo later loads currentUrl.
            if (isAdBlocked()) {
                playAd();
            } else {
            	//正常加载
                player.resetAndPlay(Uri.parse(currentUrl), willPlay, true);
            }
        } else if (isAdded()) {
            ToastUtil.showToast(getActivity().getApplicationContext(), "获取视频播放信息出错");
            getActivity().finish();
        }
    }
    
	@Override
	public View onCreateView(LayoutInflater inflater,ViewGroup container, Bundle savedInstanceState) {
		// The order matters: views are bound before super.onCreateView, and initPlayer runs last
		// because it needs surfaceView and seekBar.
		contentView = inflater.inflate(
				R.layout.media_player_fragment, container, false);
		contentView.setOnTouchListener(this);

		context = getActivity();
		String uid = loadUserId();
		// An empty string means no id has been stored yet; a random double as text becomes the id
		// and is saved for later runs.
		if (uid.equals("")) {
			// SharedPreferences内还没有存储随机码，用Math产生一个随机码，并存储到SharedPreferences内
			userId = Double.toString(Math.random());
			saveUserId();
		} else {
			userId = uid;
		}
		// 菜单部分
		moreMenuView = findView(R.id.more_menu);
		volumeBrightnessView = findView(R.id.operation_volume_brightness);

        operationBgView = (ImageView) findView(R.id.operation_bg);
        operationPercentView = (ImageView) findView(R.id.operation_percent);

        audioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
        // The maximum for STREAM_MUSIC is read once here and sets the scale for volume swipes.
        maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        gestureDetector = new GestureDetector(getActivity(), new GestureListener());

        maskView = findView(R.id.video_mask);
        rightControls = (LinearLayout) findView(R.id.video_title);
        leftControls = (LinearLayout) findView(R.id.video_control);
        loadingLayout = (LinearLayout) findView(R.id.video_loading);

        currentTimeView = (TextView) findView(R.id.current_time);
        totalTimeView = (TextView) findView(R.id.total_time);
        titleView = (TextView) findView(R.id.title);
        seekBar = (SeekBar) findView(R.id.seek_bar);
        startButton = (ImageView) findView(R.id.start);
        backButton = (ImageView) findView(R.id.back);
        moreButton = (ImageView) findView(R.id.more);

        fullScreenView = (ImageView) findView(R.id.full_screen);
        fullScreenView.setOnClickListener(this);

        backButton.setOnClickListener(this);
        startButton.setOnClickListener(this);
        moreButton.setOnClickListener(this);
        surfaceView = (SurfaceView) findView(R.id.video);

        typeVideoLayout = findView(R.id.type_video_layout);
        typeVideoLayout.setOnClickListener(this);
        typeVideoText = (TextView) findView(R.id.type_video_tv);
        chooseArrowView = (ImageView) findView(R.id.choose_iv);

        clarityGroup = (RadioGroup) findView(R.id.rg_clear);

        defaultDefinitionName = Preferences.VideoPrefs.getPlayDefinition(getActivity(), "流畅");
        typeVideoText.setText(defaultDefinitionName);
        // Attached before any radio button is checked, so the first check made by loadDefinitions
        // reaches the listener.
        clarityGroup.setOnCheckedChangeListener(clarityChangeListener);

        super.onCreateView(inflater, container, savedInstanceState);

		// currentUrl is normally still empty here, so without an ad the player is built on the
		// local-path branch.
		initPlayer();
		return contentView;
	}
	/**
	 * Rebuilds the clarity choices for the current vid: resets every button and URL, finds a
	 * complete download, picks a default label, maps each source item to a button and URL, then
	 * checks the default button.
	 */
	private void loadDefinitions() {
		RadioButton rbOld = (RadioButton) findView(R.id.rb_old);
		RadioButton rbHigh = (RadioButton) findView(R.id.rb_high);
		RadioButton rbStandard = (RadioButton) findView(R.id.rb_standard);
		RadioButton rbFluent = (RadioButton) findView(R.id.rb_fluent);

		// Clearing everything first keeps a previous video's clarities from lingering.
		definitionNames.clear();
		definitionUrls.clear();
		rbOld.setVisibility(View.GONE);
		rbHigh.setVisibility(View.GONE);
		rbStandard.setVisibility(View.GONE);
		rbFluent.setVisibility(View.GONE);
		originalUrl = null;
		highUrl = null;
		standardUrl = null;
		fluentUrl = null;

        String defaultName = "";
        String defaultDefinition = "";
        String defaultAddress = "";
        boolean found = false;
        VideoDownLoadItemDao dao = new VideoDownLoadItemDao(getActivity());
        VideoDownLoadItem selectItem = dao.findByVid(vid);
        // A download counts only at progress 100 with its file still on disk.
        if (selectItem != null && selectItem.getProgress() == 100 && new File(selectItem.getAddress()).exists()) {
            found = true;
            defaultName = Utils.geDefinitionName(selectItem.definitionType);
            defaultDefinition = Utils.getCurrentDefinition(selectItem.definitionType);
            defaultAddress = selectItem.getAddress();
        }

        // Default label: the downloaded clarity if there is one, else the saved preference for VIP
        // users, else "流畅".
        if (found) {
            hasLocalCache = true;
        } else {
            hasLocalCache = false;
            if (MyApplication.getInstance().isVip()) {
                defaultName = Preferences.VideoPrefs.getPlayDefinition(context, "流畅");
            } else {
                defaultName = "流畅";
            }
        }

        for (VideoSourceInfo.DefinitionInfo item : definitions) {
            // Picks one URL at random from each item on every load; each item needs at least one
            // URL.
            int rand = (int) (Math.random() * item.urls.size());
            String url = item.urls.get(rand);
            // The downloaded clarity plays from its local path instead of a network URL.
            if (found && defaultDefinition.equals(item.definition)) {
                url = defaultAddress;
            }
            // Only these four codes map to buttons, and any other code is ignored. A repeated code
            // overwrites the URL and adds the label again.
            if ("350".equals(item.definition)) {
                rbFluent.setVisibility(View.VISIBLE);
                fluentUrl = url;
                definitionNames.add("流畅");
                definitionUrls.put("流畅", fluentUrl);
            } else if ("1000".equals(item.definition)) {
                rbStandard.setVisibility(View.VISIBLE);
                standardUrl = url;
                definitionNames.add("标清");
                definitionUrls.put("标清", standardUrl);
            } else if ("1300".equals(item.definition)) {
                rbHigh.setVisibility(View.VISIBLE);
                highUrl = url;
                definitionNames.add("高清");
                definitionUrls.put("高清", highUrl);
            } else if ("yuanhua".equals(item.definition)) {
                rbOld.setVisibility(View.VISIBLE);
                originalUrl = url;
                definitionNames.add("原画");
                definitionUrls.put("原画", originalUrl);
            }
        }

        // Only a remote source is redirected. Example: the default is "高清" and a local download of
        // it exists, so currentUrl becomes that local path.
        if (currentUrl.contains("http") && definitionUrls.containsKey(defaultName)) {
            currentUrl = definitionUrls.get(defaultName);
        }

        if (!definitionNames.isEmpty()) {
            // Example: a non-VIP default of "流畅" when the source offers only 标清 and 高清 becomes 标清,
            // the first in source order.
            if (!definitionNames.contains(defaultName)) {
                defaultName = definitionNames.get(0);
            }
            suppressDefinitionChange = true;
            if ("原画".equals(defaultName)) {
                ((RadioButton) (clarityGroup.findViewById(R.id.rb_old))).setChecked(true);
            } else if ("标清".equals(defaultName)) {
                ((RadioButton) (clarityGroup.findViewById(R.id.rb_standard))).setChecked(true);
            } else if ("高清".equals(defaultName)) {
                ((RadioButton) (clarityGroup.findViewById(R.id.rb_high))).setChecked(true);
            } else if ("流畅".equals(defaultName)) {
                ((RadioButton) (clarityGroup.findViewById(R.id.rb_fluent))).setChecked(true);
            }
            // Also needed when the button was already checked: setChecked then does not fire the
            // listener, which would leave the flag set.
            suppressDefinitionChange = false;
        }
    }

    @Override
    protected void closeMoreMenu() {
        moreMenuView.setVisibility(View.INVISIBLE);
        clarityGroup.setVisibility(View.GONE);
        chooseArrowView.setImageResource(R.drawable.video_arrow_up);
    }

	/**
	 * The ad URL wins; otherwise a remote URL is passed as a Uri and anything else as a path
	 * string.
	 */
	private void initPlayer() {
        if (isAdBlocked()) {
            player = new VideoPlayer(context, surfaceView, seekBar, Uri.parse(pendingVipCode));
        } else if (currentUrl.contains("http")) {
            player = new VideoPlayer(context, surfaceView, seekBar, Uri.parse(currentUrl));
        } else {
            player = new VideoPlayer(context, surfaceView, seekBar, currentUrl);
        }
		// Registers this fragment as the guard, so the player calls canPlayWithoutNetwork and
		// onPlaybackBlocked on it.
		player.setPlaybackGuard(this);
		player.setPlayerCallback(playerStateListener);
	}

	/**
	 * Writes synchronously with commit to the same file and key that loadUserId reads.
	 */
	private void saveUserId() {
		SharedPreferences preferences = context.getSharedPreferences(
				"com_duowan_melvator_playvideo_hiido_ui",
				Context.MODE_MULTI_PROCESS);
		SharedPreferences.Editor edit = preferences.edit();//获取编辑器
		edit.putString("userid", userId);
		// 提交修改
		edit.commit();
	}
	
	/**
	 * 读取用户id
	 */
	private String loadUserId() {
		SharedPreferences preferences = context.getSharedPreferences(
				"com_duowan_melvator_playvideo_hiido_ui",
				Context.MODE_MULTI_PROCESS);
		// 取得相应的值，如果没有该值，说明还未写入，返回空串
		return preferences.getString("userid", "");
		
	}
    /**
     * Unlike showControlsOnly, this shows the bars without animation and leaves the mask alone; it
     * always restarts the 8-second hide.
     */
    private void showControls() {
    	if (!controlsVisible) {
        	leftControls.setVisibility(View.VISIBLE);
            rightControls.setVisibility(View.VISIBLE);
        	controlsVisible = true;
        }
        leftControls.removeCallbacks(hideControlsTask);
        leftControls.postDelayed(hideControlsTask, 8000);
    }
	
	@Override
	public void onClick(View view) {
	    // The base class handles the click first, whatever the visibility checks below decide.
	    super.onClick(view);

		int id = view.getId();
        // While loading, only back is honoured, and any click is ignored while the controls are
        // hidden.
        if (loadingLayout.getVisibility() != View.VISIBLE || id == R.id.back) {
            if (controlsVisible) {
                switch (id) {
                    case R.id.start:
                        // Only idle, playing and paused respond; clicks in other states, such as
                        // initializing, do nothing.
                        switch (player.getState()) {
                            case VideoPlayer.STATE_IDLE:
                                player.playFromUri(Uri.parse(currentUrl));
                                break;
                            case VideoPlayer.STATE_PLAYING:
                                player.pausePlayback();
                                break;
                            case VideoPlayer.STATE_PAUSED:
                                player.resumePlayback();
                                break;
                            default:
                                break;
                        }
                        break;
                    case R.id.back:
                        // When isHostFullScreen() is true, back toggles full screen instead of
                        // closing the activity.
                        if (isHostFullScreen()) {
                            toggleFullScreen();
                        } else if (getActivity() != null) {
                            getActivity().finish();
                        }
                        break;
                    case R.id.more:
                        // Toggles the more menu and always collapses the clarity list.
                        clarityGroup.setVisibility(View.GONE);
                        chooseArrowView.setImageResource(R.drawable.video_arrow_up);
                        if (moreMenuView.getVisibility() == View.VISIBLE) {
                            moreMenuView.setVisibility(View.INVISIBLE);
                        } else {
                            moreMenuView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case R.id.type_video_layout:
                        // Opening the clarity list restarts the 8-second hide; closing it goes
                        // through closeMoreMenu and showControls.
                        if (clarityGroup.getVisibility() == View.GONE) {
                            leftControls.removeCallbacks(hideControlsTask);
                            clarityGroup.setVisibility(View.VISIBLE);
                            chooseArrowView.setImageResource(R.drawable.video_arrow_down);
                            leftControls.postDelayed(hideControlsTask, 8000);
                        } else {
                            closeMoreMenu();
                            showControls();
                        }
                        break;
                    case R.id.full_screen:
                        toggleFullScreen();
                        break;
                }
            }
        }
	}

    @Override
    public void setDanmaMode(boolean danmakuMode) {
        // The icon follows the mode before the base class applies it.
        fullScreenView.setImageResource(danmakuMode ? R.drawable.video_full_screen_back_new : R.drawable.video_full_screen_new);
        super.setDanmaMode(danmakuMode);
    }

    @Override
    protected void onDanmaEditClick() {
        // Editing a danmaku pauses the video and the danmaku and keeps the controls visible.
        leftControls.removeCallbacks(hideControlsTask);
        player.pausePlayback();
        DanmakuManager.getInstance().pause();
    }

    private void toggleFullScreen() {
        if (!isHostFullScreen()) {
            requestFullScreen();
        } else {
            requestExitFullScreen();
        }
    }

	
	@Override
	public void onResume() {
		super.onResume();
		// Returning shows the controls, resumes the player and allows the ad link to open again.
		showControlsOnly();
        if (player != null) {
            player.resumePlayback();
        }
        adLinkOpened = false;
	}

	@Override
	public void onPause() {
		super.onPause();
		if (player != null) {
		    // vipListening is set only when a player exists to pause.
		    vipListening = true;
            player.pausePlayback();
        }
	}

	@Override
	public void onDestroy() {
        // Releases the player and the shared danmaku instance and dismisses any open dialog before
        // the base teardown.
        if (player != null) {
            player.release();
        }
        if (errorDialog != null) {
            errorDialog.dismiss();
        }
        DanmakuManager.getInstance().release();
		super.onDestroy();
	}
	
	@Override
    public boolean onTouch(View v, MotionEvent event) {
        // While an ad blocks playback, the first touch opens the ad link and goes no further.
        // onResume clears adLinkOpened, so a later visit can open it again.
        if (isAdBlocked() && !adLinkOpened) {
            adLinkOpened = true;
            openAdLink();
        } else if (loadingLayout.getVisibility() != View.VISIBLE) {
            // Any touch collapses an open clarity list.
            if (clarityGroup.getVisibility() == View.VISIBLE) {
                closeMoreMenu();
            }

            // When the gesture detector reports the event handled, the down and up bookkeeping
            // below is skipped.
            if (gestureDetector.onTouchEvent(event))
                        return true;
                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_DOWN:
                        seekAdjusted = false;
                        // A seek swipe is armed only when media is loaded, that is playing or
                        // paused.
                        if (player.getState() == VideoPlayer.STATE_PLAYING || player.getState() == VideoPlayer.STATE_PAUSED) {
                            seekOnRelease = true;
                        } else {
                            seekOnRelease = false;
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        // Release runs with seekOnRelease still set, and the flag is cleared only
                        // afterwards.
                        onTouchRelease();
                        seekOnRelease = false;
                        break;
                }

        }
		return true;
	}
    
	/**
	 * 触摸屏操作结束
	 */
    private void onTouchRelease() {
    	// Resetting the sentinels makes the next swipe read fresh baselines.
    	initialVolume = -1;
        initialBrightness = -1;
        hideVolumeHandler.removeMessages(0);
        // The overlay stays for 500 ms after the finger lifts.
        hideVolumeHandler.sendEmptyMessageDelayed(0, 500);
        player.setDragging(false);
        if (player.getState() == VideoPlayer.STATE_PAUSED) {
            // adjustProgress has already paused the player; the seek and resume happen only if
            // this touch actually moved the position.
            if (seekOnRelease && seekAdjusted) {
            	//调整播放进度
                player.getMediaPlayer().seekTo(seekTarget);
                player.resumePlayback();
            }
        }
    }

    @Override
    public boolean canPlayWithoutNetwork() {
        // Playback without Wi-Fi is allowed only once noWifiContinued is set.
        return noWifiContinued;
    }

    @Override
    public void onPlaybackBlocked() {
        // When the player refuses to play, the no-Wi-Fi layer is shown.
        super.showNoWifiLayer();
    }

	/**
     * 调整音量。
     */
    private void adjustVolume(float f) {
        // The first call of a swipe captures the baseline volume and shows the overlay with the
        // volume icon.
        if (initialVolume == -1) {
            initialVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            if (initialVolume < 0)
                initialVolume = 0;
            operationBgView.setImageResource(R.drawable.video_pop_volum);
            volumeBrightnessView.setVisibility(View.VISIBLE);
        }

        // Example: maxVolume 15, baseline 5. f 0.4 gives 6+5=11; f -0.5 gives -7+5=-2, clamped to
        // 0.
        int index = (int) (f * maxVolume) + initialVolume;
        if (index > maxVolume) {
            index = maxVolume;
        } else if (index < 0) {
            index = 0;
        }
        // Flags 0 means the system shows no volume UI of its own.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, index, 0);

        ViewGroup.LayoutParams lp = operationPercentView.getLayoutParams();
        lp.width = volumeBarWidth(index);
        operationPercentView.setLayoutParams(lp);
	}

	private int volumeBarWidth(int index) {
		// Example: a full-bar width of 200 and index 11 of 15 gives 200*11/15 = 146.
		return findView(R.id.operation_full).getLayoutParams().width * index / maxVolume;
	}

	/**
	 * 调整亮度
	 */
	private void adjustBrightness(float f) {
        if (initialBrightness < 0) {
            // A screenBrightness of zero or below, for example when the window follows the system
            // setting, is replaced by 0.5 as the baseline.
            initialBrightness = getActivity().getWindow().getAttributes().screenBrightness;
            if (initialBrightness <= 0)
                initialBrightness = 0.5f;
            if (initialBrightness < 0.01f)
                initialBrightness = 0.01f;
            operationBgView.setImageResource(R.drawable.video_pop_light);
            volumeBrightnessView.setVisibility(View.VISIBLE);
        }
        WindowManager.LayoutParams lpa = getActivity().getWindow().getAttributes();
        // Example: baseline 0.5 with f 0.3 gives 0.8; f 0.7 gives 1.2, clamped to 1.0; f -0.6
        // gives -0.1, clamped to 0.01.
        lpa.screenBrightness = initialBrightness + f;
        if (lpa.screenBrightness > 1.0f)
            lpa.screenBrightness = 1.0f;
        else if (lpa.screenBrightness < 0.01f)
            lpa.screenBrightness = 0.01f;
        getActivity().getWindow().setAttributes(lpa);

        ViewGroup.LayoutParams lp = operationPercentView.getLayoutParams();
        // The bar width is the full width scaled by the brightness, so 0.8 of 200 gives 160.
        lp.width = (int) (findView(R.id.operation_full).getLayoutParams().width * lpa.screenBrightness);
        operationPercentView.setLayoutParams(lp);
	}

	/**
	 * 调整播放进度
	 */
	private void adjustProgress(float f) {
		// Ignored unless the touch began while playing or paused.
		if (seekOnRelease) {
            leftControls.removeCallbacks(hideControlsTask);
            showControlsOnly();
            player.setDragging(true);
            seekAdjusted = true;
            // Example: max 600000 ms and f 0.1 adds 60000 ms. The first move pauses the player, so
            // later moves are measured from roughly the same position.
            seekTarget = player.getMediaPlayer().getCurrentPosition() + ((int) (seekBar.getMax() * f));
            seekBar.setProgress(seekTarget);
            // 如果是正在播放状态，会移动停止状态
            if (player.getState() == VideoPlayer.STATE_PLAYING)
            	//停止播放
                player.pausePlayback();
        }
	}

	/**
	 * 只显示控制区域
	 */
	private void showControlsOnly() {
		// The bars animate in and the mask is shown; no auto-hide is scheduled here.
		if (!controlsVisible) {
			AnimationHandler.display(leftControls, AnimationHandler.BOTTOM_TO_TOP);
			AnimationHandler.display(rightControls, AnimationHandler.TOP_TO_BOTTOM);
			controlsVisible = true;
			maskView.setVisibility(View.VISIBLE);
		}
	}

    /**
     * 隐藏控制栏
     */
    private void hideControls() {
        // Hiding also closes the more menu and clears the mask.
        if (controlsVisible) {
			AnimationHandler.disappear(leftControls, AnimationHandler.TOP_TO_BOTTOM);
			AnimationHandler.disappear(rightControls, AnimationHandler.BOTTOM_TO_TOP);
            closeMoreMenu();
            controlsVisible = false;
			maskView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Sent once per video, since startStatSent is cleared in setVideoInfo. synchronized shares the
     * fragment's lock with reportPlayStats.
     */
    private synchronized void reportPlayStart() {
        if (!startStatSent) {
            startStatSent = true;
            // Sends the start report with the id from getCurrentVideoId.
            ApiHolder.getVideoApi().reportVideoPlay(getCurrentVideoId());
        }
    }

    @Override
    protected synchronized void reportPlayStats(boolean beforePlay) {
        // Skipped during an ad or when there is no title. The load report (beforePlay true) needs
        // a player that is null or not idle and loadStatSent false. The play report needs a player
        // that is null or playing and playStatSent false.
        if (!isAdBlocked() && videoTitle != null && (!beforePlay || player == null || player.getState() != VideoPlayer.STATE_IDLE) &&
                (beforePlay || (player == null || player.getState() == VideoPlayer.STATE_PLAYING)) && (beforePlay || !playStatSent) &&
                (!beforePlay || !loadStatSent)) {
            if (!beforePlay) {
                // The flag is set before dispatch, so a repeated call skips even if the requests
                // have not run yet.
                playStatSent = true;
            } else {
                loadStatSent = true;
            }

            final String action;
            final String statPath;
            if (beforePlay) {
                action = "webacmevideoload";
                statPath = "play/load";
            } else {
                action = "webacmevideo";
                statPath = "play/do";
            }

            // Both requests run on the shared executor, off the calling thread, and their results
            // are not checked.
            AppExecutors.getInstance().getExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    String url = "http://stats.acme.example/c.gif";
                    try {
                        // The title is URL-encoded as UTF-8; if encoding throws, the base URL
                        // without parameters is sent.
                        url = "http://stats.acme.example/c.gif?act="+ action + "&vid=" + vid +
                                "&vname=" + URLEncoder.encode(videoTitle, "UTF-8") + "&time=" + System.currentTimeMillis() +
                                "&ui=" + userId + "&channel=" + channelId + "&lp=&laiyuanv3=mcandroid&prevurl=";

                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }

                    HttpClientHolder.get(context, url);
                }
            });

            AppExecutors.getInstance().getExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    // This second request carries no title, so it needs no encoding.
                    String url = "http://play-stats.nova.example/index.php?r="+ statPath + "&vid=" + vid +
                            "&type=web&laiyuanv3=vnovamcandroid&channelId=" + channelId + "&source_url=";

                    HttpClientHolder.get(context, url);
                }
            });
        }
    }
}
