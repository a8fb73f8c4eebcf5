/*
 * Runs the shared part of a video player screen: it holds a pre-roll ad in front of playback,
 * handles danmaku input and display, and passes full-screen and next-video requests to the hosting
 * activity. Subclasses supply the playback side through the abstract hooks, such as playAd,
 * endAdAndPlayVideo, startPlayback and getPlaybackPosition. This class keeps the shared view
 * references, the ad state and all control clicks in onClick. Ad gating turns on pendingVipCode.
 * refreshAdState and isAdBlocked read it. A VIP state change reported through the VipApi observer
 * clears it and ends the ad. View changes on that path go through uiHandler messages. onCreateView
 * wires the controls and onActivityCreated finds the no-Wi-Fi layer, so both must run before the
 * methods that touch views.
 */
package com.dallevex.sylavio.activity.video;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dallevex.sylavio.MyApplication;
import com.dallevex.sylavio.R;
import com.dallevex.sylavio.activity.base.BaseFragment;
import com.dallevex.sylavio.activity.video.danmaku.DanmakuManager;
import com.sylavio.app.api.ApiHolder;
import com.sylavio.app.util.AppCommonUtil;
import com.sylavio.app.util.CommonUtils;
import com.sylavio.app.widget.ClickLinstenerEditText;
import com.sylavio.base.AppExecutors;
import com.sylavio.core.api.ApiCallback2;
import com.sylavio.model.entity.video.DanmaItem;
import com.sylavio.model.entity.video.DanmaSendResult;
import com.sylavio.model.entity.video.VideoSimpleInfo;
import com.sylavio.model.entity.video.VideoSourceInfo;
import com.sylavio.netapi.HuYaApi;
import com.sylavio.netapi.VipApi;
import com.sylavio.util.AnalyticsUtil;
import com.sylavio.util.StringUtil;
import com.sylavio.util.ToastUtil;
import com.sylavio.util.network.HttpClientHolder;

import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

import master.flame.danmaku.controller.IDanmakuView;

public abstract class BaseVideoFragment extends BaseFragment implements View.OnClickListener, VipApi.VipApiObserver {

    /**
     * Callbacks the attached activity implements so this fragment can change full-screen state or
     * move to the next video. Without a host, the request methods do nothing and isHostFullScreen
     * reports false.
     */
    public interface VideoHost {
        public void enterFullScreen();

        public void exitFullScreen();

        public void playNextVideo();

        public boolean isInFullScreen();
    }

    /**
     * Root of the fragment's layout. findView, hideKeyboard and showDanmaList all read views
     * through it, so it must be set before they run.
     */
    protected View contentView;
    private TextView favoriteButton;
    protected TextView danmaSwitch;
    protected ImageView landDanmaClear;
    protected ImageView portDanmaClear;
    protected ClickLinstenerEditText landDanmaEdit;
    protected ClickLinstenerEditText portDanmaEdit;
    protected View landDanmaLayout;
    protected View portDanmaLayout;
    /**
     * Read from the "video_id" argument in onAttach and sent with each danmaku. It is separate
     * from currentVideoId, which setVideoInfo sets.
     */
    protected long videoId;
    protected ImageView soundSwitch;
    protected ImageView backAd;
    /**
     * True from the moment sendDanma starts a request until one of its callbacks runs while the
     * fragment is added. A second send in that window is refused with a toast.
     */
    private boolean danmaSending = false;
    protected TextView adTimeText;

    /**
     * Found in onActivityCreated from the window's root view. showNoWifiLayer needs these fields
     * to be set.
     */
    View noWifiLayout;
    TextView noWifiTip;
    TextView noWifiContinue;
    protected boolean noWifiContinued;//是否继续播放

    long currentVideoId = 0L;
    /**
     * A non-empty value means the ad blocks playback until the user is VIP. isAdBlocked clears it
     * once MyApplication reports VIP.
     */
    protected String pendingVipCode;
    /**
     * Set to true only in onVipApiSuccess, right before endAdAndPlayVideo.
     */
    protected boolean pendingVipRefresh = false;
    /**
     * Must be true for onVipApiSuccess to end the ad.
     */
    protected boolean vipListening = false;

    protected HuYaApi.GetAdResult adResult;

    protected String videoTitle;
    protected String channelId;
    protected String sourceName;
    /**
     * When non-empty, refreshAdState fetches base info for it, and it is appended as-is to that
     * request.
     */
    protected String vid;

