/*
 * Runs Api.getResult with a result class, path, cookies and query in the background and reports to
 * an Api.ApiListener on the UI thread. An ok response goes to onSuccess with its result, anything
 * else to onError.
 */
package com.dallevex.sylavio.api;

import android.os.AsyncTask;

import java.util.Map;

final class GetResultTask extends AsyncTask<Void, Void, Api.ApiResponse> {

    final Api.ApiListener listener;
    final Class cls;
    final String path;
    final Map cookies;
    final String[] query;

    GetResultTask(Api.ApiListener listener,
                  Class cls, String path,
                  Map cookies, String[] query) {
        this.listener = listener;
        this.cls = cls;
        this.path = path;
        this.cookies = cookies;
        this.query = query;
    }

    @Override
    protected Api.ApiResponse doInBackground(Void... voids) {
        if (listener != null && !listener.isCanceled()) {
            return Api.getResult(cls, path, cookies, query);
        } else {
            return null;
        }
    }

    @Override
    protected void onPostExecute(Api.ApiResponse response) {
        // Checked again because the listener may be canceled while the request runs; then no
        // callback fires at all.
        if (listener != null && !listener.isCanceled()) {
            if (response != null) {
                if (response.isOk()) {
                    listener.onSuccess(response.result);
                } else {
                    listener.onError(response.code, response.msg);
                }
            } else {
                listener.onError(500, "网络请求异常");
            }
        }
    }
}
