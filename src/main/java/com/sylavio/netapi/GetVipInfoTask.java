/*
 * Fetches VIP info, parsed as GetVipPrivilegeListSituationOneResult, on a background thread and
 * reports back to a listener. The request carries the caller's cookie map, and the same map is
 * passed back as the extra callback argument. A result with code 200 goes to onSuccess; a null or
 * non-200 result goes to onError.
 */
package com.sylavio.netapi;

import android.os.AsyncTask;

import com.google.gson.reflect.TypeToken;
import com.sylavio.netapi.http.HttpEngine;
import com.sylavio.netapi.response.ApiResponse;

import java.lang.reflect.Type;
import java.util.Map;

final class GetVipInfoTask extends AsyncTask<Void,Void,ApiResponse<VipApi.GetVipPrivilegeListSituationOneResult>> {
    final VipApi.VipApiListener listener;
    final Map cookies;

    GetVipInfoTask(VipApi.VipApiListener listener,  Map cookies) {
        this.listener = listener;
        this.cookies = cookies;
    }

    @Override
    protected ApiResponse<VipApi.GetVipPrivilegeListSituationOneResult> doInBackground(Void[] params) {
        // A canceled listener short-circuits the request, and the resulting null is ignored in
        // onPostExecute because the cancel check there matches.
        if (listener != null && listener.isCanceled()) {
            return null;
        }
        try {
            Type type = new TypeToken<ApiResponse<VipApi.GetVipPrivilegeListSituationOneResult>>(){}.getType();
            // String.format without arguments returns /vip/getVipInfo unchanged.
            return (ApiResponse<VipApi.GetVipPrivilegeListSituationOneResult>) HttpEngine.getInstance().getJsonFromUrl(String.format("/vip/getVipInfo"), null, type, cookies);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected void onPostExecute(ApiResponse<VipApi.GetVipPrivilegeListSituationOneResult> response) {
        // No callback runs for a canceled listener or when the listener is null.
        if (listener == null || !listener.isCanceled()) {
            if (response != null && response.getCode() == 200) {
                if (listener != null) {
                    listener.onSuccess(response.getResult(), cookies);
                }
            } else if (listener != null) {
                // Code 0 and a fixed message stand in for a null response.
                listener.onError(response == null ? 0 : response.getCode(), response == null ? "出现错误！" : response.getMsg(), cookies);
            }
        }
    }
}
