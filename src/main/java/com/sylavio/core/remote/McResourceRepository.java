/*
 * Runs each resource, search, map and project-group call of ResourcesApi inside an AsyncTask, so
 * the network work happens in doInBackground and the ApiCallback2 is invoked from onPostExecute on
 * the main thread. Calls that need the user's session read every stored cookie through getCookies
 * on the worker thread and pass them to the API. The callback methods check cancellation twice:
 * before fetching and again before delivering. A null response becomes a failure with
 * CONNECT_ERROR_CODE. All tasks share one static executor on HONEYCOMB and later.
 */
package com.sylavio.core.remote;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;

import com.sylavio.base.AppExecutors;
import com.sylavio.core.api.ApiCallback2;
import com.sylavio.core.api.ResourceApi;
import com.sylavio.model.entity.MapReflashResourceRespones;
import com.sylavio.model.entity.MapResourceListItemRespone;
import com.sylavio.model.entity.McResourceClassifyList;
import com.sylavio.model.entity.ResourceDetailRespone;
import com.sylavio.model.entity.ResourceSearchRespone;
import com.sylavio.model.entity.resourceProject.ResourceProjectGroup;
import com.sylavio.model.entity.resourceProject.ResourceProjectGroupItemResponse;
import com.sylavio.netapi.ResourcesApi;
import com.sylavio.netapi.impl.ResourcesApiImpl;
import com.sylavio.netapi.response.ApiResponse;
import com.sylavio.util.AnalyticsUtil;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;

/**
 * Lint's NewApi check is silenced for the whole class; what keeps executeOnExecutor off older
 * platforms is the runtime SDK_INT guard repeated at the end of each method.
 */
@SuppressLint("NewApi")
public class McResourceRepository implements ResourceApi {
    /**
     * Reported in place of a server code whenever the background fetch yields null, so callers
     * cannot tell it apart from a real server reply carrying the same code.
     */
    private static final Integer CONNECT_ERROR_CODE = 502;
    /**
     * Taken once at class load from the AppExecutors singleton and shared by every instance, so
     * tasks from all repositories compete for the same threads.
     */
    private static ExecutorService EXECUTOR = AppExecutors.getInstance().getExecutor();

    /**
     * Name of the preferences file whose entries getCookies returns in full, so every key stored
     * there is sent as a cookie.
     */
    private final String COOKIE_PREFS_NAME = "user_cookie";
    /**
     * Kept for the repository's lifetime because cookie reads and analytics logging both need it
     * after the constructor returns.
     */
    private Context context;
    /**
     * Each repository builds its own ResourcesApiImpl; nothing here shares or replaces it later.
     */
    private ResourcesApi api;
  
    public McResourceRepository(Context context) {
	    this.context = context;
	    this.api = new ResourcesApiImpl();
    }

    /**
     * Returns every entry of the cookie preferences through an unchecked cast to Map<String,
     * String>. A non-String value stored in that file would only fail where a caller reads it as a
     * String. Called from doInBackground, so the preferences read stays off the main thread.
     */
    public Map<String, String> getCookies() {
        SharedPreferences settings = context.getSharedPreferences(COOKIE_PREFS_NAME, 0);
        // Guards the return of getSharedPreferences; a null map here reaches the API call
        // unchanged.
        if (settings == null) return null;
        return (Map) settings.getAll();
    }

