/*
 * Fetches the VIP card list for a type, subtype and status in the background and hands the parsed
 * result to a listener. The request goes through the HttpEngine singleton with the caller's
 * cookies. The outcome reaches onSuccess only for code 200 and reaches onError in every other
 * case, including a null response. The listener's cancel flag is checked before the request and
 * again before delivery.
 */
package com.sylavio.netapi;

import android.os.AsyncTask;

import com.google.gson.reflect.TypeToken;
import com.sylavio.netapi.http.HttpEngine;
import com.sylavio.netapi.response.ApiResponse;

import java.lang.reflect.Type;
import java.util.Map;

final class GetCardListTask extends AsyncTask<Void,Void,ApiResponse<VipApi.GetCardListResult>> {

    final VipApi.VipApiListener listener;
    final int typeId;
    final int subTypeId;
    final int status;
    final Map cookies;

    GetCardListTask(VipApi.VipApiListener listener, int typeId, int subTypeId, int status, Map cookies) {
        this.listener = listener;
        this.typeId = typeId;
        this.subTypeId = subTypeId;
        this.status = status;
        this.cookies = cookies;
    }

    @Override
    protected ApiResponse<VipApi.GetCardListResult> doInBackground(Void[] params) {

        if (listener != null && listener.isCanceled()) {
            return null;
        }

        try {
            // propList-{typeId}-{subtypeId}-{status}--.html
            Type type = new TypeToken<ApiResponse<VipApi.GetCardListResult>>(){}.getType();
            // The two trailing slots are always left empty; for example, typeId 3, subTypeId 1 and
            // status 2 give /pay/ticket/propList-3-1-2--.html.
            String url = String.format("/pay/ticket/propList-%d-%d-%d--.html", typeId, subTypeId, status);
            return (ApiResponse<VipApi.GetCardListResult>) HttpEngine.getInstance().getJsonFromUrl(url, null, type, cookies);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    @Override
    protected void onPostExecute(ApiResponse<VipApi.GetCardListResult> response) {

        // Checked again because cancellation can happen while the request runs, so a canceled
        // caller receives neither callback.
        if (listener != null && listener.isCanceled()) {
            return;
        }

        if (response != null && response.getCode() == 200) {
            if (listener != null) {
                listener.onSuccess(response.getResult(), cookies);
            }
        } else {
            if (listener != null) {
                // Code 0 marks a null response, from an exception or from an early cancel return.
                listener.onError(response == null ? 0 : response.getCode(),
                        response == null ? "出现错误！" : response.getMsg(), cookies);
            }
        }
    }
}
