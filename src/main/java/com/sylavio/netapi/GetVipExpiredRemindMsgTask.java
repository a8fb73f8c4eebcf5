/*
 * Requests the VIP expiry reminder message in the background and delivers the parsed result or an
 * error to a listener. It follows the same flow as the other VIP tasks: a cancel check, a GET
 * through HttpEngine with cookies, then a callback chosen by response code 200.
 */
package com.sylavio.netapi;

import android.os.AsyncTask;

import com.google.gson.reflect.TypeToken;
import com.sylavio.netapi.http.HttpEngine;
import com.sylavio.netapi.response.ApiResponse;

import java.lang.reflect.Type;
import java.util.Map;

final class GetVipExpiredRemindMsgTask extends AsyncTask<Void,Void,ApiResponse<VipApi.GetVipExpiredRemindMsgResult>> {
    final VipApi.VipApiListener listener;
    final Map cookies;

    GetVipExpiredRemindMsgTask(VipApi.VipApiListener listener,  Map cookies) {
        this.listener = listener;
        this.cookies = cookies;
    }

    @Override
    protected ApiResponse<VipApi.GetVipExpiredRemindMsgResult> doInBackground(Void[] params) {
        if (listener != null && listener.isCanceled()) {
            return null;
        }
        try {
            Type type = new TypeToken<ApiResponse<VipApi.GetVipExpiredRemindMsgResult>>(){}.getType();
            // The format string has no specifiers, so String.format returns the path unchanged.
            return (ApiResponse<VipApi.GetVipExpiredRemindMsgResult>) HttpEngine.getInstance().getJsonFromUrl(String.format("/vip/getRemainDate"), null, type, cookies);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected void onPostExecute(ApiResponse<VipApi.GetVipExpiredRemindMsgResult> response) {
        // This inverts the cancel check used in the card tasks but has the same effect: it
        // delivers only when there is no listener or the listener is not canceled. With a null
        // listener, nothing is called at all.
        if (listener == null || !listener.isCanceled()) {
            if (response != null && response.getCode() == 200) {
                if (listener != null) {
                    listener.onSuccess(response.getResult(), cookies);
                }
            } else if (listener != null) {
                // A null response, from an exception or a pre-request cancel, yields code 0 and a
                // fixed error message.
                listener.onError(response == null ? 0 : response.getCode(), response == null ? "出现错误！" : response.getMsg(), cookies);
            }
        }
    }
}
