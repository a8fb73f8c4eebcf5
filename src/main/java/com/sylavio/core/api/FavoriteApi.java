/*
 * Declares favorite lookups and changes. The two loaders take query fields and a userId and report
 * through ApiResponseCallback. Add, remove and check take dynamicParams and a token and hand back
 * a JSONObject.
 */
package com.sylavio.core.api;

import com.sylavio.model.result.FavoriteArticalResult;
import com.sylavio.model.result.FavoriteResResult;

import java.util.Map;

import org.json.JSONObject;

public interface FavoriteApi {
    void loadFavoriteResources(String objectType, int queryId, String objectId, String subType, long userId, ApiResponseCallback<FavoriteResResult> callback);

    void loadFavoriteArticles(String objectType, int queryId, String objectId, String subType, long userId, ApiResponseCallback<FavoriteArticalResult> callback);

    void removeFavorite(Map<String, ?> dynamicParams, String token, long userId, String objectId, String objectType, ApiResultListener<JSONObject> apiResultListener);

    /**
     * Of the three, only addFavorite also takes a subType next to objectId and objectType.
     */
    void addFavorite(Map<String, ?> dynamicParams, String token, long userId, String objectId, String objectType, String subType, ApiResultListener<JSONObject> apiResultListener);

    void checkFavorite(Map<String, ?> dynamicParams, String token, long userId, String objectId, String objectType, ApiResultListener<JSONObject> apiResultListener);
}
