package com.sylavio.core.api;

import com.sylavio.model.entity.headline.HeadLineStrategyRecommendResult;
import com.sylavio.model.entity.video.DanmaCollectionResult;
import com.sylavio.model.entity.video.DanmaSendResult;
import com.sylavio.model.entity.video.VideoDetail;
import com.sylavio.model.entity.video.VideoGroupInfo;
import com.sylavio.model.entity.video.VideoGroupItemInfo;
import com.sylavio.model.entity.video.VideoSimpleInfo;
import com.sylavio.model.entity.video.VideoStatInfo;
import com.sylavio.model.entity.video.VideoUserInfo;
import com.sylavio.model.result.VideoApiResultWrapper;
import com.sylavio.model.result.VideoHeadlineListResult;

import java.util.ArrayList;

/**
 * Most results arrive inside VideoApiResultWrapper. getHeadlineVideos, sendDanmaku,
 * getDanmaCollection and getHeadlineStrategy deliver their result types directly.
 */
public interface VideoApi {
    /**
     * 获取视频集合列表
     *
     * @param pageNo
     * @param pageSize
     * @param groupId
     * @param callback
     */
    void getVideoGroups(int pageNo, int pageSize, long groupId, ApiCallback2<VideoApiResultWrapper<ArrayList<VideoGroupInfo>>> callback);

    /**
     * 获取视频详情
     *
     * @param videoId
     * @param callback
     */
    void getVideoDetail(long videoId, long id, ApiCallback2<VideoApiResultWrapper<VideoDetail>> callback);

    /**
     * pForumId and itemId are longs split by two ints, so misplacing one still compiles.
     */
    void getVideoList(long pForumId, int pageNo, int pageSize, long itemId, ApiCallback2<VideoApiResultWrapper<ArrayList<VideoSimpleInfo>>> callback);

    /**
     * 取消视频请求
     *
     * @param videoId
     */
    void cancelVideoLoad(long videoId);

    /**
     * 发送弹幕
     *
     * @param postId
     * @param replyId
     * @param postTime
     * @param text
     * @param callback
     */
    void sendDanmaku(long postId, int replyId, int postTime, String text, long touid, ApiCallback2<DanmaSendResult> callback);

    /**
     * 获取弹幕
     *
     * @param videoId
     * @param replyId
     * @param time
     * @param callback
     */
    void getDanmaCollection(long videoId, int replyId, long time, ApiCallback2<DanmaCollectionResult> callback);

    /**
     * 获取视频状态
     *
     * @param videoId
     * @param callback
     */
    void getVideoStat(long videoId, ApiCallback2<VideoApiResultWrapper<VideoStatInfo>> callback);

    /**
     * videoId and forumId are adjacent longs.
     */
    void getVideoUser(long videoId, long forumId, ApiCallback2<VideoApiResultWrapper<VideoUserInfo>> callback);

    /**
     * 获取头条视频
     *
     * @param callback
     */
    void getHeadlineVideos(ApiCallback2<VideoHeadlineListResult> callback);

    /**
     * Like cancelVideoLoad, this takes no callback, so no result returns through this interface.
     */
    void stopVideo(long videoId);

    /**
     * 获取集合下的视频
     *
     * @param groupId
     * @param pageNo
     * @param pageSize
     * @param callback
     */
    void getGroupItems(long groupId, int pageNo, int pageSize, long itemId, ApiCallback2<VideoApiResultWrapper<ArrayList<VideoGroupItemInfo>>> callback);

    /**
     * 获取最近视频
     *
     * @param callback
     */
    void getRecentVideos(ApiCallback2<VideoApiResultWrapper<ArrayList<VideoSimpleInfo>>> callback);

    /**
     * Takes no input besides the callback.
     */
    void getHeadlineStrategy(ApiCallback2<HeadLineStrategyRecommendResult> callback);
}
