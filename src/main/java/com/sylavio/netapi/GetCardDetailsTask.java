/*
 * Fetches one page of VIP card details off the main thread and reports it to a listener.
 * doInBackground builds a propDetail URL from the five integer filters and requests it through the
 * HttpEngine singleton with the caller's cookies. onPostExecute routes a code-200 response to
 * onSuccess and anything else to onError, handing the same cookie map back in both cases. The
 * listener's isCanceled flag is checked both before the request and before delivery.
 */
package com.sylavio.netapi;

import android.os.AsyncTask;

import com.google.gson.reflect.TypeToken;
import com.sylavio.netapi.http.HttpEngine;
import com.sylavio.netapi.response.ApiResponse;

import java.lang.reflect.Type;
import java.util.Map;

final class GetCardDetailsTask extends AsyncTask<Void,Void,ApiResponse<VipApi.GetCardDetailsResult>> {

    final VipApi.VipApiListener listener;
    final int typeId;
    final int subTypeId;
    final int ticketTypeId;
    final int status;
    final int pageIndex;
    final Map cookies;

    GetCardDetailsTask(VipApi.VipApiListener listener, int typeId, int subTypeId, int ticketTypeId, int status, int pageIndex, Map cookies) {
        this.listener = listener;
        this.typeId = typeId;
        this.subTypeId = subTypeId;
        this.ticketTypeId = ticketTypeId;
        this.status = status;
        this.pageIndex = pageIndex;
        this.cookies = cookies;
    }

    @Override
    protected ApiResponse<VipApi.GetCardDetailsResult> doInBackground(Void[] params) {

        // A listener that is already canceled skips the network call entirely; the null returned
        // here is then dropped by the matching check in onPostExecute.
        if (listener != null && listener.isCanceled()) {
            return null;
        }

        try {
            // propDetail-{typeId}-{subtypeId}-{ticketTypeId}-{status}-{pageIndex}-20.html
            Type type = new TypeToken<ApiResponse<VipApi.GetCardDetailsResult>>(){}.getType();
            // The final 20 is fixed in the format string; for example, typeId 3, subTypeId 1,
            // ticketTypeId 0, status 2 and pageIndex 1 give
            // /pay/ticket/propDetail-3-1-0-2-1-20.html.
            String url = String.format("/pay/ticket/propDetail-%d-%d-%d-%d-%d-20.html", typeId, subTypeId, ticketTypeId, status, pageIndex);
            return (ApiResponse<VipApi.GetCardDetailsResult>) HttpEngine.getInstance().getJsonFromUrl(url, null, type, cookies);

        } catch (Exception e) {
            // Every failure is reduced to a null result, which onPostExecute reports as code 0.
            e.printStackTrace();
        }

        return null;
    }

    @Override
    protected void onPostExecute(ApiResponse<VipApi.GetCardDetailsResult> response) {

        if (listener != null && listener.isCanceled()) {
            return;
        }

        if (response != null && response.getCode() == 200) {
            if (listener != null) {
                listener.onSuccess(response.getResult(), cookies);
            }
        } else {
            if (listener != null) {
                // A null response becomes code 0 with a fixed Chinese error message; otherwise the
                // server's own code and message are passed on.
                listener.onError(response == null ? 0 : response.getCode(),
                        response == null ? "出现错误！" : response.getMsg(), cookies);
            }
        }
    }
}
