/*
 * Declares client calls for video headlines, video groups and lists, per-video detail, stats and
 * uploader info, danmaku sending and fetching, and view and play reporting. Most payloads are
 * wrapped twice, in ApiResponse and then VideoApiResultWrapper. The headline, danmaku and
 * headline-recommend calls skip the inner wrapper, and the two reporting calls return a raw
 * ApiResponse. Only the two danmaku calls and fetchVideoUserInfo take a parameter map, and it
 * comes last in each.
 */
package com.sylavio.netapi;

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
import com.sylavio.netapi.response.ApiResponse;

import java.util.ArrayList;
import java.util.Map;

public interface VideoApi {

    ApiResponse<VideoHeadlineListResult> fetchVideoHeadlines();

    /**
     * Ends with the same page, pageSize and lastId trio as fetchVideoSimpleList and
     * fetchVideoGroupItems.
     */
    ApiResponse<VideoApiResultWrapper<ArrayList<VideoGroupInfo>>> fetchVideoGroups(
            int page, int pageSize, long lastId);

    ApiResponse<VideoApiResultWrapper<VideoStatInfo>> fetchVideoStats(long videoId);

    ApiResponse<VideoApiResultWrapper<ArrayList<VideoSimpleInfo>>> fetchVideoSimpleList(
            long typeId, int page, int pageSize, long lastId);

    /**
     * objectType and subjectType are adjacent ints, and the long showTime follows the content
     * String.
     */
    ApiResponse<DanmaSendResult> sendDanmaku(long videoId, int objectType, int subjectType,
                                               String content, long showTime, Map<String, String> params);

    ApiResponse<DanmaCollectionResult> fetchDanmakuCollection(long videoId, int objectType,
                                                    long showTime, Map<String, String> params);

    /**
     * videoId and videoGroupId are both long, so only their position tells them apart.
     */
    ApiResponse<VideoApiResultWrapper<VideoDetail>> fetchVideoDetail(long videoId, long videoGroupId);

    ApiResponse<VideoApiResultWrapper<VideoUserInfo>> fetchVideoUserInfo(long videoId, long authorId, Map<String, String> params);

    ApiResponse<VideoApiResultWrapper<ArrayList<VideoSimpleInfo>>> fetchRecommendedVideos();

    /**
     * Raw ApiResponse: the payload type is unchecked here and in reportVideoPlay.
     */
    ApiResponse reportVideoView(long videoId);

    ApiResponse<VideoApiResultWrapper<ArrayList<VideoGroupItemInfo>>> fetchVideoGroupItems(
            long groupId, int page, int pageSize, long lastId);

    ApiResponse<HeadLineStrategyRecommendResult> fetchHeadlineRecommend();

    /**
     * Has the same signature as reportVideoView, so only the method chosen decides which report is
     * sent.
     */
    ApiResponse reportVideoPlay(long videoId);
}