    protected LinearLayout leftControls;
    protected LinearLayout rightControls;

    VideoSimpleInfo videoInfo;
    VideoSourceInfo sourceInfo;
    VideoHost host;

    protected boolean adLinkOpened = false;
    protected boolean fragmentPaused = false;
    protected boolean adFailed = false;
    /**
     * Starts true, meaning this fragment has not muted the music stream.
     */
    private boolean soundOn = true;

    /**
     * Posts to the UI thread, so background code can call it. bringToFront raises the layer above
     * its siblings.
     */
    protected void showNoWifiLayer() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                noWifiLayout.setVisibility(View.VISIBLE);
                noWifiLayout.bringToFront();
            }
        });
    }

    /**
     * Message 1 hides the ad controls and makes both danmaku inputs clickable again. Message 2
     * shows the VIP no-ad notice in adTimeText, and message 3 hides it. Messages that arrive after
     * the fragment is removed are dropped by the isAdded check. The no-argument Handler uses the
     * looper of the thread that creates the fragment.
     */
    private Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (!isAdded()) {
                return;
            }
            switch (msg.what) {
                case 1:
                    soundSwitch.setVisibility(View.GONE);
                    backAd.setVisibility(View.GONE);
                    adTimeText.setVisibility(View.GONE);
                    landDanmaEdit.setClickEnable(true);
                    portDanmaEdit.setClickEnable(true);
                    break;
                case 2:
                    adTimeText.setVisibility(View.VISIBLE);
                    adTimeText.setText(R.string.video_vip_no_ad);
                    break;
                case 3:
                    adTimeText.setVisibility(View.GONE);
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Only a VideoHost activity gets the host link and the video id argument. Any other
        // activity leaves host null and videoId at 0. The observer is registered in every case.
        if (activity instanceof VideoHost) {
            host = (VideoHost) activity;

            Bundle args = getArguments();
            if (args != null) {
                videoId = args.getLong("video_id");
            }
        }
        VipApi.addObserver(this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Undoes any mute left by the ad sound switch.
        AudioMuteUtil.unmuteMusicStream(getActivity());
        host = null;
        VipApi.removeObserver(this);
    }

    protected long getCurrentVideoId() {
        return currentVideoId;
    }

    /**
     * info must be non-null, because its id is copied into currentVideoId right away.
     */
    public void setVideoInfo(VideoSourceInfo source, VideoSimpleInfo info) {
        videoInfo = info;
        sourceInfo = source;
        currentVideoId = videoInfo.id;
    }

    protected void requestFullScreen() {
        if (host != null) {
            host.enterFullScreen();
        }
    }

    protected void requestExitFullScreen() {
        if (host != null) {
            host.exitFullScreen();
        }
    }

    protected void requestNextVideo() {
        if (host != null) {
            host.playNextVideo();
        }
    }

    protected boolean isHostFullScreen() {
        return host != null ? host.isInFullScreen() : false;
    }

    /**
     * When nobody is logged in, shows a login-required toast and returns false.
     */
    protected boolean checkLogin() {
        if (!MyApplication.getInstance().isLoggedIn()) {
            ToastUtil.showToast(getActivity(), getActivity().getString(R.string.video_clear_need_login));
            return false;
        } else {
            return true;
        }
    }

    @Override
    public void onVipApiSuccess(VipApi.VipApiWhich which, VipApi.VipApiResult result) {
        // Order matters. The empty check runs first, then isAdBlocked, which clears pendingVipCode
        // and queues the VIP notice when the user has become VIP. Example: code "x" is pending,
        // the user is now VIP and vipListening is true. isAdBlocked returns false, the refresh
        // flag is set and the ad ends. If the user is still not VIP, isAdBlocked returns true and
        // nothing happens.
        if (which == VipApi.VipApiWhich.eVipApiVipStateChanged && !StringUtil.isEmpty(pendingVipCode) && !isAdBlocked() && vipListening) {
            pendingVipRefresh = true;
            endAdAndPlayVideo();
        }
    }

    @Override
    public void onVipApiError(VipApi.VipApiWhich which, int errCode, String errMsg) {
    }

    /**
     * The click is reported even when there is no ad link to open.
     */
    protected void openAdLink() {
        reportAdEvent(false);
        if (adResult != null && adResult.ad != null && adResult.ad.content != null) {
            CommonUtils.handleLink(getActivity(), adResult.ad.content.url);
        }
    }

    /**
     * Shows count minus slot, followed by an HTML-coloured label. Example: slot 5 and count 15
     * show 10. A count of 5 or less hides the text.
     */
    protected void updateAdCountdown(int slot, int count) {
        if (count > slot) {
            adTimeText.setVisibility(View.VISIBLE);
            String desc = String.format("%d | <font color=\"#ff8212\">会员关闭广告</font>", count - slot);
            adTimeText.setText(Html.fromHtml(desc));
        } else {
            adTimeText.setVisibility(View.GONE);
        }
    }

    /**
     * Blocked: shows only the mute and back buttons, hides the player controls and makes the
     * danmaku inputs unclickable. Not blocked: restores the controls and, when vid is set, fetches
     * the video's base info. Making the inputs clickable again is left to message 1 from hideAd.
     */
    protected void refreshAdState() {
        if (isAdBlocked()) {
            soundSwitch.setVisibility(View.VISIBLE);
            backAd.setVisibility(View.VISIBLE);
            leftControls.setVisibility(View.GONE);
            rightControls.setVisibility(View.GONE);
            landDanmaEdit.setClickEnable(false);
            portDanmaEdit.setClickEnable(false);
        } else {
            soundSwitch.setVisibility(View.GONE);
            backAd.setVisibility(View.GONE);
            leftControls.setVisibility(View.VISIBLE);
            rightControls.setVisibility(View.VISIBLE);
            if (!StringUtil.isEmpty(vid)) {
                loadVideoBaseInfo();
            }
        }
    }

    /**
     * Unmutes at once. The view changes happen later, when uiHandler handles message 1.
     */
    protected void hideAd() {
        AudioMuteUtil.unmuteMusicStream(getActivity());
        uiHandler.sendEmptyMessage(1);
    }

    /**
     * Not a pure query. When a code is pending and the user is now VIP, it clears the code and
     * queues message 2, then message 3 after 3000 ms, so later calls return false. It returns true
     * only while a code is pending and the user is not VIP. No pending code means false.
     */
    protected boolean isAdBlocked() {
        if (!StringUtil.isEmpty(pendingVipCode)) {
            if (MyApplication.getInstance().isVip()) {
                uiHandler.sendEmptyMessage(2);
                uiHandler.sendEmptyMessageDelayed(3, 3000);
                pendingVipCode = null;
            } else {
                return true;
            }
        }
        return false;
    }

    /**
     * Runs on a background executor, so the fields and both reportPlayStats calls happen off the
     * UI thread. A null response does nothing. A missing key throws before either update runs,
     * though fields assigned before that key keep their new values.
     */
    protected void loadVideoBaseInfo() {
        AppExecutors.getInstance().getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                String baseInfoUrl = "http://video-play-api.example/index.php?r=play/baseinfo&vid=" + vid;
                String responseText = HttpClientHolder.get(getActivity(), baseInfoUrl);
                if (responseText != null) {
                    try {
                        JSONObject json = new JSONObject(responseText);
                        videoTitle = json.getString("title");
                        channelId = json.getString("channel_id");
                        sourceName = json.getString("source_name");
                        reportPlayStats(true);
                        reportPlayStats(false);
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * isLoad true reports an ad load and false a click. The analytics event is logged on the
     * calling thread, while the stat request is sent on the executor.
     */
    protected void reportAdEvent(boolean isLoad) {
        String eid;
        if (isLoad) {
            eid = "load/17mcsptp";
            AnalyticsUtil.logEvent(getActivity(), "video_ad_load_num", null);
        } else {
            eid = "click/17mcsptp";
            AnalyticsUtil.logEvent(getActivity(), "video_ad_click_num", null);
        }
        final String action = eid;
        AppExecutors.getInstance().getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                // A fresh UUID with its dashes removed gives each report its own 32-character
                // session id.
                String sid = UUID.randomUUID().toString().replaceAll("-", "");
                String mid = AppCommonUtil.getUniqueId(getActivity()).replaceAll("-", "");
                // adid falls back to an empty value when no ad content is loaded.
                String adid = adResult != null && adResult.ad != null && adResult.ad.content != null ? adResult.ad.content.adid : "";
                String url = "http://stat.example/data.do?act=/event&session_id=" + sid + "&dty=pas&pro=resource&cha=flash&mid=" + mid + "&eid=" + action + "&adid=" + adid + "&ati=" + System.currentTimeMillis();
                HttpClientHolder.get(getActivity(), url);
            }
        });
    }

    /**
     * Returns null until contentView is set.
     */
    protected View findView(int id) {
        return contentView == null ? null : contentView.findViewById(id);
    }

    protected abstract void onAdTimeClick();

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ad_time:
                // isAdBlocked runs first and can clear a pending code as a side effect.
                // onAdTimeClick runs only when both checks pass.
                if (isAdBlocked() && isDanmaAllowed(false)) {
                    onAdTimeClick();
                }
                break;
            case R.id.sound_switch:
                // soundOn true means the stream is unmuted. A tap mutes it and flips the flag, so
                // the next tap unmutes it.
                if (soundOn) {
                    soundSwitch.setImageResource(R.drawable.video_ad_sound_off);
                    AudioMuteUtil.muteMusicStream(getActivity());
                } else {
                    soundSwitch.setImageResource(R.drawable.video_ad_sound_on);
                    AudioMuteUtil.unmuteMusicStream(getActivity());
                }
                soundOn = !soundOn;
                break;
            case R.id.back_ad:
                getActivity().finish();
                break;
            case R.id.video_history:
                // The cast requires the host to be a VideoDetailActivity. Each level of the chain
                // may be null, and closeMoreMenu runs either way.
                VideoDetailActivity activity = (VideoDetailActivity) getActivity();
                if (activity != null) {
                    VideoDetailFragment videoDetailFragment = activity.findDetailFragment();
                    if (videoDetailFragment != null) {
                        VideoInfoFragment videoInfoFragment = videoDetailFragment.getVideoInfoFragment();
                        if (videoInfoFragment != null) {
                            videoInfoFragment.toggleFavourite();
                        }
                    }
                }
                closeMoreMenu();
                break;
            case R.id.my_video:
                // Same null-checked lookup chain as the favourite case, ending in shareVideo, and
                // the menu closes either way.
                VideoDetailActivity activityMine = (VideoDetailActivity) getActivity();
                if (activityMine != null) {
                    VideoDetailFragment videoDetailFragment = activityMine.findDetailFragment();
                    if (videoDetailFragment != null) {
                        VideoInfoFragment videoInfoFragment = videoDetailFragment.getVideoInfoFragment();
                        if (videoInfoFragment != null) {
                            videoInfoFragment.shareVideo();
                        }
                    }
                }
                closeMoreMenu();
                break;
            case R.id.danma_switch:
                //打开或关闭弹幕
                if (DanmakuManager.getInstance().isShown()) {
                    danmaSwitch.setText(R.string.danma_string_open_danma);
                    danmaSwitch.setCompoundDrawablesWithIntrinsicBounds(R.drawable.danma_on, 0, 0, 0);
                    DanmakuManager.getInstance().hide();
                    landDanmaEdit.setHint(R.string.danma_string_can_not_input_hint);
                    landDanmaEdit.setClickEnable(false);
                    portDanmaEdit.setHint(R.string.danma_string_can_not_input_hint);
                    portDanmaEdit.setClickEnable(false);
                } else {
                    danmaSwitch.setText(R.string.danma_string_close_danma);
                    danmaSwitch.setCompoundDrawablesWithIntrinsicBounds(R.drawable.danma_off, 0, 0, 0);
                    DanmakuManager.getInstance().show();
                    landDanmaEdit.setHint(R.string.danma_string_need_vip_hint);
                    landDanmaEdit.setClickEnable(true);
                    portDanmaEdit.setHint(R.string.danma_string_need_vip_hint);
                    portDanmaEdit.setClickEnable(true);
                }
                break;
            case R.id.danma_land_clear:
                // Clearing the text fires the text watcher, which hides the clear button.
                landDanmaEdit.setText("");
                landDanmaEdit.clearFocus();
                break;
            case R.id.danma_land_send:
                String text = landDanmaEdit.getText().toString();
                if (StringUtil.isEmpty(text)) {
                    ToastUtil.showSingleToast(getActivity(), getActivity().getString(R.string.danma_string_no_danma_content));
                } else {
                    // getPlaybackPosition() supplies the position sent with the danmaku. It runs before
                    // sendDanma, so it runs even when the send is then refused.
                    sendDanma(true, videoId, text, getPlaybackPosition());
                    hideKeyboard();
                }
                // Runs after both outcomes, including the empty-text toast. The portrait send does
                // not make this call.
                resumePausedVideo();
                break;
            case R.id.danma_port_clear:
                portDanmaEdit.setText("");
                portDanmaEdit.clearFocus();
                break;
            case R.id.danma_port_send:
                String text2 = portDanmaEdit.getText().toString();
                if (StringUtil.isEmpty(text2)) {
                    ToastUtil.showSingleToast(getActivity(), getActivity().getString(R.string.danma_string_no_danma_content));
                } else {
                    // Same path as the landscape send, without resumePausedVideo.
                    sendDanma(false, videoId, text2, getPlaybackPosition());
                    hideKeyboard();
                }
                break;
        }

    }

    /**
     * Called after the favourite and share actions in onClick.
     */
    protected abstract void closeMoreMenu();

    /**
     * favoriteButton is assigned in onCreateView, so this must not be called before that.
     */
    public void setFavoriteState(boolean fav) {
        if (fav) {
            favoriteButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_video_favorite_check, 0, 0, 0);
            favoriteButton.setText("已收藏");
        } else {
            favoriteButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_video_favorite, 0, 0, 0);
            favoriteButton.setText("收藏");
        }
    }

    /**
     * Shows an input's clear button while it has text, and warns once the text reaches 30
     * characters. It does not limit the length.
     */
    private class DanmaTextWatcher implements TextWatcher {
        private boolean isLandscape;

        private CharSequence lastText;

        public DanmaTextWatcher(boolean isLandscape) {
            this.isLandscape = isLandscape;
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            // Android calls onTextChanged before afterTextChanged, so lastText is already set when
            // afterTextChanged reads it.
            lastText = charSequence;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable editable) {
            if (lastText.toString().length() > 0) {
                if (isLandscape) {
                    landDanmaClear.setVisibility(View.VISIBLE);
                } else {
                    portDanmaClear.setVisibility(View.VISIBLE);
                }

            } else {
                if (isLandscape) {
                    landDanmaClear.setVisibility(View.GONE);
                } else {
                    portDanmaClear.setVisibility(View.GONE);
                }
            }
            // Warns on every edit while the text is 30 characters or longer.
            if (lastText.toString().length() >= 30) {
                ToastUtil.showSingleToast(getActivity(), getResources().getString(R.string.contribute_edittext_warning));
            }
        }
    }

    protected abstract void playAd();

    protected abstract void endAdAndPlayVideo();

    protected abstract void onAdPlayError();

    protected abstract int getPlaybackPosition();

    private boolean isDanmaAllowed(boolean vipRequired) {
        return false;
    }

    public void showDanmaList(List<DanmaItem> danmaList) {
        // Binds the shared DanmakuManager to this fragment's sv_danmaku view, then loads the list
        // into it.
        DanmakuManager.getInstance().attachView((IDanmakuView) findView(R.id.sv_danmaku)).init(getActivity(), danmaList);
    }

    protected void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses contentView's window token, so contentView must be set.
        imm.hideSoftInputFromWindow(contentView.getWindowToken(), 0);
    }

    protected abstract boolean isVideoPlaying();

    protected abstract void reportPlayStats(boolean isLoad);

    /**
     * Both branches hide the two input layouts. isSend true also pauses danmaku, hides the
     * keyboard and hides the switch. false resumes danmaku and shows the switch.
     */
    protected void setDanmaMode(boolean isSend) {
        if (isSend) {
            DanmakuManager.getInstance().pause();
            hideKeyboard();
            danmaSwitch.setVisibility(View.GONE);
            portDanmaLayout.setVisibility(View.GONE);
            landDanmaLayout.setVisibility(View.GONE);
        } else {
            DanmakuManager.getInstance().resume();
            danmaSwitch.setVisibility(View.VISIBLE);
            portDanmaLayout.setVisibility(View.GONE);
            landDanmaLayout.setVisibility(View.GONE);
        }
    }

    protected abstract void onDanmaEditClick();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Every control is found through findView, so contentView must already hold the inflated
        // layout. All tap targets here are routed to onClick.
        adTimeText = (TextView) findView(R.id.ad_time);
        adTimeText.setOnClickListener(this);
        portDanmaLayout = findView(R.id.danma_port_layout);
        landDanmaLayout = findView(R.id.danma_land_layout);
        danmaSwitch = (TextView) findView(R.id.danma_switch);
        danmaSwitch.setOnClickListener(this);
        portDanmaClear = (ImageView) findView(R.id.danma_port_clear);
        landDanmaClear = (ImageView) findView(R.id.danma_land_clear);
        portDanmaEdit = (ClickLinstenerEditText) findView(R.id.danma_port_edittext);
        portDanmaEdit.addTextChangedListener(new DanmaTextWatcher(false));
        landDanmaEdit = (ClickLinstenerEditText) findView(R.id.danma_land_edittext);
        landDanmaEdit.addTextChangedListener(new DanmaTextWatcher(true));
        portDanmaClear.setOnClickListener(this);
        landDanmaClear.setOnClickListener(this);
        findView(R.id.danma_land_send).setOnClickListener(this);
        findView(R.id.danma_port_send).setOnClickListener(this);
        soundSwitch = (ImageView) findView(R.id.sound_switch);
        soundSwitch.setOnClickListener(this);
        backAd = (ImageView) findView(R.id.back_ad);
        backAd.setOnClickListener(this);
        portDanmaEdit.setOnClickEidtTextListener(new ClickLinstenerEditText.OnClickEditTextListener() {
            @Override
            public void onEditTextClick() {

            }
        });
        // Only the landscape input forwards taps to onDanmaEditClick.
        landDanmaEdit.setOnClickEidtTextListener(new ClickLinstenerEditText.OnClickEditTextListener() {
            @Override
            public void onEditTextClick() {
                onDanmaEditClick();
            }
        });
        favoriteButton = (TextView) findView(R.id.video_history);
        favoriteButton.setOnClickListener(this);
        // The share entry is made visible here and routed to onClick.
        findView(R.id.my_video).setVisibility(View.VISIBLE);
        findView(R.id.my_video).setOnClickListener(this);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    protected abstract void startPlayback();

    protected abstract void resumePausedVideo();

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // getRootView climbs to the window's top view, so the no-Wi-Fi layer can be found anywhere
        // in the activity's layout, not only inside this fragment.
        View rootView = getView().getRootView();
        if (rootView != null) {
            noWifiLayout = rootView.findViewById(R.id.video_no_wifi_layout);
            noWifiTip = (TextView) rootView.findViewById(R.id.video_no_wifi_tip);
            noWifiContinue = (TextView) rootView.findViewById(R.id.video_no_wifi_continue_play);
            noWifiContinue.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The continue flag is set before the layer is hidden and playback is started.
                    noWifiContinued = true;
                    noWifiLayout.setVisibility(View.GONE);
                    startPlayback();
                }
            });
        }
    }

    /**
     * 发送弹幕
     */
    protected void sendDanma(final boolean isLandscapeEditText, long videoId, String message, long currentPos) {
        // Checks run in this order: a stopped video is refused first, then a send already in
        // flight.
        if (!isVideoPlaying()) {
            ToastUtil.showSingleToast(getActivity(), getActivity().getString(R.string.danma_string_video_no_play));
            return;
        }
        if (danmaSending) {
            ToastUtil.showSingleToast(getActivity(), getActivity().getString(R.string.danma_string_send_danma_running));
            return;
        }
        // Set before the request, so a quick second tap is refused.
        danmaSending = true;
        ApiHolder.getVideoApi().sendDanmaku(videoId, 2, 0, message, currentPos,
                new ApiCallback2<DanmaSendResult>() {
                    // The request is treated as cancelled once the fragment is no longer added.
                    @Override
                    public boolean isCanceled() {
                        return !isAdded();
                    }

                    @Override
                    public void onApiSuccess(DanmaSendResult danmaSendResult) {
                        // Clears only the input that sent the text. A non-empty content returned
                        // by the server is shown at once through DanmakuManager.
                        if (isAdded()) {
                            danmaSending = false;
                            if (isLandscapeEditText) {
                                landDanmaEdit.setText("");
                                landDanmaEdit.clearFocus();
                            } else {
                                portDanmaEdit.setText("");
                                portDanmaEdit.clearFocus();
                            }
                            if (danmaSendResult != null) {
                                if (!StringUtil.isEmpty(danmaSendResult.content)) {
                                    DanmakuManager.getInstance().sendDanmaku(danmaSendResult.content, false);
                                }
                            }
                        }
                    }

                    @Override
                    public void onApiFailure(int errCode, String errMsg) {
                        // Shows the server's error message as a toast. Error code 405 also runs
                        // isDanmaAllowed(true).
                        if (isAdded()) {
                            danmaSending = false;
                            ToastUtil.showSingleToast(getActivity(), errMsg);
                            if (errCode == 405) {
                                isDanmaAllowed(true);
                            }
                        }
                    }
                });
    }
}
