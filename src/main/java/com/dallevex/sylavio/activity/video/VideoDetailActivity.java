/*
 * Shows one video with a player on top and a two-page pager (details, comments) below it. The
 * video id comes from intent extras, with the launch URI as a fallback. The activity is itself the
 * callback for the detail request: onVideoDetailLoaded passes the result to the player and detail
 * fragments, saves play history and may ask for reward data, which adds a reward panel over the
 * content. Danmaku pages are fetched in a chain, and the full list goes to the player only after
 * the last page arrives. Picking another video, from a fragment or from playNextVideo, replaces
 * videoId and groupId and rebuilds the player, the pager pages and both loads. Full-screen state
 * follows the landscape configuration, while enterFullScreen and exitFullScreen drive the
 * orientation through screenLayoutHelper and orientationLocked.
 */
package com.dallevex.sylavio.activity.video;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.sylavio.app.widget.gifsupport.GifImageView;
import com.dallevex.sylavio.MyApplication;
import com.dallevex.sylavio.R;
import com.dallevex.sylavio.activity.baiduvideo.VideoReadyHandler;
import com.dallevex.sylavio.activity.map.CommentFragment;
import com.dallevex.sylavio.activity.web.AnimationHandler;
import com.sylavio.app.api.ApiHolder;
import com.sylavio.app.util.CommonUtils;
import com.sylavio.app.util.ImageLoader;
import com.sylavio.app.widget.AutoAspectFrameLayout;
import com.sylavio.app.widget.TabPagerAdapter;
import com.sylavio.base.AppExecutors;
import com.sylavio.core.api.ApiCallback2;
import com.sylavio.model.entity.loginentity.UserInfo;
import com.sylavio.model.entity.reward.CanBeRewardResult;
import com.sylavio.model.entity.video.DanmaCollectionResult;
import com.sylavio.model.entity.video.DanmaItem;
import com.sylavio.model.entity.video.GatherGroupedVideo;
import com.sylavio.model.entity.video.VideoDetail;
import com.sylavio.model.entity.video.VideoGroupInfo;
import com.sylavio.model.entity.video.VideoGroupItemInfo;
import com.sylavio.model.entity.video.VideoSimpleInfo;
import com.sylavio.model.result.VideoApiResultWrapper;
import com.sylavio.netapi.RewardApi;
import com.sylavio.netapi.response.ResponseCallback;
import com.sylavio.util.AnalyticsUtil;
import com.sylavio.util.StringUtil;
import com.sylavio.util.ToastUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Besides the view click listener, the activity is the listener for several child fragments, their
 * VideoHost for full-screen and next-video requests, and the ApiCallback2 for the detail request.
 */
public class VideoDetailActivity extends AppCompatActivity implements View.OnClickListener, GroupedVideosFragment.GroupedVideosListener, RelateVideosFragment.RelateVideosListener, VideoInfoFragment.CommentCountListener, VideoGroupFragment.Listener, BaseVideoFragment.VideoHost, ApiCallback2 {

    /**
     * This is the video currently shown; each selection replaces it. The pager's getItem and
     * setupPlayerFragment read it when they build fragments, so fragments built earlier keep the
     * older id.
     */
    long videoId;
    View moreGroupVideosContainer;
    AutoAspectFrameLayout playerContainer;
    /**
     * This holds the last loaded detail, which playNextVideo searches. It keeps the previous
     * video's detail until the next detail response arrives.
     */
    VideoDetail videoDetail;
    /**
     * This is the grouped video list taken from the detail fragment in bindDetail. It stays null
     * until a detail has been bound while that fragment was added.
     */
    GatherGroupedVideo gatherGroup;
    ViewPager viewPager;
    TabPagerAdapter tabAdapter;
    private RadioButton detailRadio, commentRadio;
    private ImageView detailFlag, commentFlag;
    private TextView commentNumText;

    /**
     * This is created at the end of onCreate, so enterFullScreen and exitFullScreen need onCreate
     * to have finished.
     */
    OrientationController screenLayoutHelper;

