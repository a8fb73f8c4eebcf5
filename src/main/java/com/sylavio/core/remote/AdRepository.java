/*
 * Turns each AdApi request into a one-shot AsyncTask that calls the matching AdApiImpl method on a
 * worker thread and reports the outcome on the main thread through an ApiCallback. Every request
 * method takes the same path: doInBackground checks the callback's cancel flag, load() makes the
 * blocking request, and onPostExecute hands the response to deliver(). deliver() checks
 * cancellation again before choosing onSuccess or onFailure. All instances share one static
 * executor taken from AppExecutors. onSuccess here receives the whole ApiResponse wrapper, not
 * just its payload.
 */
package com.sylavio.core.remote;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;

import com.sylavio.base.AppExecutors;
import com.sylavio.core.api.AdApi;
import com.sylavio.core.api.ApiCallback;
import com.sylavio.model.result.AdResult;
import com.sylavio.model.result.AppWallRelust;
import com.sylavio.netapi.impl.AdApiImpl;
import com.sylavio.netapi.response.ApiResponse;

import java.util.concurrent.ExecutorService;

/**
 * The five request methods differ only in which AdApiImpl call load() makes and in the result
 * type, so a change to the cancel or delivery rules has to be repeated in each of them.
 */
public class AdRepository implements AdApi {

    private Context context;

    /**
     * Built once in the constructor and used by every task this instance starts; its methods are
     * only called from doInBackground, that is, off the main thread.
     */
    private AdApiImpl api;

    /**
     * Static, so it is fetched once when the class loads and every AdRepository instance submits
     * its tasks to the same executor.
     */
    private static ExecutorService executor = AppExecutors.getInstance().getExecutor();

    /**
     * Only stores the context and creates the AdApiImpl; no request is made until one of the get
     * methods is called.
     */
    public AdRepository(Context context) {
        this.context = context;
        api = new AdApiImpl();
    }


    /**
     * 广告位管理请求
     */
    @Override
    public void getAdList(final int adType, final int adSupport, final ApiCallback<AdResult> callback) {
        // The task is not kept after the method returns, so the caller has no handle to cancel it;
        // cancellation works only through callback.isCanceled().
        final AsyncTask<Void, Void, ApiResponse<AdResult>> mTask = new AsyncTask<Void, Void, ApiResponse<AdResult>>() {
            @Override
            protected ApiResponse<AdResult> doInBackground(
                    Void... arg0) {
                // When the caller cancelled before the task started, this skips the network call
                // entirely and returns null, which deliver() then drops.
                if (callback != null && callback.isCanceled()) {
                    return null;
                }
                return load();
            }

            // onPostExecute runs on the main thread, so code in onSuccess and onFailure may touch
            // views directly.
            @Override
            protected void onPostExecute(
                    ApiResponse<AdResult> result) {
                deliver(result);
            }
            // not ui thread
            protected ApiResponse<AdResult> load() {
                return api.getRandomAdNew(adType,adSupport);
            }

            protected void deliver(ApiResponse<AdResult> result) {
                // Checked again because the caller may cancel while load() is still running; a
                // late cancellation still suppresses both callbacks.
                if (callback != null && callback.isCanceled()) {
                    return;
                }
                // A null result comes either from the cancel check in doInBackground or from
                // load() itself. In both cases neither onSuccess nor onFailure fires, so
                // callers cannot count on one of them always being called.
                if (callback == null || result == null) {
                    return;
                }
                // On failure only the response's code and message reach the callback, not the
                // response object itself.
                if (result.isSuccess()) {
                    callback.onSuccess(result);
                } else {
                    callback.onFailure(result.getCode(), result.getMsg());
                }
            }


        };
        // API level 11 is the first with executeOnExecutor; below it execute() is the only option,
        // and from 11 up the task runs on the shared executor instead of AsyncTask's default
        // scheduling.
        if (Build.VERSION.SDK_INT < 11) {
            mTask.execute();
        } else {
            mTask.executeOnExecutor(executor);
        }

    }

    /**
     * Same flow as getAdList; only the page number is forwarded to the request.
     */
    @Override
    public void getResourceRecommend(final int page, final ApiCallback<AdResult> callback) {
        final AsyncTask<Void, Void, ApiResponse<AdResult>> mTask = new AsyncTask<Void, Void, ApiResponse<AdResult>>() {
            @Override
            protected ApiResponse<AdResult> doInBackground(
                    Void... arg0) {
                if (callback != null && callback.isCanceled()) {
                    return null;
                }
                return load();
            }

            @Override
            protected void onPostExecute(
                    ApiResponse<AdResult> result) {
                deliver(result);
            }
            // not ui thread
            protected ApiResponse<AdResult> load() {
                return api.getResourceRecommend(page);
            }

            protected void deliver(ApiResponse<AdResult> result) {
                if (callback != null && callback.isCanceled()) {
                    return;
                }
                if (callback == null || result == null) {
                    return;
                }
                if (result.isSuccess()) {
                    callback.onSuccess(result);
                } else {
                    callback.onFailure(result.getCode(), result.getMsg());
                }
            }


        };
        if (Build.VERSION.SDK_INT < 11) {
            mTask.execute();
        } else {
            mTask.executeOnExecutor(executor);
        }

    }

