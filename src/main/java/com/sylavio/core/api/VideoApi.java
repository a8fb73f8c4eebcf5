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
     * @param lastId
     * @param callback
     */
    void getVideoGroups(int pageNo, int pageSize, long lastId, ApiCallback2<VideoApiResultWrapper<ArrayList<VideoGroupInfo>>> callback);

    /**
     * 获取视频详情
     *
     * @param videoId
     * @param callback
     */
    void getVideoDetail(long videoId, long videoGroupId, ApiCallback2<VideoApiResultWrapper<VideoDetail>> callback);

    /**
     * typeId and lastId are longs split by two ints, so misplacing one still compiles.
     */
    void getVideoList(long typeId, int pageNo, int pageSize, long lastId, ApiCallback2<VideoApiResultWrapper<ArrayList<VideoSimpleInfo>>> callback);

    /**
     * 统计视频浏览
     *
     * @param videoId
     */
    void reportVideoView(long videoId);

    /**
     * 发送弹幕
     *
     * @param videoId
     * @param objectType
     * @param subjectType
     * @param content
     * @param callback
     */
    void sendDanmaku(long videoId, int objectType, int subjectType, String content, long showTime, ApiCallback2<DanmaSendResult> callback);

    /**
     * 获取弹幕
     *
     * @param videoId
     * @param objectType
     * @param showTime
     * @param callback
     */
    void getDanmaCollection(long videoId, int objectType, long showTime, ApiCallback2<DanmaCollectionResult> callback);

    /**
     * 获取视频状态
     *
     * @param videoId
     * @param callback
     */
    void getVideoStat(long videoId, ApiCallback2<VideoApiResultWrapper<VideoStatInfo>> callback);

    /**
     * videoId and authorId are adjacent longs.
     */
    void getVideoUser(long videoId, long authorId, ApiCallback2<VideoApiResultWrapper<VideoUserInfo>> callback);

    /**
     * 获取头条视频
     *
     * @param callback
     */
    void getHeadlineVideos(ApiCallback2<VideoHeadlineListResult> callback);

    /**
     * Like reportVideoView, this takes no callback, so no result returns through this interface.
     */
    void reportVideoPlay(long videoId);

    /**
     * 获取集合下的视频
     *
     * @param groupId
     * @param pageNo
     * @param pageSize
     * @param callback
     */
    void getGroupItems(long groupId, int pageNo, int pageSize, long lastId, ApiCallback2<VideoApiResultWrapper<ArrayList<VideoGroupItemInfo>>> callback);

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
