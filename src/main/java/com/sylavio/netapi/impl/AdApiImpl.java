/*
 * Builds relative ad and recommendation paths and fetches them as JSON through the shared
 * HttpEngine, parsing each reply into an ApiResponse via a Gson TypeToken. Every public method
 * follows the same pattern: assemble the path with a StringBuilder, then call getJsonFromUrl with
 * no parameters. On any exception the method logs it and returns a 502 response carrying a fixed
 * connection-failure message instead of throwing.
 */
package com.sylavio.netapi.impl;

import android.util.Log;

import com.google.gson.reflect.TypeToken;
import com.sylavio.model.result.AdResult;
import com.sylavio.model.result.AppWallRelust;
import com.sylavio.netapi.http.HttpEngine;
import com.sylavio.netapi.response.ApiResponse;

import java.lang.reflect.Type;

public class AdApiImpl {
	/**
	 * Set once in the constructor to the HttpEngine singleton and used by every request below.
	 */
	private HttpEngine requester = null;
	public AdApiImpl(){
		requester = HttpEngine.getInstance();
	}
	
	/**
	 * adType 3 and adSupport 2 give "/ads/3-1-1---.html?support=2". The fixed 1-1 segments set
	 * this path apart from the 0-1 used by getRandomAdInfo.
	 */
	public ApiResponse<AdResult> getRandomAdNew(int adType,int adSupport){
		// The anonymous TypeToken subclass keeps the generic argument AdResult at runtime, so Gson
		// can build the nested result type.
		Type type =  new TypeToken<ApiResponse<AdResult>>(){}.getType();
		StringBuilder sb = new StringBuilder();
		sb.append("/ads/").append(adType)
		.append("-").append(1).append("-").append(1)
		.append("---.html");

		sb.append("?support=").append(adSupport);

		String url = sb.toString();
		ApiResponse<AdResult> response = null;
		try {
			response = (ApiResponse<AdResult>) requester.getJsonFromUrl(url, null, type);
		} catch (Exception e) {
			Log.e("AdApiImpl", "getRandomAdNew error: " + e);
			response = new ApiResponse<AdResult>(502, "连接服务器失败");
		}
		return response;
	}

	public ApiResponse<AdResult> getResourceRecommend(int page){
		Type type =  new TypeToken<ApiResponse<AdResult>>(){}.getType();
		StringBuilder sb = new StringBuilder();
		// page 12 gives "/resources/group/recommed/12_cache.html".
		sb.append("/resources/group/recommed/")
				.append(page)
				.append("_cache.html");

		String url = sb.toString();
		ApiResponse<AdResult> response = null;
		try {
			response = (ApiResponse<AdResult>) requester.getJsonFromUrl(url, null, type);
		} catch (Exception e) {
			Log.e("AdApiImpl", "getResourceRecommend error: " + e);
			response = new ApiResponse<AdResult>(502, "连接服务器失败");
		}
		return response;
	}

    /**
     * adType 5 gives "/ads/5-0-1---.html", with no query string.
     */
    public ApiResponse<AdResult> getRandomAdInfo(int adType){
		Type type =  new TypeToken<ApiResponse<AdResult>>(){}.getType();
		StringBuilder sb = new StringBuilder();
		sb.append("/ads/").append(adType)
		.append("-").append(0).append("-").append(1)
		.append("---.html");
		String url = sb.toString();
		ApiResponse<AdResult> response = null;
		try {
			response = (ApiResponse<AdResult>) requester.getJsonFromUrl(url, null, type);
		} catch (Exception e) {
			Log.e("AdApiImpl", "getRandomAdInfo error: " + e);
			response = new ApiResponse<AdResult>(502, "连接服务器失败");
		}
		return response;
	}
    
    /**
     * adId 9, isRandom 1 and pageIndex 2 give "/ads/9?isRandon=1&pageIndex=2". The reply is parsed
     * as AppWallRelust rather than AdResult.
     */
    public ApiResponse<AppWallRelust> getAppWallList(int adId, int isRandom, int pageIndex){
		Type type =  new TypeToken<ApiResponse<AppWallRelust>>(){}.getType();
		StringBuilder sb = new StringBuilder();
		sb.append("/ads/").append(adId)
		.append("?isRandon=").append(isRandom)
		.append("&pageIndex=").append(pageIndex);
		String url = sb.toString();
		ApiResponse<AppWallRelust> response = null;
		try {
			response = (ApiResponse<AppWallRelust>) requester.getJsonFromUrl(url, null, type);
		} catch (Exception e) {
			Log.e("AdApiImpl", "getAppWallList error: " + e);
			response = new ApiResponse<AppWallRelust>(502, "连接服务器失败");
		}
		return response;
	}
    
    /**
     * Builds the same path as getRandomAdInfo, so adType 5 also yields "/ads/5-0-1---.html"; only
     * the logged message differs.
     */
    public ApiResponse<AdResult> getCommunityAdInfo(int adType){
		Type type =  new TypeToken<ApiResponse<AdResult>>(){}.getType();
		StringBuilder sb = new StringBuilder();
		sb.append("/ads/").append(adType)
		.append("-").append(0).append("-").append(1)
		.append("---.html");
		String url = sb.toString();
		ApiResponse<AdResult> response = null;
		try {
			response = (ApiResponse<AdResult>) requester.getJsonFromUrl(url, null, type);
		} catch (Exception e) {
			Log.e("AdApiImpl", "getCommiunityAdInfo error: " + e);
			response = new ApiResponse<AdResult>(502, "连接服务器失败");
		}
		return response;
	}
}
