/*
 * Retrieves one page of unfinished orders for a queryType, 20 per page, with the caller's cookies.
 * The background step builds the path, performs the GET and records the requested queryType and
 * pageIndex on the result. The main-thread step reports to the listener with cookies, queryType
 * and pageIndex as extras, so a caller paging through orders can tell which page answered.
 */
package com.sylavio.netapi;

import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.reflect.TypeToken;
import com.sylavio.netapi.http.ApiClient;
import com.sylavio.netapi.response.ApiResponse;

import java.lang.reflect.Type;
import java.util.Map;

final class PayApi$6 extends AsyncTask<Void, Void, ApiResponse<PayApi.GetPendingOrdersResult>> {
    final PayApi.PayApiListener listener;
    final int queryType;
    final int pageIndex;
    final Map cookies;

    PayApi$6(PayApi.PayApiListener listener, int queryType, int pageIndex, Map cookies) {
        super();
        this.listener = listener;
        this.queryType = queryType;
        this.pageIndex = pageIndex;
        this.cookies = cookies;
    }

    @Override
    protected ApiResponse<PayApi.GetPendingOrdersResult> doInBackground(Void... args) {
        // Skipping here avoids the request for a canceled listener; onPostExecute checks again and
        // stays silent.
        if ((this.listener != null) && (this.listener.isCanceled()))
            return null;
        ApiResponse result = null;
        try {
            Type type = new TypeToken<ApiResponse<PayApi.GetPendingOrdersResult>>() {
            }.getType();
            // With queryType 2 and pageIndex 0, the path is
            // "/pay/list/notFinishOrder-2-0-20.html".
            result = (ApiResponse) ApiClient.getInstance().get(String.format("/pay/list/notFinishOrder-%d-%d-%d.html", new Object[]{Integer.valueOf(this.queryType), Integer.valueOf(this.pageIndex), Integer.valueOf(20)}), null, type, this.cookies);
            // Stamping happens only when both the response and its payload are non-null, and it
            // replaces any decoded values.
            if ((result != null) && (result.getResult() != null)) {
                ((PayApi.GetPendingOrdersResult) result.getResult()).queryType = this.queryType;
                ((PayApi.GetPendingOrdersResult) result.getResult()).pageIndex = this.pageIndex;
            }
            Log.d("MyWallet", "PayApi getPendingOrders result:" + (result == null ? null : (PayApi.GetPendingOrdersResult) result.getResult()));
        } catch (Exception e) {
            e.printStackTrace();
            // An exception anywhere in the try, even in the log call, yields null and hence
            // onError(0, fallback message).
            result = null;
        }
        return result;
    }

    @Override
    protected void onPostExecute(ApiResponse<PayApi.GetPendingOrdersResult> result) {
        if ((this.listener != null) && (this.listener.isCanceled()))
            return;

        // Code 200 is the only success; other codes pass the server's code and message through
        // with the three extras.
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
                this.listener.onError(errorCode, errorMsg, new Object[]{this.cookies, Integer.valueOf(this.queryType), Integer.valueOf(this.pageIndex)});
            }
            return;
        }
        if (this.listener != null)
            this.listener.onSuccess((PayApi.GetPendingOrdersResult) result.getResult(), new Object[]{this.cookies, Integer.valueOf(this.queryType), Integer.valueOf(this.pageIndex)});
    }
}
