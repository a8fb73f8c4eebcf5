/*
 * Shows a video's title, publish date, description and author, and lets the user share it,
 * favourite or unfavourite it, or open the author's home page. bindVideo fills the text views and
 * starts two requests: one for the video's statistics, whose comment count goes to a
 * CommentCountListener host, and one for the current user's relation to the video, which the
 * fragment itself receives as the ApiCallback2 and turns into the favourite flag. The favourite
 * flag is mirrored onto the player's button through updateFavouriteState. Every callback reports
 * itself canceled once the fragment is no longer added, and the host reference is cleared on
 * detach.
 */
package com.dallevex.sylavio.activity.video;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dallevex.sylavio.MyApplication;
import com.dallevex.sylavio.R;
import com.dallevex.sylavio.activity.base.BaseFragment;
import com.dallevex.sylavio.activity.user.UserHomePageActivity;
import com.dallevex.sylavio.activity.web.FavoriteController;
import com.dallevex.sylavio.share.SharePlaformActivity;
import com.sylavio.app.api.ApiHolder;
import com.sylavio.app.util.CommonUtils;
import com.sylavio.app.util.ImageLoader;
import com.sylavio.core.api.ApiCallback2;
import com.sylavio.model.entity.ShareEntity;
import com.sylavio.model.entity.loginentity.UserInfo;
import com.sylavio.model.entity.video.VideoSimpleInfo;
import com.sylavio.model.entity.video.VideoSourceInfo;
import com.sylavio.model.entity.video.VideoStatInfo;
import com.sylavio.model.entity.video.VideoUserInfo;
import com.sylavio.model.enums.McResourceBaseObjectTypeEnums;
import com.sylavio.model.result.VideoApiResultWrapper;
import com.sylavio.util.AnalyticsUtil;
import com.sylavio.util.DateUtil;

