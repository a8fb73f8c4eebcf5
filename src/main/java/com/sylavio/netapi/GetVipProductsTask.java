/*
 * Loads the VIP products for one shelf type in the background and passes them to a listener. The
 * shelf type is the only request parameter and is embedded in the path. Cancellation is checked
 * before the request and before delivery, and code 200 decides between onSuccess and onError.
 */
package com.sylavio.netapi;

import android.os.AsyncTask;

import com.google.gson.reflect.TypeToken;
import com.sylavio.netapi.http.HttpEngine;
import com.sylavio.netapi.response.ApiResponse;

import java.lang.reflect.Type;
import java.util.Map;

final class GetVipProductsTask extends AsyncTask<Void,Void,ApiResponse<VipApi.GetVipProductsResult>> {
    final VipApi.VipApiListener listener;
    final int shelfType;
    final Map cookies;

    GetVipProductsTask(VipApi.VipApiListener listener, int shelfType, Map cookies) {
        this.listener = listener;
        this.shelfType = shelfType;
        this.cookies = cookies;
    }

    @Override
    protected ApiResponse<VipApi.GetVipProductsResult> doInBackground(Void[] params) {
        if (listener != null && listener.isCanceled()) {
            return null;
        }
        try {
            Type type = new TypeToken<ApiResponse<VipApi.GetVipProductsResult>>(){}.getType();
            // For example, shelfType 2 produces /vip/getVipProps-2.html; a negative value would be
            // formatted with a minus sign in the path.
            return (ApiResponse<VipApi.GetVipProductsResult>) HttpEngine.getInstance().getJsonFromUrl(String.format("/vip/getVipProps-%d.html", shelfType), null, type, cookies);
        } catch (Exception e) {
            // Errors are logged and turned into a null result, which is reported as code 0.
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected void onPostExecute(ApiResponse<VipApi.GetVipProductsResult> response) {
        // A canceled listener gets no callback; a null listener is tolerated, and in that case
        // nothing is delivered.
        if (listener == null || !listener.isCanceled()) {
            if (response != null && response.getCode() == 200) {
                if (listener != null) {
                    listener.onSuccess(response.getResult(), cookies);
                }
            } else if (listener != null) {
                // The server's code and message are used whenever a response exists, even if it is
                // not 200.
                listener.onError(response == null ? 0 : response.getCode(), response == null ? "出现错误！" : response.getMsg(), cookies);
            }
        }
    }
}