    @Override
    public void getAd(final int id, final ApiCallback<AdResult> callback) {
        final AsyncTask<Void, Void, ApiResponse<AdResult>> mTask = new AsyncTask<Void, Void, ApiResponse<AdResult>>() {
            @Override
            protected ApiResponse<AdResult> doInBackground(
                    Void... arg0) {
                if (callback != null && callback.isCanceled()) {
                    return null;
                }
                return load();
            }

            @Override
            protected void onPostExecute(
                    ApiResponse<AdResult> result) {
                deliver(result);
            }
            // not ui thread
            protected ApiResponse<AdResult> load() {
                // The id goes to getCommunityAdInfo unchanged, and the callback receives that
                // response wrapper.
                return api.getCommunityAdInfo(id);
            }

            protected void deliver(ApiResponse<AdResult> result) {
                if (callback != null && callback.isCanceled()) {
                    return;
                }
                if (callback == null || result == null) {
                    return;
                }
                if (result.isSuccess()) {
                    callback.onSuccess(result);
                } else {
                    callback.onFailure(result.getCode(), result.getMsg());
                }
            }


        };
        if (Build.VERSION.SDK_INT < 11) {
            mTask.execute();
        } else {
            mTask.executeOnExecutor(executor);
        }

    }

    /**
     * The only method here whose callback type is AppWallRelust; deliver() passes that wrapper
     * through by the same rules as the others.
     */
    @Override
    public void getAppWall(final int adId, final int isRandom, final int page, final ApiCallback<AppWallRelust> callback) {
        final AsyncTask<Void, Void, ApiResponse<AppWallRelust>> mTask = new AsyncTask<Void, Void, ApiResponse<AppWallRelust>>() {
            @Override
            protected ApiResponse<AppWallRelust> doInBackground(
                    Void... arg0) {
                if (callback != null && callback.isCanceled()) {
                    return null;
                }
                return load();
            }

            @Override
            protected void onPostExecute(
                    ApiResponse<AppWallRelust> result) {
                deliver(result);
            }
            // not ui thread
            protected ApiResponse<AppWallRelust> load() {
                // Arguments are forwarded in the order adId, isRandom, page, matching the method's
                // own parameter order.
                return api.getAppWallList(adId, isRandom, page);
            }

            protected void deliver(ApiResponse<AppWallRelust> result) {
                if (callback != null && callback.isCanceled()) {
                    return;
                }
                if (callback == null || result == null) {
                    return;
                }
                if (result.isSuccess()) {
                    callback.onSuccess(result);
                } else {
                    callback.onFailure(result.getCode(), result.getMsg());
                }
            }


        };
        if (Build.VERSION.SDK_INT < 11) {
            mTask.execute();
        } else {
            mTask.executeOnExecutor(executor);
        }

    }

    @Override
    public void getAdSlot(final int slotId, final ApiCallback<AdResult> callback) {
        final AsyncTask<Void, Void, ApiResponse<AdResult>> mTask = new AsyncTask<Void, Void, ApiResponse<AdResult>>() {
            @Override
            protected ApiResponse<AdResult> doInBackground(
                    Void... arg0) {
                if (callback != null && callback.isCanceled()) {
                    return null;
                }
                return load();
            }

            @Override
            protected void onPostExecute(
                    ApiResponse<AdResult> result) {
                deliver(result);
            }
            // not ui thread
            protected ApiResponse<AdResult> load() {
                // Only slotId is sent; unlike getAdList there is no support value in this request.
                return api.getRandomAdInfo(slotId);
            }

            protected void deliver(ApiResponse<AdResult> result) {
                if (callback != null && callback.isCanceled()) {
                    return;
                }
                if (callback == null || result == null) {
                    return;
                }
                if (result.isSuccess()) {
                    callback.onSuccess(result);
                } else {
                    callback.onFailure(result.getCode(), result.getMsg());
                }
            }


        };
        if (Build.VERSION.SDK_INT < 11) {
            mTask.execute();
        } else {
            mTask.executeOnExecutor(executor);
        }
    }
}
