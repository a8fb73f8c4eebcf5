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
     * page is an int but pageSize is a String; getFavoriteArticles uses the same shape.
     */
    ApiResponse<FavoriteResResult> getFavoriteResources(String userId, int page, String pageSize, String sortBy, long tab);

    ApiResponse<JSONObject> addFavorite(Map<String, ?> params, String token, long tid, String type, String str, String subType);

    ApiResponse<JSONObject> removeFavorite(Map<String, ?> params, String token, long tid, String source, String tab);

    ApiResponse<FavoriteArticalResult> getFavoriteArticles(String userId, int page, String pageSize, String category, long tab);

    ApiResponse<JSONObject> checkFavorite(Map<String, ?> params, String token,long tid, String source, String tab);
}
