/*
 * Fetches the global configuration from the server on a background thread and reports it to a
 * PayApiListener on the main thread. doInBackground performs a GET that sends no cookies.
 * onPostExecute then turns the response into one onSuccess or onError call, unless the listener
 * reports itself canceled.
 */
package com.sylavio.netapi;

import android.os.AsyncTask;

import com.google.gson.reflect.TypeToken;
import com.sylavio.netapi.http.ApiClient;
import com.sylavio.netapi.response.ApiResponse;

import java.lang.reflect.Type;

final class PayApi$1 extends AsyncTask<Void, Void, ApiResponse<PayApi.GetGlobalConfigResult>> {
    final PayApi.PayApiListener listener;

    PayApi$1(PayApi.PayApiListener listener) {
        super();
        this.listener = listener;
    }

    @Override
    protected ApiResponse<PayApi.GetGlobalConfigResult> doInBackground(Void... args) {
        // Checking cancellation before the request skips the network call entirely; onPostExecute
        // then sees the canceled listener and stays silent.
        if ((this.listener != null) && (this.listener.isCanceled()))
            return null;
        ApiResponse result = null;
        try {
            Type type = new TypeToken<ApiResponse<PayApi.GetGlobalConfigResult>>() {
            }.getType();
            result = (ApiResponse) ApiClient.getInstance().get("/base/global/globalConfigInfo.html", null, type);
        } catch (Exception e) {
            // The exception is only printed, so result stays null and onPostExecute reports it as
            // error code 0.
            e.printStackTrace();
        }
        return result;
    }

    @Override
    protected void onPostExecute(ApiResponse<PayApi.GetGlobalConfigResult> result) {
        if ((this.listener != null) && (this.listener.isCanceled()))
            return;

        // Only code 200 counts as success. For example, a reply with code 500 yields onError(500,
        // server message), and a null response yields onError(0, fixed fallback message).
        if ((result == null) || (result.getCode() != 200)) {
            if (this.listener != null) {
                int errorCode;
                String errorMsg;
                if (result == null) {
                    errorCode = 0;
                } else {
                    errorCode = result.getCode();
                }
                if (result == null) {
                    errorMsg = "出现错误！";
                } else {
                    errorMsg = result.getMsg();
                }
                this.listener.onError(errorCode, errorMsg);
            }
            return;
        }
        if (this.listener != null) {
            this.listener.onSuccess(result.getResult());
        }
    }
}
