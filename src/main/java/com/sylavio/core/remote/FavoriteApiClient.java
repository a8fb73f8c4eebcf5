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
 * onApiFailure. The FavoriteApi parameter lists pair addFavorite with FavoriteApiImpl's delete
 * request and removeFavorite with its add request (the one taking a sub type).
 */
public class FavoriteApiClient implements GameApi {

    private Context context;

    private FavoriteApi api;

    public FavoriteApiClient(Context context) {
        this.context = context;
        this.api = new FavoriteApiImpl();
    }

    @Override
    public void loadFavoriteResources(final String token, final int page, final String keyword, final String scoreValue, final long userId, ApiResponseCallback<FavoriteResResult> callback) {
        RemoteCall.response(new RemoteCall<ApiResponse<FavoriteResResult>>() {
            @Override
            ApiResponse<FavoriteResResult> load() {
                return api.getFavoriteResources(token, page, keyword, scoreValue, userId);
            }
        }, callback);
    }

    @Override
    public void loadFavoriteArticles(final String token, final int page, final String keyword, final String scoreValue, final long userId, ApiResponseCallback<FavoriteArticalResult> callback) {
        RemoteCall.response(new RemoteCall<ApiResponse<FavoriteArticalResult>>() {
            @Override
            ApiResponse<FavoriteArticalResult> load() {
                return api.getFavoriteArticles(token, page, keyword, scoreValue, userId);
            }
        }, callback);
    }

    @Override
    public void addFavorite(final Map<String, ?> dynamicParams, final String token, final long objId, final String content, final String scoreValue, ApiResultListener<JSONObject> apiResultListener) {
        RemoteCall.payload(new RemoteCall<ApiResponse<JSONObject>>() {
            @Override
            ApiResponse<JSONObject> load() {
                return api.removeFavorite(dynamicParams, token, objId, content, scoreValue);
            }
        }, apiResultListener);
    }

    @Override
    public void removeFavorite(final Map<String, ?> dynamicParams, final String token, final long objId, final String content, final String scoreValue, final String page, ApiResultListener<JSONObject> apiResultListener) {
        RemoteCall.payload(new RemoteCall<ApiResponse<JSONObject>>() {
            @Override
            ApiResponse<JSONObject> load() {
                return api.addFavorite(dynamicParams, token, objId, content, scoreValue, page);
            }
        }, apiResultListener);
    }

    @Override
    public void checkFavorite(final Map<String, ?> dynamicParams, final String token, final long objId, final String content, final String scoreValue, ApiResultListener<JSONObject> apiResultListener) {
        RemoteCall.payload(new RemoteCall<ApiResponse<JSONObject>>() {
            @Override
            ApiResponse<JSONObject> load() {
                return api.checkFavorite(dynamicParams, token, objId, content, scoreValue);
            }
        }, apiResultListener);
    }
}
