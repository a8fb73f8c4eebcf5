/*
 * Requests a payment token with the caller's cookies, decrypts it in place with the key from
 * KeyProvider, and delivers the GenTokenResult to the listener. All network and cipher work
 * happens in doInBackground. onPostExecute only routes the outcome to onSuccess or onError, with
 * no extras.
 */
package com.sylavio.netapi;

import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.reflect.TypeToken;
import com.sylavio.netapi.http.ApiClient;
import com.sylavio.netapi.response.ApiResponse;
import com.sylavio.util.CipherUtil;
import com.sylavio.util.KeyProvider;

import java.lang.reflect.Type;
import java.util.Map;

final class PayApi$18 extends AsyncTask<Void, Void, ApiResponse<PayApi.GenTokenResult>> {
    final PayApi.PayApiListener listener;
    final Map cookies;

    PayApi$18(PayApi.PayApiListener listener, Map cookies) {
        super();
        this.listener = listener;
        this.cookies = cookies;
    }

    @Override
    protected ApiResponse<PayApi.GenTokenResult> doInBackground(Void... args) {
        ApiResponse result = null;
        // Checked before the request, so a canceled listener causes no token fetch.
        if ((this.listener != null) && (this.listener.isCanceled()))
            return null;
        try {
            Type type = new TypeToken<ApiResponse<PayApi.GenTokenResult>>() {
            }.getType();
            result = (ApiResponse) ApiClient.getInstance().get("/common/genToken.html", null, type, this.cookies);
            // The log line runs before decryption, so it shows the result as received from the
            // server.
            Log.d("MyWallet", "PayApi genToken onSuccess result:" + (result == null ? null : (PayApi.GenTokenResult) result.getResult()));

            // The server sends the token encrypted
            if ((result != null) && (result.getResult() != null))
                ((PayApi.GenTokenResult) result.getResult()).selbezoToken = CipherUtil.decrypt(((PayApi.GenTokenResult) result.getResult()).selbezoToken, KeyProvider.getKey());
        } catch (Exception e) {
            // A failure in either the request or the decryption discards the whole response, so
            // the listener never receives a token that is still encrypted; it gets onError(0,
            // fallback message) instead.
            e.printStackTrace();
            result = null;
        }
        return result;
    }

    @Override
    protected void onPostExecute(ApiResponse<PayApi.GenTokenResult> result) {
        if ((this.listener != null) && (this.listener.isCanceled()))
            return;

        // A non-200 reply keeps the server's code and message; for example, code 403 becomes
        // onError(403, msg).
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
        if (this.listener != null)
            this.listener.onSuccess((PayApi.GenTokenResult) result.getResult());
    }
}