public class VideoInfoFragment extends BaseFragment
        implements ApiCallback2 {

    View userInfoContainer;
    TextView authorNameView;
    TextView titleView;
    TextView publishTimeView;
    TextView descriptionView;
    ImageView avatarView;

    /**
     * The bound video is the source for sharing, favouriting and the author label fallback, and
     * none of those act while it is null.
     */
    VideoSimpleInfo videoSimpleInfo;
    VideoSourceInfo videoSourceInfo;
    UserInfo userInfo;
    CommentCountListener commentCountListener;

    /**
     * Local favourite state: set from the server's store flag in onVideoUserLoaded and afterwards
     * from each successful submit or cancel.
     */
    boolean favourited = false;

    boolean pendingFlagK = false;
    boolean pendingFlagL = false;

    /**
     * Only gates an extra analytics event sent when a favourite is submitted.
     */
    boolean collectionEnabled = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_video_info, container, false);
        titleView = (TextView) view.findViewById(R.id.txt_video_title);
        publishTimeView = (TextView) view.findViewById(R.id.txt_video_publish_time);
        descriptionView = (TextView) view.findViewById(R.id.txt_video_description);
        avatarView = (ImageView) view.findViewById(R.id.img_avatar);

        userInfoContainer = view.findViewById(R.id.video_user_info_container);
        authorNameView = (TextView) view.findViewById(R.id.txt_author_name);
        // The plain author label stays hidden unless bindUser gets no user and falls back to the
        // video's author name.
        authorNameView.setVisibility(View.INVISIBLE);

        avatarView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The avatar does nothing until bindUser has supplied a user; then it opens that
                // user's home page by user id.
                if (userInfo != null) {
                    Intent intent = new Intent(getActivity(), UserHomePageActivity.class);
                    intent.putExtra("userId", userInfo.getUserId());
                    startActivity(intent);
                }
            }
        });

        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof CommentCountListener) {
            commentCountListener = (CommentCountListener) activity;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        commentCountListener = null;
    }

    void shareVideo() {
        if (videoSimpleInfo == null) {
            return;
        }

        AnalyticsUtil.logEvent(getActivity(), "click_video_share", "");


        ShareEntity entity = new ShareEntity();
        entity.setTitle(videoSimpleInfo.title);
        entity.setContent(videoSimpleInfo.introduction);
        // The share link is the video id placed into a fixed path, on a host chosen by whether the
        // app points at its test server.
        String tag = String.format("%s/box/article/share/%d.html",
                MyApplication.getInstance().isTestServer() ? "http://web-dev.example" : "http://share.example",
                videoSimpleInfo.id);
        entity.setTagUrl(tag);
        entity.setImgUrl(videoSimpleInfo.coverImage);
        Intent intent = new Intent(getActivity(), SharePlaformActivity.class);
        intent.putExtra("ShareEntity", entity);
        startActivity(intent);
    }

    boolean isLoggedIn() {
        // Login state is read from the application object, so the check fails if the activity's
        // application is not a MyApplication.
        return ((MyApplication) getActivity().getApplicationContext()).isLoggedIn();
    }

    /**
     * Sends a cancel when already favourited and a submit otherwise. The flag and favourite button change
     * only in onSuccess, and only while the fragment is still added. Logged-out users are sent to
     * login instead.
     */
    void toggleFavourite() {

        if (videoSimpleInfo == null) return;
        if (isLoggedIn()) {
            if (favourited) {
                AnalyticsUtil.logEvent(getActivity(), "click_video_favourite|0", "");
                new FavoriteController().postFavCancel(String.valueOf(videoSimpleInfo.id),
                        String.valueOf(McResourceBaseObjectTypeEnums.artical.getCode()),
                        new FavoriteController.FavoriteCancelListener() {
                            @Override
                            public boolean isCanceled() {
                                return !isAdded();
                            }

                            @Override
                            public void onSuccess() {
                                if (isAdded()) {
                                    updateFavouriteState(false);
                                    favourited = false;
                                }
                            }
                        }
                );
            } else {
                AnalyticsUtil.logEvent(getActivity(), "click_video_favourite|1", "");
                new FavoriteController().postFavSubmit(String.valueOf(videoSimpleInfo.id),
                        String.valueOf(McResourceBaseObjectTypeEnums.artical.getCode()),
                        CommonUtils.toCodeString(videoSimpleInfo.typeId),
                        new FavoriteController.FavoriteListener() {
                            @Override
                            public boolean isCanceled() {
                                return !isAdded();
                            }

                            @Override
                            public void onSuccess() {
                                if (isAdded()) {
                                    updateFavouriteState(true);
                                    favourited = true;
                                }
                            }
                        }
                );
                // This event is sent when the request is made, whatever its outcome.
                if (collectionEnabled)
                    AnalyticsUtil.logEvent(getActivity(), "news_collection_click", null);
            }
        } else {
            showLoginTips();
        }

    }

    private void showLoginTips() {
        CommonUtils.gotoLogin(getActivity(), getResources().getString(R.string.comment_need_login_tips), "视频");
    }


    /**
     * Only a VideoDetailActivity host has the player's favourite button; other hosts see no change.
     */
    private void updateFavouriteState(boolean favourited) {
        FragmentActivity activity = getActivity();
        if (activity != null && activity instanceof VideoDetailActivity) {
            ((VideoDetailActivity) activity).findPlayerFragment().setFavoriteState(favourited);
        }
    }

    public void bindVideo(VideoSimpleInfo videoSimpleInfo) {
        // Only the first binding takes effect: later calls keep the first video and send no
        // further requests. The same first call also asks for the user's relation to the video,
        // with this fragment as its callback.
        if (this.videoSimpleInfo == null) {
            this.videoSimpleInfo = videoSimpleInfo;
            titleView.setText(videoSimpleInfo.title);
            publishTimeView.setText(DateUtil.format(videoSimpleInfo.publishTime, DateUtil.chineseDate));
            descriptionView.setText(videoSimpleInfo.introduction);

            // The statistics request only serves the comment count for the host; failures are
            // ignored and leave the count unreported.
            ApiHolder.getVideoApi().getVideoStat(this.videoSimpleInfo.id, new ApiCallback2() {
                @Override
                public void onApiSuccess(Object o) {
                    onStatLoaded((VideoApiResultWrapper<VideoStatInfo>) o);
                }

                @Override
                public boolean isCanceled() {
                    return !isAdded();
                }

                void onStatLoaded(VideoApiResultWrapper<VideoStatInfo> apiResult) {
                    if (!isAdded())
                        return;
                    if (commentCountListener != null)
                        commentCountListener.onCommentCountChanged((int) apiResult.items.commentCounts);
                }

                @Override
                public void onApiFailure(int i, String s) {
                    if (!isAdded())
                        return;
                }
            });

            // 查询当前用户对该视频的收藏状态
            ApiHolder.getVideoApi().getVideoUser(this.videoSimpleInfo.id, this.videoSimpleInfo.contributeUserId, VideoInfoFragment.this);
        }
    }

    /**
     * Keeps the local flag and the player's favourite button in step.
     */
    void setFavourited(boolean favourited) {
        this.favourited = favourited;
        updateFavouriteState(favourited);
    }

    public void setVideoSourceInfo(VideoSourceInfo videoSourceInfo) {
        this.videoSourceInfo = videoSourceInfo;
    }

    /**
     * A user shows the user block, loads the avatar only when its URL is non-empty, and sets the
     * nickname; no user hides the block instead.
     */
    public void bindUser(UserInfo userInfo) {
        this.userInfo = userInfo;
        if (this.userInfo != null) {
            userInfoContainer.setVisibility(View.VISIBLE);
            if (!TextUtils.isEmpty(userInfo.getAvatarUrl())) {
                ImageLoader.loadProfile(getActivity(), userInfo.getAvatarUrl(), avatarView);
            }
            authorNameView.setText(userInfo.getNickName());
        } else {
            userInfoContainer.setVisibility(View.GONE);
            // The fallback label needs the video, so bindDetail binds the video before the user.
            if (videoSimpleInfo != null) {
                authorNameView.setVisibility(View.VISIBLE);
                authorNameView.setText("作者：" + videoSimpleInfo.authorName);
            }
        }
    }

    public interface CommentCountListener {
        void onCommentCountChanged(int commentCount);
    }

    /**
     * This callback belongs to the getVideoUser request started in bindVideo.
     */
    @Override
    public void onApiSuccess(Object o) {
        onVideoUserLoaded((VideoApiResultWrapper<VideoUserInfo>) o);
    }

    /**
     * Results that arrive after the fragment is removed are discarded through this check.
     */
    @Override
    public boolean isCanceled() {
        return !isAdded();
    }

    public void onVideoUserLoaded(VideoApiResultWrapper<VideoUserInfo> apiResult) {
        if (!isAdded()) {
            return;
        }
        // A store value of 1 means the user has favourited the video; any other value clears the
        // flag and the player's button.
        setFavourited(apiResult.items.store == 1);
    }

    /**
     * A failed lookup keeps the favourite state as it was, false unless set before.
     */
    @Override
    public void onApiFailure(int i, String s) {
        if (!isAdded())
            return;
    }
}
