/*
 * Runs Api.getResponse for a path, cookie map, result class and query on an AsyncTask background
 * thread, then gives the outcome to an Api.ApiListener on the UI thread. The listener's cancel
 * flag is checked before the request and again before delivery.
 */
package com.dallevex.sylavio.api;

import android.os.AsyncTask;

import java.util.Map;

final class GetObjectTask extends AsyncTask<Void, Void, Api.ApiResponse> {

    final Api.ApiListener listener;
    final String path;
    final Map cookies;
    final Class cls;
    final String[] query;

    GetObjectTask(Api.ApiListener listener,
                  String path, Map cookies, Class cls, String[] query) {
        this.listener = listener;
        this.path = path;
        this.cookies = cookies;
        this.cls = cls;
        this.query = query;
    }

    @Override
    protected Api.ApiResponse doInBackground(Void... voids) {
        // A null or already canceled listener skips the request and yields a null response.
        if (listener != null && !listener.isCanceled()) {
            return Api.getResponse(path, cookies, cls, query);
        } else {
            return null;
        }
    }

    @Override
    protected void onPostExecute(Api.ApiResponse response) {
        if (listener != null && !listener.isCanceled()) {
            if (response != null) {
                if (response.isOk()) {
                    listener.onSuccess(response.result);
                } else {
                    listener.onError(response.code, response.msg);
                }
            } else {
                // A null response is reported as error code 500 with a fixed message, not as
                // success.
                listener.onError(500, "网络请求异常");
            }
        }
    }
}
