/*
 * Declares the favorites calls, each wrapping its result in ApiResponse: two typed list queries
 * keyed by object type, query id, object id, subtype and user, and three calls taking a parameter
 * map, token and user id that return a raw JSONObject.
 */
package com.sylavio.netapi;

import com.sylavio.model.result.FavoriteArticalResult;
import com.sylavio.model.result.FavoriteResResult;
import com.sylavio.netapi.response.ApiResponse;

import java.util.Map;

import org.json.JSONObject;

/**
 * 收藏相关 Api.
 */
public interface FavoriteApi {

    /**
     * queryId is an int but objectId is a String; getFavoriteArticles uses the same shape.
     */
    ApiResponse<FavoriteResResult> getFavoriteResources(String objectType, int queryId, String objectId, String subType, long userId);

    /**
     * Unlike removeFavorite and checkFavorite, adding also takes a subType after objectType.
     */
    ApiResponse<JSONObject> addFavorite(Map<String, ?> params, String token, long userId, String objectId, String objectType, String subType);

    ApiResponse<JSONObject> removeFavorite(Map<String, ?> params, String token, long userId, String objectId, String objectType);

    ApiResponse<FavoriteArticalResult> getFavoriteArticles(String objectType, int queryId, String objectId, String subType, long userId);

    /**
     * Same parameter shape as removeFavorite.
     */
    ApiResponse<JSONObject> checkFavorite(Map<String, ?> params, String token,long userId, String objectId, String objectType);
}
