/*
 * Fetches sample VIP privilege information, parsed as GetVipPrivilegeListSituationTwoResult,
 * without blocking the UI thread. The task checks cancellation, issues a cookie-carrying GET
 * through HttpEngine, and on the main thread calls onSuccess for code 200 or onError otherwise,
 * returning the cookies to the listener.
 */
package com.sylavio.netapi;

import android.os.AsyncTask;

import com.google.gson.reflect.TypeToken;
import com.sylavio.netapi.http.HttpEngine;
import com.sylavio.netapi.response.ApiResponse;

import java.lang.reflect.Type;
import java.util.Map;

final class GetVipInfo4SampleTask extends AsyncTask<Void,Void,ApiResponse<VipApi.GetVipPrivilegeListSituationTwoResult>> {
    final VipApi.VipApiListener listener;
    final Map cookies;

    GetVipInfo4SampleTask(VipApi.VipApiListener listener,  Map cookies) {
        this.listener = listener;
        this.cookies = cookies;
    }

    @Override
    protected ApiResponse<VipApi.GetVipPrivilegeListSituationTwoResult> doInBackground(Void[] params) {
        if (listener != null && listener.isCanceled()) {
            return null;
        }
        try {
            Type type = new TypeToken<ApiResponse<VipApi.GetVipPrivilegeListSituationTwoResult>>(){}.getType();
            // With no format arguments, String.format leaves /vip/getVipInfo4Sample as it is.
            return (ApiResponse<VipApi.GetVipPrivilegeListSituationTwoResult>) HttpEngine.getInstance().getJsonFromUrl(String.format("/vip/getVipInfo4Sample"), null, type, cookies);
        } catch (Exception e) {
            // Any exception ends with a null result, which is reported below as code 0.
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected void onPostExecute(ApiResponse<VipApi.GetVipPrivilegeListSituationTwoResult> response) {
        // Delivery happens only when the listener is absent or not canceled; a canceled listener
        // gets neither callback.
        if (listener == null || !listener.isCanceled()) {
            if (response != null && response.getCode() == 200) {
                if (listener != null) {
                    listener.onSuccess(response.getResult(), cookies);
                }
            } else if (listener != null) {
                // The code falls back to 0 and a fixed message only when the response itself is
                // null.
                listener.onError(response == null ? 0 : response.getCode(), response == null ? "出现错误！" : response.getMsg(), cookies);
            }
        }
    }
}
