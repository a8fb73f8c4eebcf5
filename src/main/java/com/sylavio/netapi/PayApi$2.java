/*
 * Fetches the wallet balance with the caller's cookies on a background thread and reports it to
 * the listener on the main thread. Both onSuccess and onError receive that same cookies map as
 * their only extra, which tells the listener which session the reply belongs to.
 */
package com.sylavio.netapi;

import android.os.AsyncTask;

import com.google.gson.reflect.TypeToken;
import com.sylavio.netapi.http.ApiClient;
import com.sylavio.netapi.response.ApiResponse;

import java.lang.reflect.Type;
import java.util.Map;

final class PayApi$2 extends AsyncTask<Void, Void, ApiResponse<PayApi.GetBalanceResult>> {
    final PayApi.PayApiListener listener;
    final Map cookies;

    PayApi$2(PayApi.PayApiListener listener, Map cookies) {
        super();
        this.listener = listener;
        this.cookies = cookies;
    }

    @Override
    protected ApiResponse<PayApi.GetBalanceResult> doInBackground(Void... args) {
        // A canceled listener skips the request, and onPostExecute then returns before any
        // callback.
        if ((this.listener != null) && (this.listener.isCanceled()))
            return null;
        ApiResponse result = null;
        try {
            Type type = new TypeToken<ApiResponse<PayApi.GetBalanceResult>>() {
            }.getType();
            result = (ApiResponse) ApiClient.getInstance().get("/pay/user/getMyBalance.html", null, type, this.cookies);
        } catch (Exception e) {
            // The exception is only printed; result stays null and becomes onError(0, fallback
            // message, [cookies]).
            e.printStackTrace();
        }
        return result;
    }

    @Override
    protected void onPostExecute(ApiResponse<PayApi.GetBalanceResult> result) {
        if ((this.listener != null) && (this.listener.isCanceled()))
            return;

        // Any code other than 200 is a failure; for example, a 401 reply becomes onError(401,
        // server message, [cookies]).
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
                this.listener.onError(errorCode, errorMsg, new Object[]{this.cookies});
            }
            return;
        }
        if (this.listener != null)
            this.listener.onSuccess((PayApi.GetBalanceResult) result.getResult(), new Object[]{this.cookies});
    }
}
