package com.sylavio.core.remote;

import android.os.AsyncTask;
import android.os.Build;

import com.sylavio.base.AppExecutors;
import com.sylavio.core.api.ApiResponseCallback;
import com.sylavio.core.api.ApiResultListener;
import com.sylavio.netapi.response.ApiResponse;

import org.apache.http.HttpStatus;

import java.util.concurrent.ExecutorService;

/**
 * One request of a core.remote client, run as a one-shot AsyncTask on the shared executor with the
 * delivery rules of UserApiClient: a listener cancelled before the request skips the network call,
 * one cancelled afterwards gets nothing, and a null reply is reported as 502 "连接服务器失败".
 */
abstract class RemoteCall<R> {

    private static ExecutorService sExecutor = AppExecutors.getInstance().getExecutor();

    /**
     * Runs on the worker thread.
     */
    abstract R load();

    /**
     * Hands the payload of a successful reply to the listener; any other reply becomes
     * onApiFailure with the reply's code and message.
     */
    static <T> void payload(final RemoteCall<ApiResponse<T>> call, final ApiResultListener<T> listener) {
        run(new AsyncTask<Void, Void, ApiResponse<T>>() {
            @Override
            protected ApiResponse<T> doInBackground(Void... voids) {
                return listener != null && listener.isCanceled() ? null : call.load();
            }

            @Override
            protected void onPostExecute(ApiResponse<T> res) {
                if (listener == null || listener.isCanceled()) {
                    return;
                }
                if (res == null) {
                    listener.onApiFailure(HttpStatus.SC_BAD_GATEWAY, "连接服务器失败");
                } else if (res.isSuccess()) {
                    listener.onApiSuccess(res.getResult());
                } else {
                    listener.onApiFailure(res.getCode(), res.getMsg());
                }
            }
        });
    }

    /**
     * Hands any non-null reply to the listener whole; the caller reads its code.
     */
    static <R> void whole(final RemoteCall<R> call, final ApiResultListener<R> listener) {
        run(new AsyncTask<Void, Void, R>() {
            @Override
            protected R doInBackground(Void... voids) {
                return listener != null && listener.isCanceled() ? null : call.load();
            }

            @Override
            protected void onPostExecute(R res) {
                if (listener == null || listener.isCanceled()) {
                    return;
                }
                if (res == null) {
                    listener.onApiFailure(HttpStatus.SC_BAD_GATEWAY, "连接服务器失败");
                } else {
                    listener.onApiSuccess(res);
                }
            }
        });
    }

    /**
     * Hands a successful reply whole to the callback; any other reply becomes onApiFailure with
     * the reply's code and message.
     */
    static <T> void response(final RemoteCall<ApiResponse<T>> call, final ApiResponseCallback<T> callback) {
        run(new AsyncTask<Void, Void, ApiResponse<T>>() {
            @Override
            protected ApiResponse<T> doInBackground(Void... voids) {
                return callback != null && callback.isCanceled() ? null : call.load();
            }

            @Override
            protected void onPostExecute(ApiResponse<T> res) {
                if (callback == null || callback.isCanceled()) {
                    return;
                }
                if (res == null) {
                    callback.onApiFailure(HttpStatus.SC_BAD_GATEWAY, "连接服务器失败");
                } else if (res.isSuccess()) {
                    callback.onApiSuccess(res);
                } else {
                    callback.onApiFailure(res.getCode(), res.getMsg());
                }
            }
        });
    }

    private static <R> void run(AsyncTask<Void, Void, R> task) {
        // executeOnExecutor exists only from API 11.
        if (Build.VERSION.SDK_INT < 11) {
            task.execute();
        } else {
            task.executeOnExecutor(sExecutor);
        }
    }
}
