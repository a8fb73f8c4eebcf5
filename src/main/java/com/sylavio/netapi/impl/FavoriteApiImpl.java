/*
 * Adds, removes and checks a user's favourites, and lists favourited resources or articles, all
 * through the shared HttpEngine. The add, remove and check calls post to userStore paths with
 * every parameter in the query string and no form fields, and read the reply as a generic
 * JSONObject. The two list calls request the same listV2 query and differ only in the result type
 * Gson fills. Failures each method catches become a 502 response with a connection-failure
 * message.
 */
package com.sylavio.netapi.impl;

import android.util.Log;

import com.google.gson.reflect.TypeToken;
import com.sylavio.model.result.FavoriteArticalResult;
import com.sylavio.model.result.FavoriteResResult;
import com.sylavio.netapi.FavoriteApi;
import com.sylavio.netapi.http.HttpEngine;
import com.sylavio.netapi.response.ApiResponse;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.Map;

import org.json.JSONObject;

public class FavoriteApiImpl implements FavoriteApi {

	private HttpEngine client = HttpEngine.getInstance();
	
	/**
	 * 取消收藏
	 */
	@SuppressWarnings({"rawtypes", "unchecked" })
	@Override
	public ApiResponse<JSONObject> removeFavorite(Map<String, ?> headers, String token, long userId, String objectId, String objectType) {
		Type rspType = new TypeToken<ApiResponse<JSONObject>>() {
		}.getType();
		ApiResponse<JSONObject> response = null;
		try {
			// pt is fixed at 1. objectType 2 and objectId 9 give
			// /userStore/delete?ot=2&pt=1&oid=9, and no body fields are posted.
			response = (ApiResponse<JSONObject>) client.postJson(headers, token, userId,
					HttpEngine.buildUrl("/userStore/delete?ot=" + objectType + "&pt=1&oid=" + objectId), rspType);
		} catch (Exception e) {
			Log.e("FavoriteApiImpl", "favoriteCancel error: " + e);
			response = new ApiResponse<JSONObject>(502, "连接服务器失败");
		}
		return response;

	}
	

	/**
	 * 提交收藏
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public ApiResponse<JSONObject> addFavorite(Map<String, ?> headers, String token, long userId, String objectId, String objectType, String subType) {
		Type rspType = new TypeToken<ApiResponse<JSONObject>>() {
		}.getType();
		ApiResponse<JSONObject> response = null;
		try {
			// This uses the same query as removal plus sot, which carries subType.
			response = (ApiResponse<JSONObject>) client.postJson(headers, token, userId,
					HttpEngine.buildUrl("/userStore/add?ot=" + objectType + "&pt=1&oid=" + objectId + "&sot=" + subType), rspType);
		} catch (Exception e) {
			Log.e("FavoriteApiImpl", "favoriteSubmit error: " + e);
			response = new ApiResponse<JSONObject>(502, "连接服务器失败");
		}
		return response;

	}

	/**
	 * 查看收藏是否存在
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public ApiResponse<JSONObject> checkFavorite(Map<String, ?> headers, String token, long userId, String objectId, String objectType) {
		Type rspType = new TypeToken<ApiResponse<JSONObject>>() {
		}.getType();
		ApiResponse<JSONObject> response = null;
		try {
			// The check uses the checkUserStore_json path with the same ot, pt and oid parameters
			// as removal.
			response = (ApiResponse<JSONObject>) client.postJson(headers, token, userId,
							HttpEngine.buildUrl("/userStore/checkUserStore_json?ot=" + objectType + "&pt=1&oid="
									+ objectId), rspType);
		} catch (Exception e) {
			Log.e("FavoriteApiImpl", "favoriteCheck error: " + e);
			response = new ApiResponse<JSONObject>(502, "连接服务器失败");
		}
		return response;
	}
	
    /**
     * 得到收藏的资源列表
     */
    @Override
    public ApiResponse<FavoriteResResult> getFavoriteResources(String objectType, int queryId, String objectId, String subType, long uid) {
		ApiResponse<FavoriteResResult> response = null;
		try {
			Type rspType = new TypeToken< ApiResponse<FavoriteResResult> >(){}.getType();
			// qId and uid are appended after the ot, pt, oid and sot parameters. For example,
			// queryId 0 and uid 100 end the query with &qId=0&uid=100.
			String url = "/userStore/listV2?ot=" + objectType + "&pt=1&oid=" + objectId + "&sot=" + subType +
					"&qId=" + queryId + "&uid=" + uid;
			// Only an IOException is caught here, unlike the post methods above, which catch every
			// exception.
			response = (ApiResponse<FavoriteResResult>) client.getJsonFromUrl(url, null, rspType);
		} catch (IOException e) {
			Log.e("FavoriteApiImpl", "queryUserFavoriteList error: " + e);
			response = new ApiResponse<FavoriteResResult>(502, "连接服务器失败");
		}
		return response;
	}
    
    /**
     * 得到收藏的文章列表
     */
    @Override
    public ApiResponse<FavoriteArticalResult> getFavoriteArticles(String objectType, int queryId, String objectId, String subType, long uid) {
		ApiResponse<FavoriteArticalResult> response = null;
		try {
			Type rspType = new TypeToken< ApiResponse<FavoriteArticalResult> >(){}.getType();
			// The URL is the same as in getFavoriteResources. Only the response type differs, so
			// the server's payload shape decides which call fits.
			String url = "/userStore/listV2?ot=" + objectType + "&pt=1&oid=" + objectId + "&sot=" + subType +
					"&qId=" + queryId + "&uid=" + uid;
			response = (ApiResponse<FavoriteArticalResult>) client.getJsonFromUrl(url, null, rspType);
		} catch (IOException e) {
			Log.e("FavoriteApiImpl", "queryUserFavoriteList error: " + e);
			response = new ApiResponse<FavoriteArticalResult>(502, "连接服务器失败");
		}
		return response;
	}

	
}
