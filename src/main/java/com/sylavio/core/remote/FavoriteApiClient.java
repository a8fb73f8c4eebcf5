/*
 * Adapts the blocking FavoriteApi calls to the asynchronous GameApi interface by wrapping each
 * call in an anonymous RemoteCall whose load() makes the request, after which RemoteCall routes
 * the reply back to the caller. The two list loads go through RemoteCall.response, so the callback
 * receives the whole ApiResponse. The add, remove and check methods go through RemoteCall.payload,
 * so the listener receives only the JSONObject result. Calls are independent of each other and
 * share only the single FavoriteApi instance, so no call order is required.
 */
package com.sylavio.core.remote;

import android.content.Context;

import com.sylavio.core.api.ApiResponseCallback;
import com.sylavio.core.api.ApiResultListener;
import com.sylavio.core.api.GameApi;
import com.sylavio.model.result.FavoriteArticalResult;
import com.sylavio.model.result.FavoriteResResult;
import com.sylavio.netapi.FavoriteApi;
import com.sylavio.netapi.impl.FavoriteApiImpl;
import com.sylavio.netapi.response.ApiResponse;

import java.util.Map;

import org.json.JSONObject;

/**
 * GameApi (FavoriteApi) over FavoriteApiImpl. The caller passes the cookies. Only a reply with
 * code 200 reaches onApiSuccess; checkFavorite's 201 ("already favorited") arrives through
 * onApiFailure.
 */
public class FavoriteApiClient implements GameApi {

    private Context context;

    /**
     * Built once in the constructor and reused by every request this client starts.
     */
    private FavoriteApi api;

    public FavoriteApiClient(Context context) {
        this.context = context;
        this.api = new FavoriteApiImpl();
    }

    @Override
    public void loadFavoriteResources(final String objectType, final int queryId, final String objectId, final String subType, final long userId, ApiResponseCallback<FavoriteResResult> callback) {
        // Parameters are final because the anonymous RemoteCall captures them. On success the
        // callback gets the whole ApiResponse, not just its result, so the caller can still read
        // the reply's other fields.
        RemoteCall.response(new RemoteCall<ApiResponse<FavoriteResResult>>() {
            @Override
            ApiResponse<FavoriteResResult> load() {
                return api.getFavoriteResources(objectType, queryId, objectId, subType, userId);
            }
        }, callback);
    }

    @Override
    public void loadFavoriteArticles(final String objectType, final int queryId, final String objectId, final String subType, final long userId, ApiResponseCallback<FavoriteArticalResult> callback) {
        RemoteCall.response(new RemoteCall<ApiResponse<FavoriteArticalResult>>() {
            @Override
            ApiResponse<FavoriteArticalResult> load() {
                return api.getFavoriteArticles(objectType, queryId, objectId, subType, userId);
            }
        }, callback);
    }

    @Override
    public void removeFavorite(final Map<String, ?> dynamicParams, final String token, final long userId, final String objectId, final String objectType, ApiResultListener<JSONObject> apiResultListener) {
        // Here the listener's onApiSuccess gets only the JSONObject result. If the listener is
        // cancelled, the request is skipped or its outcome is dropped.
        RemoteCall.payload(new RemoteCall<ApiResponse<JSONObject>>() {
            @Override
            ApiResponse<JSONObject> load() {
                return api.removeFavorite(dynamicParams, token, userId, objectId, objectType);
            }
        }, apiResultListener);
    }

    @Override
    public void addFavorite(final Map<String, ?> dynamicParams, final String token, final long userId, final String objectId, final String objectType, final String subType, ApiResultListener<JSONObject> apiResultListener) {
        RemoteCall.payload(new RemoteCall<ApiResponse<JSONObject>>() {
            @Override
            ApiResponse<JSONObject> load() {
                return api.addFavorite(dynamicParams, token, userId, objectId, objectType, subType);
            }
        }, apiResultListener);
    }

    @Override
    public void checkFavorite(final Map<String, ?> dynamicParams, final String token, final long userId, final String objectId, final String objectType, ApiResultListener<JSONObject> apiResultListener) {
        RemoteCall.payload(new RemoteCall<ApiResponse<JSONObject>>() {
            @Override
            ApiResponse<JSONObject> load() {
                return api.checkFavorite(dynamicParams, token, userId, objectId, objectType);
            }
        }, apiResultListener);
    }
}
