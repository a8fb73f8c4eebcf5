/*
 * Loads the VIP package list from a fixed path in the background and reports it to a listener,
 * passing the caller's cookie map back in each callback. Both doInBackground and onPostExecute
 * return early when the listener reports isCanceled.
 */
package com.sylavio.netapi;

import android.os.AsyncTask;

import com.google.gson.reflect.TypeToken;
import com.sylavio.netapi.http.HttpEngine;
import com.sylavio.netapi.response.ApiResponse;

import java.lang.reflect.Type;
import java.util.Map;

final class GetPackageListTask extends AsyncTask<Void,Void,ApiResponse<VipApi.GetPackageListResult>> {

    final VipApi.VipApiListener listener;
    final Map cookies;

    GetPackageListTask(VipApi.VipApiListener listener, Map cookies) {
        this.listener = listener;
        this.cookies = cookies;
    }
    @Override
    protected ApiResponse<VipApi.GetPackageListResult> doInBackground(Void[] params) {
        if (listener != null && listener.isCanceled()) {
            return null;
        }
        try {
            Type type = new TypeToken<ApiResponse<VipApi.GetPackageListResult>>(){}.getType();
            // The request takes no parameters, so every call hits the same path with only the
            // cookies varying.
            return (ApiResponse<VipApi.GetPackageListResult>) HttpEngine.getInstance().getJsonFromUrl("/pay/pack/packList--.html", null, type, cookies);
        } catch (Exception e) {
            // Exceptions are swallowed here and the null return surfaces as onError code 0.
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected void onPostExecute(ApiResponse<VipApi.GetPackageListResult> response) {
        if (listener != null && listener.isCanceled()) {
            return;
        }
        if (response != null && response.getCode() == 200) {
            if (listener != null) {
                listener.onSuccess(response.getResult(), cookies);
            }
            // This early return takes the place of an else branch, so onError runs only when the
            // response is null or not code 200.
            return;
        }
        if (listener != null) {
            listener.onError(response == null ? 0 : response.getCode(), response == null ? "出现错误！" : response.getMsg(), cookies);
        }
    }
}
