/*
 * Retrieves the current user's VIP privilege info, parsed as GetVipUserPrivilegeInfoResult, off
 * the main thread. It uses the same request path as the other VIP tasks: a cancel check, a GET
 * with cookies through HttpEngine, and a callback on the main thread selected by code 200, with
 * the cookie map returned in both callbacks.
 */
package com.sylavio.netapi;

import android.os.AsyncTask;

import com.google.gson.reflect.TypeToken;
import com.sylavio.netapi.http.HttpEngine;
import com.sylavio.netapi.response.ApiResponse;

import java.lang.reflect.Type;
import java.util.Map;

final class GetVipUserPrivilegeInfoTask extends AsyncTask<Void,Void,ApiResponse<VipApi.GetVipUserPrivilegeInfoResult>> {
    final VipApi.VipApiListener listener;
    final Map cookies;

    GetVipUserPrivilegeInfoTask(VipApi.VipApiListener listener,  Map cookies) {
        this.listener = listener;
        this.cookies = cookies;
    }

    @Override
    protected ApiResponse<VipApi.GetVipUserPrivilegeInfoResult> doInBackground(Void[] params) {
        if (listener != null && listener.isCanceled()) {
            return null;
        }
        try {
            Type type = new TypeToken<ApiResponse<VipApi.GetVipUserPrivilegeInfoResult>>(){}.getType();
            // No format arguments are supplied, so the path /vip/getUserVipInfo is used literally.
            return (ApiResponse<VipApi.GetVipUserPrivilegeInfoResult>) HttpEngine.getInstance().getJsonFromUrl(String.format("/vip/getUserVipInfo"), null, type, cookies);
        } catch (Exception e) {
            // The stack trace is printed and the method falls through to return null, which leads
            // to onError with code 0.
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected void onPostExecute(ApiResponse<VipApi.GetVipUserPrivilegeInfoResult> response) {
        // Both callbacks are suppressed when the listener has been canceled by the time
        // onPostExecute runs.
        if (listener == null || !listener.isCanceled()) {
            if (response != null && response.getCode() == 200) {
                if (listener != null) {
                    listener.onSuccess(response.getResult(), cookies);
                }
            } else if (listener != null) {
                // A null response maps to code 0 and a fixed Chinese message.
                listener.onError(response == null ? 0 : response.getCode(), response == null ? "出现错误！" : response.getMsg(), cookies);
            }
        }
    }
}