    private View rewardDialogRoot;
    private View rewardLayout;
    private GifImageView rewardGifView;
    private UserInfo userInfo;

    @Override
    public void onApiSuccess(Object response) {
        // The activity is passed as the callback only to getVideoDetail in loadVideoDetail, so
        // every response reaching here is cast to the detail wrapper.
        onVideoDetailLoaded((VideoApiResultWrapper<VideoDetail>) response);
    }


    public static void start(Context context, long videoId) {
        // A group id of -1 means no gather group; onCreate then looks for one in the launch URI.
        start(context, videoId, -1);
    }

    public static void start(Context context, long videoId, long gatherGroupId) {
        Intent intent = new Intent(context, VideoDetailActivity.class);
        intent.putExtra("EXTRA_VIDEO_ID", videoId);
        intent.putExtra("EXTRA_GROUP_ID", gatherGroupId);
        // NEW_TASK lets callers that hold a non-activity context, such as the application, start
        // this screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    public void onBackPressed() {
        // In full screen, Back first leaves full screen and keeps the activity open; a second Back
        // closes it.
        if (isFullScreen) {
            exitFullScreen();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * This is set only by setFullScreen, from the orientation in onConfigurationChanged, and not
     * directly by enterFullScreen.
     */
    boolean isFullScreen = false;
    /**
     * Values of zero or less count as "no group" and make onCreate check the launch URI for
     * gatherGroupId.
     */
    long groupId = -1;

    /**
     * Only enterFullScreen sets this flag and only exitFullScreen clears it.
     */
    boolean orientationLocked = false;

    /**
     * While orientationLocked is true, every orientation request is dropped, including ones from
     * fragments and from screenLayoutHelper. Only enterFullScreen and exitFullScreen change the lock.
     */
    @Override
    public void setRequestedOrientation(int requestedOrientation) {
        if (!orientationLocked) {
            super.setRequestedOrientation(requestedOrientation);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Extras default to 0 for the video and -1 for the group; a video id of zero or less is
        // treated as missing.
        videoId = getIntent().getLongExtra("EXTRA_VIDEO_ID", 0);
        groupId = getIntent().getLongExtra("EXTRA_GROUP_ID", -1);
        // The fallback reads the videoId query parameter; for example ?videoId=42 gives 42. A
        // non-numeric value is logged and leaves the id at 0, so the check below then closes the
        // screen.
        if (videoId <= 0) {
            // 尝试从地址中取videoId
            Uri uri = getIntent().getData();
            if (uri != null) {
                String videoIdStr = uri.getQueryParameter("videoId");
                if (!StringUtil.isEmpty(videoIdStr)) {
                    try {
                        videoId = Long.valueOf(videoIdStr);
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }
            }
            if (videoId <= 0) {
                Toast.makeText(this, "无效的视频ID", Toast.LENGTH_LONG).show();
                // Returning here, before setContentView, means no views, fragments or requests are
                // set up for an invalid id.
                finish();
                return;
            }
        }

        // The group id is optional: a missing or unparsable gatherGroupId just leaves the earlier
        // value and setup continues.
        if (groupId <= 0) {
            // 尝试从地址中取gatherGroupId
            Uri uri = getIntent().getData();
            if (uri != null) {
                String groupIdStr = uri.getQueryParameter("gatherGroupId");
                if (!StringUtil.isEmpty(groupIdStr)) {
                    try {
                        groupId = Long.valueOf(groupIdStr);
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        setContentView(R.layout.activity_video);
        // onDestroy sets this back to null, and the async callbacks check it so they ignore
        // responses that arrive after destruction.
        activityContext = this;

        commentNumText = (TextView) findViewById(R.id.comment_num_tv);
        detailRadio = (RadioButton) findViewById(R.id.detail_radio);
        commentRadio = (RadioButton) findViewById(R.id.comment_radio);
        // Checking a radio turns the pager. updateTabState, which runs after a page change, checks
        // the radios again; the loop ends because the radio then matches the page already shown.
        detailRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked)
                    viewPager.setCurrentItem(0);
            }
        });
        commentRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked)
                    viewPager.setCurrentItem(1);
            }
        });
        commentRadio.setOnClickListener(this);
        detailFlag = (ImageView) findViewById(R.id.detail_flag);
        commentFlag = (ImageView) findViewById(R.id.comment_flag);
        View detailLayout = findViewById(R.id.detail_layout);
        View commentLayout = findViewById(R.id.comment_layout);
        detailLayout.setOnClickListener(this);
        commentLayout.setOnClickListener(this);
        viewPager = (ViewPager) findViewById(R.id.view_pager);

        moreGroupVideosContainer = findViewById(R.id.more_group_videos_fragment_container);
        playerContainer = (AutoAspectFrameLayout) findViewById(R.id.video_player_fragment_container);

        // The back control in the no-wifi view simply closes the screen.
        findViewById(R.id.no_wifi_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // The pager and the player are set up before loadVideoDetail, so the detail response has
        // fragments to bind into.
        setupViewPager();
        setupPlayerFragment();

        loadVideoDetail();
        // Each opened video reports one view and one analytics event; onGatherVideoSelected
        // repeats both for every switch.
        ApiHolder.getVideoApi().reportVideoView(videoId);
        AnalyticsUtil.logEvent(this, "video_detail_activity_pv", "");
        screenLayoutHelper = new OrientationController(this);
        screenLayoutHelper.setEnabled(true);
    }

    Context activityContext = null;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A null activityContext marks the activity as destroyed for pending detail and danmaku
        // callbacks.
        activityContext = null;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Landscape means full screen. The player's danmaku mode then follows the same flag, so it
        // changes with every rotation.
        setFullScreen(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE);
        BaseVideoFragment playerFragment = findPlayerFragment();
        if (playerFragment != null)
            playerFragment.setDanmaMode(isFullScreen);
    }