    /**
     * Hands the raw detail entity to onApiSuccess without any success flag check. A null entity is
     * logged and reported as a connection failure.
     */
    @Override
    public void getResourceDetail(String id, final ApiCallback2<ResourceDetailRespone> callback) {
    	AsyncTask<Void,Void,ResourceDetailRespone> task = new AsyncTask<Void, Void, ResourceDetailRespone>() {
            @Override
            protected ResourceDetailRespone doInBackground(Void... params) {
                // Skips the request when the caller has already cancelled; the null then reaches
                // onPostExecute, whose own cancellation check keeps it from being reported. With a
                // null callback the fetch still runs and its result is dropped.
                if (callback != null && callback.isCanceled()) return null;
                return api.fetchResourceDetail(id);
            }

            @Override
            protected void onPostExecute(ResourceDetailRespone result) {
                // Checked again because the caller may cancel while the request is in flight; a
                // cancelled callback receives neither success nor failure.
                if (callback == null || !callback.isCanceled()) {
                    // A null result is treated as no usable reply from the server.
                    if (callback == null || result == null) {
                        if (callback != null) {
                            AnalyticsUtil.logEvent(context, "mcresourcesapi_error" + "/" + "getMcResDetailsV3", null);
                            callback.onApiFailure(CONNECT_ERROR_CODE, "连接服务器失败");
                        }
                    } else {
                        callback.onApiSuccess(result);
                    }
                }
            }
        };
        // Before HONEYCOMB, plain execute is used because executeOnExecutor does not exist there.
        // Later platforms use the shared executor instead of AsyncTask's default serial queue.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            task.execute();
        } else {
            task.executeOnExecutor(EXECUTOR);
        }
    }
    
    /**
     * Unwraps the envelope so the callback gets only the classify list on success. A reply with
     * isSuccess false and code 404 becomes onApiFailure(404, its msg), while a null reply becomes
     * onApiFailure(502, fixed message).
     */
    @Override
    public void getResourceClassify(int id, final ApiCallback2<McResourceClassifyList> callback) {
    	AsyncTask<Void, Void, ApiResponse<McResourceClassifyList>> task = new AsyncTask<Void, Void, ApiResponse<McResourceClassifyList>>() {
            @Override
            protected ApiResponse<McResourceClassifyList> doInBackground(Void... voids) {
                if (callback != null && callback.isCanceled()) return null;

                return api.fetchResourceClassify(id);
            }

            @Override
            protected void onPostExecute(ApiResponse<McResourceClassifyList> result) {
                if (callback == null || !callback.isCanceled()) {
                    // When the fetch returns null, onApiFailure is called with the connection
                    // error code.
                    if (callback != null && result != null) {
                        if (result.isSuccess()) {
                            callback.onApiSuccess(result.getResult());
                        } else {
                            // The analytics event is logged only for a server-reported failure;
                            // the null-reply branch below reports without logging.
                            AnalyticsUtil.logEvent(context, "mcresourcesapi_error" + "/" + "getResourceTypes", null);
                            callback.onApiFailure(result.getCode(), result.getMsg());
                        }
                    } else if (callback != null) {
                        callback.onApiFailure(CONNECT_ERROR_CODE, "连接服务器失败");
                    }
                }
            }
        };
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            task.execute();
        } else {
            task.executeOnExecutor(EXECUTOR);
        }
    }

    /**
     * Same envelope handling as getResourceClassify, with a single String as the payload. Only a
     * server-reported failure is logged to analytics.
     */
    @Override
    public void getHotSearchKeywords(int type, final ApiCallback2<String> callback) {
    	AsyncTask<Void, Void, ApiResponse<String>> task = new AsyncTask<Void, Void, ApiResponse<String>>() {
            @Override
            protected ApiResponse<String> doInBackground(Void... voids) {
                if (callback != null && callback.isCanceled()) return null;

                return api.fetchHotSearchKeywords(type);
            }

            @Override
            protected void onPostExecute(ApiResponse<String> result) {
                if (callback == null || !callback.isCanceled()) {
                    if (callback != null && result != null) {
                        if (result.isSuccess()) {
                            callback.onApiSuccess(result.getResult());
                        } else {
                            AnalyticsUtil.logEvent(context, "mcresourcesapi_error" + "/" + "getResourceTypes", null);
                            callback.onApiFailure(result.getCode(), result.getMsg());
                        }
                    } else if (callback != null) {
                        callback.onApiFailure(CONNECT_ERROR_CODE, "连接服务器失败");
                    }
                }
            }
        };
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            task.execute();
        } else {
            task.executeOnExecutor(EXECUTOR);
        }
    }

    /**
     * All four search arguments are captured as finals and forwarded untouched. Unlike the
     * classify and keyword calls, both the null reply and the server-reported failure log the same
     * analytics event before reporting.
     */
    @Override
    public void searchResources(final int type, final int searchType, final String keyword, final int showAll, final ApiCallback2<ResourceSearchRespone> callback)
    {
        AsyncTask<Void,Void,ApiResponse<ResourceSearchRespone>> task = new AsyncTask<Void, Void, ApiResponse<ResourceSearchRespone>>() {
            @Override
            protected ApiResponse<ResourceSearchRespone> doInBackground(Void... params) {
                if (callback != null && callback.isCanceled()) return null;
                return api.searchResources(type,searchType,keyword,showAll);
            }

            @Override
            protected void onPostExecute(ApiResponse<ResourceSearchRespone> result) {
                if (callback == null || !callback.isCanceled()) {
                    // A non-null response is a success only when isSuccess holds, and only the
                    // payload inside the envelope is passed on.
                    if (callback == null || result == null) {
                        if (callback != null) {
                            AnalyticsUtil.logEvent(context, "mcresourcesapi_error" + "/" + "getMcResSearchByCondition", null);
                            callback.onApiFailure(CONNECT_ERROR_CODE, "连接服务器失败");
                        }
                    } else if (result.isSuccess()) {
                        callback.onApiSuccess(result.getResult());
                    } else {
                        AnalyticsUtil.logEvent(context, "mcresourcesapi_error" + "/" + "getMcResSearchByCondition", null);
                        callback.onApiFailure(result.getCode(), result.getMsg());
                    }
                }
            }
        };
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            task.execute();
        } else {
            task.executeOnExecutor(EXECUTOR);
        }
    }

    /**
     * The whole envelope, not its payload, goes to onApiSuccess and isSuccess is never consulted.
     * A reply the server marks as failed therefore arrives as a success, and the caller must
     * inspect the code itself.
     */
    @Override
    public void getDownloadLinks(final long resourceId, final boolean toFileHosting, final ApiCallback2<ApiResponse<Map<String, String>>> callback)
    {
        AsyncTask<Void,Void,ApiResponse<Map<String, String>>> task = new AsyncTask<Void, Void, ApiResponse<Map<String, String>>>() {
            @Override
            protected ApiResponse<Map<String, String>> doInBackground(Void... params) {
                if (callback != null && callback.isCanceled()) return null;
                // Cookies are read here on the worker thread, so a cookie saved after the task
                // starts but before this line runs is still sent.
                return api.fetchResourceLinks(resourceId, toFileHosting, getCookies());
            }

            @Override
            protected void onPostExecute(ApiResponse<Map<String, String>> result) {
                if (callback == null || !callback.isCanceled()) {
                    if (callback == null || result == null) {
                        if (callback != null) {
                            AnalyticsUtil.logEvent(context, "mcresourcesapi_error" + "/" + "preDownloadCheck", null);
                            callback.onApiFailure(CONNECT_ERROR_CODE, "连接服务器失败");
                        }
                    } else {
                        callback.onApiSuccess(result);
                    }
                }
            }
        };
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            task.execute();
        } else {
            task.executeOnExecutor(EXECUTOR);
        }
    }
  
    /**
     * The map entity is returned bare, with no envelope, so only a null reply counts as failure.
     * mapId, day and page pass straight to the API without range checks.
     */
    @Override
    public void getMapResources(final int mapId, final int day, final int page, final ApiCallback2<MapResourceListItemRespone> callback)
    {
    	AsyncTask<Void, Void, MapResourceListItemRespone> task = new AsyncTask<Void, Void, MapResourceListItemRespone>() {
            @Override
            protected MapResourceListItemRespone doInBackground(Void... voids) {
                if (callback != null && callback.isCanceled()) return null;
                return api.fetchMapResourceItem(mapId, day, page);
            }

            @Override
            protected void onPostExecute(MapResourceListItemRespone result) {
                if (callback == null || !callback.isCanceled()) {
                    if (callback == null || result == null) {
                        if (callback != null) {
                            AnalyticsUtil.logEvent(context, "mcresourcesapi_error" + "/" + "getMcResByDay", null);
                            callback.onApiFailure(CONNECT_ERROR_CODE, "连接服务器失败");
                        }
                    } else {
                        callback.onApiSuccess(result);
                    }
                }
            }
        };
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            task.execute();
        } else {
            task.executeOnExecutor(EXECUTOR);
        }
  	}

    /**
     * sort and asc are forwarded as given strings; nothing here checks their values. As with
     * getMapResources, only a null entity is treated as failure.
     */
    @Override
    public void getMapResourcesRefresh(final int mapId, final String sort, final String asc,final int page,final ApiCallback2<MapReflashResourceRespones> callback)
    {
        AsyncTask<Void,Void,MapReflashResourceRespones> task = new AsyncTask<Void, Void, MapReflashResourceRespones>() {
            @Override
            protected MapReflashResourceRespones doInBackground(Void... params) {
                if (callback != null && callback.isCanceled()) return null;
                return api.refreshMapResources(mapId,sort,asc,page);
            }

            @Override
            protected void onPostExecute(MapReflashResourceRespones result) {
                if (callback == null || !callback.isCanceled()) {
                    if (callback == null || result == null) {
                        if (callback != null) {
                            AnalyticsUtil.logEvent(context, "mcresourcesapi_error" + "/" + "getMcResSortedGroupByTime", null);
                            callback.onApiFailure(CONNECT_ERROR_CODE, "连接服务器失败");
                        }
                    } else {
                        callback.onApiSuccess(result);
                    }
                }
            }
        };
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            task.execute();
        } else {
            task.executeOnExecutor(EXECUTOR);
        }
    }

    /**
     * Checks isSuccess but still passes the whole envelope to onApiSuccess. No analytics event is
     * logged on either failure path.
     */
    @Override
    public void bindResourceToUser(final long resourceId, final ApiCallback2<ApiResponse> callback) {
        AsyncTask<Void, Void, ApiResponse> task = new AsyncTask<Void, Void, ApiResponse>() {
            @Override
            protected ApiResponse doInBackground(Void... voids) {
                if (callback != null && callback.isCanceled()) return null;
                return api.bindResourceToUser(getCookies(), resourceId);
            }

            @Override
            protected void onPostExecute(ApiResponse result) {
                if (callback == null || !callback.isCanceled()) {
                    // With no callback the request is still made for its side effect on the
                    // server, and the reply is discarded.
                    if (callback != null) {
                        if (result != null) {
                            if(result.isSuccess()){
                                callback.onApiSuccess(result);
                            } else {
                                callback.onApiFailure(result.getCode(), result.getMsg());
                            }
                        } else {
                            callback.onApiFailure(CONNECT_ERROR_CODE, "连接服务器失败");
                        }
                    }
                }
            }
        };
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            task.execute();
        } else {
            task.executeOnExecutor(EXECUTOR);
        }
    }

    /**
     * Follows the same pattern as bindResourceToUser: cookies plus userId and page are sent, the
     * full envelope is delivered on success, and the server's code and msg are delivered on
     * failure.
     */
    @Override
    public void getStoredProjectGroups(final long userId, final int page, final ApiCallback2<ApiResponse<List<ResourceProjectGroup>>> callback) {
        AsyncTask<Void, Void, ApiResponse<List<ResourceProjectGroup>>> task = new AsyncTask<Void, Void, ApiResponse<List<ResourceProjectGroup>>>() {
            @Override
            protected ApiResponse<List<ResourceProjectGroup>> doInBackground(Void... params) {
                if (callback != null && callback.isCanceled()) return null;
                return api.fetchStoredProjectGroups(getCookies(), userId, page);
            }

            @Override
            protected void onPostExecute(ApiResponse<List<ResourceProjectGroup>> result) {
                if (callback == null || !callback.isCanceled()) {
                    if (callback != null) {
                        if (result != null) {
                            if (result.isSuccess()) {
                                callback.onApiSuccess(result);
                            } else {
                                callback.onApiFailure(result.getCode(), result.getMsg());
                            }
                        } else {
                            callback.onApiFailure(CONNECT_ERROR_CODE, "连接服务器失败");
                        }
                    }
                }
            }
        };
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            task.execute();
        } else {
            task.executeOnExecutor(EXECUTOR);
        }
    }

    /**
     * The store flag is forwarded as is. Success delivers the untyped envelope, and failure
     * carries the server's code and message.
     */
    @Override
    public void storeProjectGroup(final long groupId, final boolean store, final ApiCallback2<ApiResponse> callback) {
        AsyncTask<Void, Void, ApiResponse> task = new AsyncTask<Void, Void, ApiResponse>() {
            @Override
            protected ApiResponse doInBackground(Void... params) {
                if (callback != null && callback.isCanceled()) return null;
                return api.storeProjectGroup(getCookies(), groupId, store);
            }

            @Override
            protected void onPostExecute(ApiResponse result) {
                if (callback == null || !callback.isCanceled()) {
                    if (callback != null) {
                        if (result != null) {
                            if (result.isSuccess()) {
                                callback.onApiSuccess(result);
                            } else {
                                callback.onApiFailure(result.getCode(), result.getMsg());
                            }
                        } else {
                            callback.onApiFailure(CONNECT_ERROR_CODE, "连接服务器失败");
                        }
                    }
                }
            }
        };
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            task.execute();
        } else {
            task.executeOnExecutor(EXECUTOR);
        }
    }

    /**
     * Fetches one page of a group's items with the session cookies. Success delivers the typed
     * envelope rather than its payload.
     */
    @Override
    public void getProjectGroupItem(final long groupId, final int page, final ApiCallback2<ApiResponse<ResourceProjectGroupItemResponse>> callback) {
        AsyncTask<Void, Void, ApiResponse<ResourceProjectGroupItemResponse>> task =
                new AsyncTask<Void, Void, ApiResponse<ResourceProjectGroupItemResponse>>() {
            @Override
            protected ApiResponse<ResourceProjectGroupItemResponse> doInBackground(Void... params) {
                if (callback != null && callback.isCanceled()) return null;

                return api.fetchProjectGroupItem(getCookies(), groupId, page);
            }

            @Override
            protected void onPostExecute(ApiResponse<ResourceProjectGroupItemResponse> result) {
                if (callback == null || !callback.isCanceled()) {
                    if (callback != null) {
                        if (result != null) {
                            if (result.isSuccess()) {
                                callback.onApiSuccess(result);
                            } else {
                                callback.onApiFailure(result.getCode(), result.getMsg());
                            }
                        } else {
                            callback.onApiFailure(CONNECT_ERROR_CODE, "连接服务器失败");
                        }
                    }
                }
            }
        };
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            task.execute();
        } else {
            task.executeOnExecutor(EXECUTOR);
        }
    }

    /**
     * doInBackground and onPostExecute use the raw ApiResponse type, which still overrides the
     * generic AsyncTask methods because the erasures match. The list payload type is therefore not
     * checked on this path.
     */
    @Override
    public void getProjectGroups(final int page, final ApiCallback2<ApiResponse<List<ResourceProjectGroup>>> callback) {
        AsyncTask<Void, Void, ApiResponse<List<ResourceProjectGroup>>> task =
                new AsyncTask<Void, Void, ApiResponse<List<ResourceProjectGroup>>>() {
            @Override
            protected ApiResponse doInBackground(Void... params) {
                if (callback != null && callback.isCanceled()) return null;

                return api.fetchProjectGroups(getCookies(), page);
            }

            @Override
            protected void onPostExecute(ApiResponse result) {
                if (callback == null || !callback.isCanceled()) {
                    if (callback != null) {
                        if (result != null) {
                            if (result.isSuccess()) {
                                callback.onApiSuccess(result);
                            } else {
                                callback.onApiFailure(result.getCode(), result.getMsg());
                            }
                        } else {
                            callback.onApiFailure(CONNECT_ERROR_CODE, "连接服务器失败");
                        }
                    }
                }
            }
        };
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            task.execute();
        } else {
            task.executeOnExecutor(EXECUTOR);
        }
    }

    /**
     * Runs without a callback or any cancellation check: the reply is discarded and a failed
     * request goes unreported. The caller gets no signal of when, or whether, the group was
     * marked.
     */
    @Override
    public void markProjectGroupRead(final long groupId) {
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                api.markProjectGroupRead(getCookies(), groupId);
                // AsyncTask<Void, Void, Void> still requires a return value, and onPostExecute is
                // not overridden, so nothing reads it.
                return null;
            }
        };
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            task.execute();
        } else {
            task.executeOnExecutor(EXECUTOR);
        }
    }
}
