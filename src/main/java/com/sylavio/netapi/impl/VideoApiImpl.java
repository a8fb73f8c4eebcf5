/*
 * Builds relative URLs for video, danmaku and recommendation endpoints by filling {name}
 * placeholders with String.valueOf of the arguments. It then hands each URL to the shared
 * HttpEngine together with a Gson TypeToken that describes the expected ApiResponse type. Every
 * fetch and send method catches any exception, prints its stack trace and returns a new
 * ApiResponse with code 502 and a fixed connection-failure message, so a failed call shows up as a
 * 502 response rather than an exception. The two report methods instead fire a stats URL through
 * HttpClientHolder and always return code 200. The only state shared between calls is the static
 * recommendation page counter.
 */
package com.sylavio.netapi.impl;

import com.google.gson.reflect.TypeToken;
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
import com.sylavio.netapi.VideoApi;
import com.sylavio.netapi.http.HttpEngine;
import com.sylavio.netapi.response.ApiResponse;
import com.sylavio.util.network.HttpClientHolder;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class VideoApiImpl implements VideoApi {
	/**
	 * Static, so one counter is shared by every instance and keeps advancing for the life of the
	 * process; nothing shown resets it.
	 */
	private static int globalIndex = 0;
	private HttpEngine apiClient;

	public VideoApiImpl() {
		this.apiClient = HttpEngine.getInstance();
	}

	@Override
	public ApiResponse<VideoApiResultWrapper<VideoDetail>> fetchVideoDetail(long videoId, long videoGroupId) {
		try {
			// The anonymous TypeToken subclass keeps the full nested generic type at runtime,
			// which a plain class literal would lose to erasure.
			Type t = new TypeToken<ApiResponse<VideoApiResultWrapper<VideoDetail>>>() {
			}.getType();
			String url = "/video/detailV2/static-{videoId}-{videoGroupId}.html";
			url = url.replace("{videoId}", String.valueOf(videoId));
			// A videoGroupId of -1 empties the placeholder and keeps the dash, so videoId 123
			// gives /video/detailV2/static-123-.html. Any other value, including 0, is written
			// out.
			if (videoGroupId == -1L) {
				url = url.replace("{videoGroupId}", "");
			} else {
				url = url.replace("{videoGroupId}", String.valueOf(videoGroupId));
			}
			return (ApiResponse) this.apiClient.getJsonFromUrl(url, null, t);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		// Reached only after an exception was caught above; this 502 is built locally and is not a
		// server reply.
		return new ApiResponse(502, "连接服务器失败");
	}

	@Override
	public ApiResponse<VideoApiResultWrapper<VideoStatInfo>> fetchVideoStats(long videoId) {
		try {
			Type t = new TypeToken<ApiResponse<VideoApiResultWrapper<VideoStatInfo>>>() {
			}.getType();
			String url = "/video/detail/stat-{videoId}.html";
			url = url.replace("{videoId}", String.valueOf(videoId));
			return (ApiResponse) this.apiClient.getJsonFromUrl(url, null, t);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return new ApiResponse(502, "连接服务器失败");
	}

	@Override
	public ApiResponse<VideoHeadlineListResult> fetchVideoHeadlines() {
		try {
			Type t = new TypeToken<ApiResponse<VideoHeadlineListResult>>() {
			}.getType();
			String url = "/video/recom/index_cache.html";
			return (ApiResponse) this.apiClient.getJsonFromUrl(url, null, t);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return new ApiResponse(502, "连接服务器失败");
	}

	@Override
	public ApiResponse<VideoApiResultWrapper<ArrayList<VideoSimpleInfo>>> fetchRecommendedVideos() {
		try {
			Type t = new TypeToken<ApiResponse<VideoApiResultWrapper<ArrayList<VideoSimpleInfo>>>>() {
			}.getType();
			String url = "/video/recom/global_{index}_cache.html";
			// Post-increment, so the URL uses the value before the increment: the first call in a
			// process requests global_0_cache.html and the next requests global_1_cache.html.
			url = url.replace("{index}", String.valueOf(globalIndex++));
			return (ApiResponse) this.apiClient.getJsonFromUrl(url, null, t);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return new ApiResponse(502, "连接服务器失败");
	}

	@Override
	public ApiResponse<VideoApiResultWrapper<ArrayList<VideoSimpleInfo>>> fetchVideoSimpleList(long typeId,
			int pageIndex, int pageSize, long lastId) {
		try {
			Type t = new TypeToken<ApiResponse<VideoApiResultWrapper<ArrayList<VideoSimpleInfo>>>>() {
			}.getType();
			String url = "/video/newest/list-{typeId}-{pageIndex}-{pageSize}-{lastId}_cache.html";
			// Example: typeId 7, pageIndex 2, pageSize 20 and lastId 0 give
			// /video/newest/list-7-2-20-0_cache.html. lastId is written as given, 0 included.
			url = url.replace("{typeId}", String.valueOf(typeId)).replace("{pageIndex}",
					String.valueOf(pageIndex)).replace("{pageSize}", String.valueOf(pageSize)).replace("{lastId}",
					String.valueOf(lastId));
			return (ApiResponse) this.apiClient.getJsonFromUrl(url, null, t);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return new ApiResponse(502, "连接服务器失败");
	}

	@Override
	public ApiResponse reportVideoView(long videoId) {
		// The result of the stats request is never inspected, so the 200 below is returned
		// whatever happens. t carries the current epoch milliseconds, so calls made in different
		// milliseconds hit different URLs.
		HttpClientHolder.get(null,
				HttpEngine.buildStatUrl("?st=1" + "&ot=2&pt=100&oid=" + videoId + "&t=" + System.currentTimeMillis()));
		return new ApiResponse(200, "Success");
	}

	@Override
	public ApiResponse reportVideoPlay(long videoId) {
		// Same stats URL as reportVideoView except that st is 3 instead of 1.
		HttpClientHolder.get(null,
				HttpEngine.buildStatUrl("?st=3" + "&ot=2&pt=100&oid=" + videoId + "&t=" + System.currentTimeMillis()));
		return new ApiResponse(200, "Success");
	}

	@Override
	public ApiResponse<VideoApiResultWrapper<ArrayList<VideoGroupInfo>>> fetchVideoGroups(int pageIndex, int pageSize,
			long lastId) {
		try {
			Type t = new TypeToken<ApiResponse<VideoApiResultWrapper<ArrayList<VideoGroupInfo>>>>() {
			}.getType();
			// Example: pageIndex 1, pageSize 20 and lastId 0 give
			// /video/group/list-1-20-0_cache.html.
			String url = "/video/group/list-{pageIndex}-{pageSize}-{lastId}_cache.html"
					.replace("{pageIndex}", String.valueOf(pageIndex)).replace("{pageSize}", String.valueOf(pageSize))
					.replace("{lastId}", String.valueOf(lastId));
			return (ApiResponse) this.apiClient.getJsonFromUrl(url, null, t);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return new ApiResponse(502, "连接服务器失败");
	}

	@Override
	public ApiResponse<VideoApiResultWrapper<ArrayList<VideoGroupItemInfo>>> fetchVideoGroupItems(long groupId,
			int pageIndex, int pageSize, long lastId) {
		try {
			Type t = new TypeToken<ApiResponse<VideoApiResultWrapper<ArrayList<VideoGroupItemInfo>>>>() {
			}.getType();
			// This template puts pageSize before pageIndex: groupId 5, pageIndex 1, pageSize 20
			// and lastId 0 give /video/group/more-5-20-1-0_cache.html. The order of the replace
			// calls does not matter because every placeholder is distinct.
			String url = "/video/group/more-{groupId}-{pageSize}-{pageIndex}-{lastId}_cache.html"
					.replace("{groupId}", String.valueOf(groupId)).replace("{pageIndex}", String.valueOf(pageIndex))
					.replace("{pageSize}", String.valueOf(pageSize)).replace("{lastId}", String.valueOf(lastId));
			return (ApiResponse) this.apiClient.getJsonFromUrl(url, null, t);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return new ApiResponse(502, "连接服务器失败");
	}

	@Override
	public ApiResponse<DanmaCollectionResult> fetchDanmakuCollection(long videoId, int objectType, long showTime,
			Map<String, String> headers) {
		try {
			Type t = new TypeToken<ApiResponse<DanmaCollectionResult>>() {
			}.getType();
			String url = "/common/danmu/getDanmu-{videoId}-{objectType}-{showTime}.html"
					.replace("{videoId}", String.valueOf(videoId)).replace("{objectType}", String.valueOf(objectType))
					.replace("{showTime}", String.valueOf(showTime));
			// Uses the overload that also forwards the caller's headers. fetchVideoUserInfo does
			// the same, while the other fetches call the three-argument form.
			return (ApiResponse) this.apiClient.getJsonFromUrl(url, null, t, headers);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return new ApiResponse(502, "连接服务器失败");
	}

	@Override
	public ApiResponse<DanmaSendResult> sendDanmaku(long videoId, int objectType, int subjectType, String content,
			long showTime, Map<String, String> headers) {
		try {
			Type t = new TypeToken<ApiResponse<DanmaSendResult>>() {
			}.getType();
			String url = "/common/danmu/addDanmu";

			// Every field is sent as a string; String.valueOf turns a null content into the text
			// "null" instead of throwing.
			Map<String, String> origData = new HashMap();
			origData.put("objectId", String.valueOf(videoId));
			origData.put("objectType", String.valueOf(objectType));
			origData.put("subjectType", String.valueOf(subjectType));
			origData.put("content", String.valueOf(content));
			origData.put("showTime", String.valueOf(showTime));
			// Unlike the GET endpoints, this one passes the field map as the request data along
			// with the caller's headers.
			return (ApiResponse) this.apiClient.postJsonToUrl(url, origData, t, headers);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return new ApiResponse(502, "连接服务器失败");
	}

	@Override
	public ApiResponse<HeadLineStrategyRecommendResult> fetchHeadlineRecommend() {
		try {
			Type t = new TypeToken<ApiResponse<HeadLineStrategyRecommendResult>>() {
			}.getType();
			String url = "/article/recommend_cache.html";

			return (ApiResponse) this.apiClient.getJsonFromUrl(url, null, t);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return new ApiResponse(502, "连接服务器失败");
	}

	@Override
	public ApiResponse<VideoApiResultWrapper<VideoUserInfo>> fetchVideoUserInfo(long videoId, long authorId,
			Map<String, String> headers) {
		try {
			Type t = new TypeToken<ApiResponse<VideoApiResultWrapper<VideoUserInfo>>>() {
			}.getType();
			String url = "/video/detail/user-{videoId}-{authorId}.html".replace("{videoId}", String.valueOf(videoId))
					.replace("{authorId}", String.valueOf(authorId));
			return (ApiResponse) this.apiClient.getJsonFromUrl(url, null, t, headers);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return new ApiResponse(502, "连接服务器失败");
	}
}