    private void setFullScreen(boolean isFullScreen) {
        // Nothing happens when the state is unchanged, so repeated configuration changes don't
        // reapply window flags or remove fragments again.
        if (this.isFullScreen != isFullScreen) {
            if (!isFullScreen) {
                this.isFullScreen = false;
                // Portrait restores aspect mode 1 on the player container and shows the status bar
                // again.
                playerContainer.setAutoAspec(1);
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            } else {
                this.isFullScreen = true;
                playerContainer.setAutoAspec(0);
                // Full screen removes the "more grouped videos" panel, so it doesn't stay over the
                // enlarged player.
                removeMoreGroupVideosFragment();
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
        }
    }

    @Override
    public void enterFullScreen() {
        // The landscape request goes through screenLayoutHelper before the lock is set, so this
        // request still reaches setRequestedOrientation; later requests are dropped until
        // exitFullScreen.
        screenLayoutHelper.setDisplayModeWithFlags(OrientationController.getDisplayOrientation(this, true), true, true, false);
        orientationLocked = true;
    }

    @Override
    public void exitFullScreen() {
        // The lock is cleared first; otherwise the override would drop the portrait request on the
        // next line.
        orientationLocked = false;
        screenLayoutHelper.setDisplayModeWithFlags(OrientationController.getDisplayOrientation(this, false), true, true, false);
    }

    /**
     * Three lists are searched in turn: selectGroupVideos, indexGroupVideos, then
     * gatherGroup.items. The first list that contains the current video and has an item after it
     * decides the result. For example, if selectGroupVideos is [A, B] and the current video is B,
     * nothing follows B there, so the search moves on to indexGroupVideos.
     */
    @Override
    public void playNextVideo() {
        // 每个列表各自查找当前视频之后的下一个视频
        boolean foundCurrent = false;
        if (videoDetail != null) {
            if (videoDetail.selectGroupVideos != null) {
                for (VideoGroupItemInfo i : videoDetail.selectGroupVideos) {
                    if (foundCurrent) {
                        // The current groupId is passed on, so the next video stays in the same
                        // gather group context.
                        onGatherVideoSelected(i.article, groupId);
                        return;
                    }
                    if (i.article != null && i.article.id == videoId) {
                        foundCurrent = true;
                    }
                }
            }
            // The flag is reset so that finding the current video at the end of one list doesn't
            // select the first item of the next list.
            foundCurrent = false;
            if (videoDetail.indexGroupVideos != null) {
                for (VideoGroupItemInfo i : videoDetail.indexGroupVideos) {
                    if (foundCurrent) {
                        onGatherVideoSelected(i.article, groupId);
                        return;
                    }
                    if (i.article != null && i.article.id == videoId) {
                        foundCurrent = true;
                    }
                }
            }
            foundCurrent = false;
            if (gatherGroup != null && gatherGroup.items != null) {
                for (VideoGroupItemInfo i : gatherGroup.items) {
                    if (foundCurrent) {
                        onGatherVideoSelected(i.article, groupId);
                        return;
                    }
                    if (i.article != null && i.article.id == videoId) {
                        foundCurrent = true;
                    }
                }
            }
        }
        // This runs only when no next video was found: playback leaves full screen rather than
        // staying in landscape with nothing queued.
        if (isInFullScreen())
            exitFullScreen();
    }

    @Override
    public boolean isInFullScreen() {
        return isFullScreen;
    }

    public BaseVideoFragment findPlayerFragment() {
        return (BaseVideoFragment) getSupportFragmentManager().findFragmentByTag(PLAYER_FRAGMENT_TAG);
    }

    public VideoDetailFragment findDetailFragment() {
        // Page 0 of the adapter is always the detail page; before setupViewPager runs, this
        // returns null.
        return tabAdapter == null ? null : (VideoDetailFragment) tabAdapter.getFragment(0);
    }

    private VideoGroupFragment findMoreGroupVideosFragment() {
        return (VideoGroupFragment) getSupportFragmentManager().findFragmentByTag(MORE_GROUPED_VIDEOS_FRAGMENT_TAG);
    }

    private static final String PLAYER_FRAGMENT_TAG = "PLAYER_FRAGMENT_TAG";
    private static final String MORE_GROUPED_VIDEOS_FRAGMENT_TAG = "MORE_GROUPED_VIDEOS_FRAGMENT_TAG";

    /**
     * The old player, if any, is removed and the new one added in one transaction, so the tag
     * never finds two players. CyberPlayerFragment is used when the handler reports its libraries
     * installed, and VideoPlayerFragment otherwise.
     */
    private void setupPlayerFragment() {
        BaseVideoFragment videoPlayerFragment;
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        VideoReadyHandler videoReadyHandler = new VideoReadyHandler(this, null);
        BaseVideoFragment originFragment = findPlayerFragment();
        if (originFragment != null) {
            transaction.remove(originFragment);
        }
        if (videoReadyHandler.areLibsInstalled()) {
            videoPlayerFragment = new CyberPlayerFragment();
            Log.i("VideoDetailActivity", "setupPlayerFragment ---> cyber player");
        } else {
            videoPlayerFragment = new VideoPlayerFragment();
            Log.i("VideoDetailActivity", "setupPlayerFragment ---> media player");
        }
        Bundle arguments = new Bundle();
        // The id is fixed in the fragment's arguments when it is created, which is why switching
        // videos builds a new player instead of updating the old one.
        arguments.putLong("video_id", videoId);
        videoPlayerFragment.setArguments(arguments);
        transaction.add(R.id.video_player_fragment_container, videoPlayerFragment, PLAYER_FRAGMENT_TAG);
        // The commit may lose state, so it can also run from callbacks after onSaveInstanceState,
        // as in onGatherVideoSelected.
        transaction.commitAllowingStateLoss();
    }

    private void setupViewPager() {
        tabAdapter = new TabPagerAdapter(getSupportFragmentManager()) {

            @Override
            public int getItemPosition(Object object) {
                // Returning POSITION_NONE makes notifyDataSetChanged drop both pages and call
                // getItem again, so the new pages read the current videoId and groupId.
                return POSITION_NONE;
            }

            @Override
            public Fragment getItem(int position) {
                if (position == 0) {
                    return VideoDetailFragment.newInstance(videoId, groupId);
                }

                // The comment page is keyed by the video id as text.
                return new CommentFragment(String.valueOf(videoId), 1, false);
            }

            @Override
            public int getCount() {
                return 2;
            }
        };
        viewPager.setAdapter(tabAdapter);
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // This keeps the tab indicators and radios in step when the user swipes instead of
                // tapping a tab.
                updateTabState(position == 0);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    void reloadDetail() {
        loadVideoDetail();
    }

    void loadVideoDetail() {
        ApiHolder.getVideoApi().getVideoDetail(videoId, groupId, this);
        // A new list object is created for each load. Danmaku callbacks from the previous load
        // compare against it by identity and stop once it has been replaced.
        danmaList = new ArrayList<>();
        loadDanmaList();
    }

    private List<DanmaItem> danmaList = new ArrayList<>();

    /**
     * Each page request starts at the showTime of the last item received so far, or 0 for the
     * first page. For example, if the last item has showTime 120, the next request starts at 120.
     * Paging continues while hasNext is true, and only the final page hands the whole list to the
     * player.
     */
    void loadDanmaList() {
        long startTime = 0;
        // The list this request belongs to is captured here, so a callback can tell whether a
        // reload has replaced it.
        final List<DanmaItem> requestList = danmaList;
        int currentListSize = danmaList.size();
        if (currentListSize > 0) {
            startTime = danmaList.get(currentListSize - 1).showTime;
        }
        ApiHolder.getVideoApi().getDanmaCollection(videoId, 2, startTime, new ApiCallback2() {
            @Override
            public void onApiSuccess(Object response) {
                onDanmaPageLoaded((DanmaCollectionResult) response);
            }

            @Override
            public boolean isCanceled() {
                return isFinishing();
            }

            public void onDanmaPageLoaded(DanmaCollectionResult result) {
                // The identity check drops pages from an earlier video after a switch, and the
                // activityContext check drops pages that arrive after destroy.
                if (activityContext != null && result != null && requestList == danmaList) {
                    if (result.items != null && result.items.size() > 0) {
                        danmaList.addAll(result.items);
                    }
                    if (result.hasNext) {
                        loadDanmaList();
                    } else {
                        BaseVideoFragment playerFragment = findPlayerFragment();
                        // The list is delivered only if the player is attached at that moment.
                        if (playerFragment != null && playerFragment.isAdded()) {
                            playerFragment.showDanmaList(danmaList);
                        }
                    }
                }
            }

            // A failed page ends the chain quietly, and the player receives no danmaku for this
            // load.
            @Override
            public void onApiFailure(int code, String message) {

            }
        });
    }

    void saveHistory(VideoDetail detail) {
        PlayHistoryManager.getInstance().saveRecord(detail.article);
    }

    /**
     * The panel is removed only if it exists. INVISIBLE hides the container but keeps its layout
     * space.
     */
    void removeMoreGroupVideosFragment() {
        VideoGroupFragment fragment = findMoreGroupVideosFragment();
        if (fragment != null) {
            getSupportFragmentManager().beginTransaction().remove(fragment).commitAllowingStateLoss();
            moreGroupVideosContainer.setVisibility(View.INVISIBLE);
        }
    }

    void bindDetail(VideoDetail detail) {
        BaseVideoFragment playerFragment = findPlayerFragment();
        if (playerFragment != null && playerFragment.isAdded()) {
            // The player and the detail fragment each get the detail only if they are attached at
            // that moment.
            playerFragment.setVideoInfo(detail.videoInfo, detail.article);
        }
        VideoDetailFragment detailFragment = findDetailFragment();
        if (detailFragment != null && detailFragment.isAdded()) {
            detailFragment.bindDetail(detail);
            // gatherGroup comes from the detail fragment. playNextVideo and onVideosAppended depend on
            // it; a detail fragment added later binds the detail and sets it then.
            gatherGroup = detailFragment.groupedVideo;
        }
        // History is saved for every bound detail, even when neither fragment was attached.
        saveHistory(detail);
    }

    @Override
    public boolean isCanceled() {
        return isFinishing();
    }

    public void onVideoDetailLoaded(VideoApiResultWrapper<VideoDetail> wrapper) {
        // Late responses after destroy and null wrappers are ignored. videoDetail is replaced even
        // when items is null.
        if (activityContext != null && wrapper != null) {
            VideoDetail detail = wrapper.items;
            videoDetail = detail;
            // Reward data is requested only when the author is known; loadRewardInfo then also
            // skips the logged-in user's own videos.
            if (videoDetail != null && videoDetail.userSimple != null) {
                userInfo = videoDetail.userSimple;
                loadRewardInfo(videoDetail.userSimple.userId);
            }
            if (detail != null) {
                bindDetail(detail);
            }
        }
    }

    @Override
    public void onApiFailure(int code, String message) {
        // The failure toast uses the application context and appears only while the activity is
        // alive.
        if (activityContext != null) {
            ToastUtil.showToast(getApplicationContext(), "加载视频详情失败");
        }
    }

    @Override
    public void onVideoSelected(VideoSimpleInfo video) {
        // Selecting a plain related video clears the gather group by passing -1.
        onGatherVideoSelected(video, -1);
    }

    @Override
    public void onGatherVideoSelected(VideoSimpleInfo video, long selectedGatherGroupId) {
        // A null video is ignored. Otherwise the new ids are stored first, because the pager
        // rebuild, the new player and reloadDetail all read videoId and groupId.
        if (video != null) {
            videoId = video.id;
            groupId = selectedGatherGroupId;
            if (tabAdapter != null) {
                // Without this notify, the pager would keep detail and comment pages built for the
                // old video.
                tabAdapter.notifyDataSetChanged();
            }
            setupPlayerFragment();
            removeMoreGroupVideosFragment();
            VideoDetailFragment fragment = findDetailFragment();
            // The detail fragment found here may still be the old page being replaced, and it is
            // told about the selection directly.
            if (fragment != null)
                fragment.onVideoSelected(video);
            // The reload also resets the danmaku list, so pages still arriving for the old video
            // are discarded.
            reloadDetail();
            ApiHolder.getVideoApi().reportVideoView(videoId);
            AnalyticsUtil.logEvent(this, "video_detail_activity_pv", "");
        }
    }

    @Override
    public void onCloseRequested(VideoGroupFragment fragment) {
        removeMoreGroupVideosFragment();
    }

    @Override
    public void onMoreVideosRequested(VideoGroupInfo info, int pageSize, ArrayList<VideoGroupItemInfo> currentItems, int pageIndex) {
        // Only one panel can exist at a time; further requests while it is showing are ignored,
        // including their page data.
        VideoGroupFragment fragment = findMoreGroupVideosFragment();
        if (fragment == null) {
            moreGroupVideosContainer.setVisibility(View.VISIBLE);
            fragment = VideoGroupFragment.newInstance(videoId, info, currentItems, pageSize, pageIndex);
            getSupportFragmentManager().beginTransaction().add(R.id.more_group_videos_fragment_container, fragment, MORE_GROUPED_VIDEOS_FRAGMENT_TAG).commitAllowingStateLoss();
        }
    }

    /**
     * Appended videos extend gatherGroup, so playNextVideo can advance into them.
     */
    @Override
    public void onVideosAppended(ArrayList<VideoGroupItemInfo> appendVideos) {
        if (gatherGroup != null && gatherGroup.items != null) {
            // If no gather group has been bound yet, the appended videos are dropped.
            gatherGroup.items.addAll(appendVideos);
        }
    }

    @Override
    public void onCommentCountChanged(int commentCount) {
        // The count is shown in brackets; for example, 12 becomes "(12)".
        commentNumText.setText(String.format("(%d)", commentCount));
    }

    // 颜值打赏图片
    private void showRewardDialog(CanBeRewardResult result) {
        // The previous panel is removed before a new one is built, so repeated reward results
        // replace the overlay instead of stacking copies.
        if (rewardLayout != null && rewardLayout.getParent() instanceof ViewGroup) {
            ((ViewGroup) rewardLayout.getParent()).removeView(rewardLayout);
        }
        FrameLayout.LayoutParams containerLayoutParams = new FrameLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        // The panel fills the content area, and its gravity places its contents at the bottom
        // right.
        containerLayoutParams.gravity = Gravity.RIGHT | Gravity.BOTTOM;
        // 添加入口图片的弹出框
        LayoutInflater layoutInflater = LayoutInflater.from(this);
        // The panel is inflated without a parent; the layout params are applied later by
        // addContentView.
        View layout = layoutInflater.inflate(R.layout.reward_resdetail_layout, null);
        rewardLayout = layout;
        rewardPackedView = layout.findViewById(R.id.reward_resdetail_packed_view);
        rewardGifView = (GifImageView) layout.findViewById(R.id.reward_enter_gif);

        // The GIF resource is read off the UI thread. The bytes are set on the GIF view back on
        // the UI thread, and only if the activity isn't finishing by then.
        AppExecutors.getInstance().getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                Thread thread = new Thread() {

                    @Override
                    public void run() {
                        InputStream inputStream = getResources().openRawResource(R.raw.reward_enter_gif);
                        byte[] gifBytes = null;
                        try {
                            gifBytes = CommonUtils.readStream(inputStream);
                            inputStream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        final byte[] finalGifBytes = gifBytes;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (!VideoDetailActivity.this.isFinishing()) {
                                    rewardGifView.setBytes(finalGifBytes);
                                    rewardGifView.startAnimation();
                                }
                            }
                        });
                    }
                };

                thread.start();
            }
        });


        // Tapping the backdrop collapses the expanded panel back to the packed entry.
        rewardDialogRoot = layout.findViewById(R.id.dialog_root_view);
        rewardDialogRoot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 收起礼物特效
                rewardDialogRoot.setClickable(false);
                AnimationHandler.disappear(rewardSpreadView, AnimationHandler.LEFT_TO_RIGHT);
                AnimationHandler.display(rewardPackedView, AnimationHandler.RIGHT_TO_LEFT);
            }
        });
        // The panel starts collapsed, so the backdrop starts non-clickable.
        rewardDialogRoot.setClickable(false);

        rewardSpreadView = layout.findViewById(R.id.reward_resdetail_spread_view);
        // 展开礼物的dialog
        rewardPackedView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The backdrop becomes clickable only while the panel is expanded, so a tap
                // outside can collapse it.
                rewardDialogRoot.setClickable(true);
                // 展开礼物特效
                AnimationHandler.disappear(rewardPackedView, AnimationHandler.LEFT_TO_RIGHT);
                AnimationHandler.display(rewardSpreadView, AnimationHandler.RIGHT_TO_LEFT);
            }
        });
        layout.findViewById(R.id.res_reward_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        View gotoRankLayout = layout.findViewById(R.id.goto_rank_layout);
        View userLayout = layout.findViewById(R.id.reward_resdetail_user_layout);
        TextView noRewardTxt = (TextView) layout.findViewById(R.id.no_reward_txt);
        gotoRankLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        // 有用户打赏时最多显示4个用户头像
        if (result != null && result.item != null && result.item.orderUsers != null && result.item.orderUsers.size() > 0) {
            // Up to four avatars are shown. With six rewarders only the first four load; with two,
            // the other two slots are left alone. An entry with an empty avatar URL leaves its
            // slot empty but keeps its position.
            List<ImageView> userAvatarList = new ArrayList<>();
            userAvatarList.add((ImageView) layout.findViewById(R.id.reward_resdetail_user1));
            userAvatarList.add((ImageView) layout.findViewById(R.id.reward_resdetail_user2));
            userAvatarList.add((ImageView) layout.findViewById(R.id.reward_resdetail_user3));
            userAvatarList.add((ImageView) layout.findViewById(R.id.reward_resdetail_user4));
            int listSize = result.item.orderUsers.size();
            for (int i = 0; i < 4; i++) {
                if (i < listSize) {
                    CanBeRewardResult.OrderUsers orderUser = result.item.orderUsers.get(i);
                    if (orderUser != null && !TextUtils.isEmpty(orderUser.avatarUrl)) {
                        ImageLoader.loadProfile(this, orderUser.avatarUrl, userAvatarList.get(i));
                    }
                } else {
                    break;
                }
            }
            ((TextView) layout.findViewById(R.id.reward_num)).setText(String.format("%d人为TA投币", result.item.orderCount));
            // When there are rewarders, the user row and the rank entry are shown and the
            // empty-state text is hidden; otherwise the reverse.
            noRewardTxt.setVisibility(View.GONE);
            gotoRankLayout.setVisibility(View.VISIBLE);
            userLayout.setVisibility(View.VISIBLE);
        } else {
            noRewardTxt.setVisibility(View.VISIBLE);
            gotoRankLayout.setVisibility(View.GONE);
            userLayout.setVisibility(View.GONE);
        }

        // addContentView puts the panel over the existing content instead of replacing it.
        addContentView(layout, containerLayoutParams);

    }

    // 颜值打赏功能
    private View rewardPackedView, rewardSpreadView;

    /**
     * No request is made when the author's id matches the logged-in user's id. A result is shown
     * only if it carries a tipUser, and never once the activity is finishing.
     */
    private void loadRewardInfo(final long userId) {
        // 视频作者不是当前用户时才请求打赏信息
        if (MyApplication.getInstance().getLoginUserId() != userId) {
            RewardApi.getInstance().requestReward(MyApplication.getInstance().getCookies(), userId, new ResponseCallback() {

                @Override
                public void onSuccess(Object result) {
                    onRewardResult((CanBeRewardResult) result);
                }

                public void onRewardResult(CanBeRewardResult result) {
                    if (!VideoDetailActivity.this.isFinishing()) {
                        if (result != null && result.item != null && result.item.tipUser != null) {
                            showRewardDialog(result);
                        }
                    }
                }

                @Override
                public void onError(int errorCode, String msg) {
                }

                @Override
                public boolean isCanceled() {
                    return VideoDetailActivity.this.isFinishing();
                }
            });
        }
    }

    @Override
    public void onClick(View v) {
        // The click handler on each tab layout updates the indicators right away and then turns
        // the pager; onPageSelected then applies the same state again.
        switch (v.getId()) {
            case R.id.detail_layout:
                updateTabState(true);
                viewPager.setCurrentItem(0);
                break;
            case R.id.comment_layout:
                updateTabState(false);
                viewPager.setCurrentItem(1);
                break;
        }
    }

    /**
     * The indicators, radios and comment-count color are set from the same flag, so exactly one
     * tab looks selected at a time.
     */
    private void updateTabState(boolean isDetail) {
        detailFlag.setVisibility(isDetail ? View.VISIBLE : View.GONE);
        commentFlag.setVisibility(!isDetail ? View.VISIBLE : View.GONE);
        detailRadio.setChecked(isDetail);
        commentRadio.setChecked(!isDetail);
        // The comment count uses the app color while the comments tab is active and grey
        // otherwise.
        commentNumText.setTextColor(!isDetail ? ContextCompat.getColor(this, R.color.app_color) : ContextCompat.getColor(this, R.color.app_color_grey));
    }
}
