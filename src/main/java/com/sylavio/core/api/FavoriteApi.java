package com.sylavio.core.api;

import com.sylavio.model.result.FavoriteArticalResult;
import com.sylavio.model.result.FavoriteResResult;

import java.util.Map;

import org.json.JSONObject;

public interface FavoriteApi {
    /**
     * Listing calls use ApiResponseCallback; the add, remove and check calls below get raw
     * JSONObject results.
     */
    void loadFavoriteResources(String token, int page, String keyword, String scoreValue, long userId, ApiResponseCallback<FavoriteResResult> callback);

    void loadFavoriteArticles(String token, int page, String keyword, String scoreValue, long userId, ApiResponseCallback<FavoriteArticalResult> callback);

    void addFavorite(Map<String, ?> dynamicParams, String token, long objId, String content, String scoreValue, ApiResultListener<JSONObject> apiResultListener);

    /**
     * Unlike the listing calls, page is a String here and comes after scoreValue.
     */
    void removeFavorite(Map<String, ?> dynamicParams, String token, long objId, String content, String scoreValue, String page, ApiResultListener<JSONObject> apiResultListener);

    void checkFavorite(Map<String, ?> dynamicParams, String token, long objId, String content, String scoreValue, ApiResultListener<JSONObject> apiResultListener);
}
