/*
 * Consumes a ticket on the server by posting its ticketEntityId with the caller's cookies, then
 * drops it locally through PayApi.removeTicket. The response type is a raw ApiResponse with no
 * typed payload, so success carries no data. Local removal happens only after a code-200 reply and
 * before the listener is told.
 */
package com.sylavio.netapi;

import android.os.AsyncTask;

import com.google.gson.reflect.TypeToken;
import com.sylavio.netapi.http.ApiClient;
import com.sylavio.netapi.response.ApiResponse;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

final class PayApi$22 extends AsyncTask<Void, Void, ApiResponse> {
    final PayApi.PayApiListener listener;
    final long ticketEntityId;
    final Map cookies;

    PayApi$22(PayApi.PayApiListener listener, long ticketEntityId, Map cookies) {
        super();
        this.listener = listener;
        this.ticketEntityId = ticketEntityId;
        this.cookies = cookies;
    }

    @Override
    protected ApiResponse doInBackground(Void... args) {
        if ((this.listener != null) && (this.listener.isCanceled()))
            return null;
        ApiResponse result = null;
        try {
            Type type = new TypeToken<ApiResponse>() {
            }.getType();
            Map parameters = new HashMap();
            // The id is sent as its decimal string; for example, 42 becomes "42".
            parameters.put("ticketEntityId", String.valueOf(this.ticketEntityId));
            result = (ApiResponse) ApiClient.getInstance().post("/pay/consume/consumeProp.html", parameters, type, this.cookies);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    @Override
    protected void onPostExecute(ApiResponse result) {
        // Because this check comes first, a canceled listener also prevents removeTicket, leaving
        // the local ticket in place even if the server consumed it.
        if ((this.listener != null) && (this.listener.isCanceled()))
            return;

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
        // This runs whether or not a listener was supplied, since it sits outside the null check.
        PayApi.removeTicket(this.ticketEntityId);
        if (this.listener != null)
            this.listener.onSuccess(null, new Object[0]);
    }
}
