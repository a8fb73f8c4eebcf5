/*
 * Fetches one page of paid-resource history off the main thread and hands it to a listener on the
 * main thread. doInBackground requests a JSON path built from baseTypeId, pageIndex and a fixed
 * page size of 20, and parses the reply into an ApiResponse. It then stamps the request's type and
 * page onto the result. onPostExecute sends code 200 to onSuccess and everything else to onError.
 * The listener's cancel flag is checked both before the request and before any callback.
 */
package com.sylavio.netapi;

import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.reflect.TypeToken;
import com.sylavio.netapi.PayApi.GetResourceHistoryResult;
import com.sylavio.netapi.PayApi.PayApiListener;
import com.sylavio.netapi.http.HttpEngine;
import com.sylavio.netapi.response.ApiResponse;

import java.lang.reflect.Type;
import java.util.Map;

final class GetResourceHistoryTask extends AsyncTask<Void, Void, ApiResponse<GetResourceHistoryResult>> {

    final PayApiListener<GetResourceHistoryResult> listener;
    /**
     * A negative value leaves the type segment of the path empty.
     */
    final int baseTypeId;
    final int pageIndex;
    /**
     * Sent with the request and passed back unchanged in both listener callbacks.
     */
    final Map cookies;
    GetResourceHistoryTask(PayApiListener<GetResourceHistoryResult> listener, int baseTypeId, int pageIndex, Map cookies) {
        this.baseTypeId = baseTypeId;
        this.listener = listener;
        this.pageIndex = pageIndex;
        this.cookies = cookies;
    }

    @Override
    protected ApiResponse<GetResourceHistoryResult> doInBackground(Void... params) {
        // A null return here is never reported as an error, because onPostExecute checks the
        // cancel flag again first.
        if (listener != null && listener.isCanceled()) return null;

        ApiResponse<GetResourceHistoryResult> rs = null;
        try {
            // The anonymous subclass keeps the full generic type, so Gson can build the nested
            // GetResourceHistoryResult.
            Type type = (new TypeToken<ApiResponse<GetResourceHistoryResult>>() {
            }).getType();
            // For example, baseTypeId 3 and pageIndex 0 give
            // "/pay/consume/getPaiedResV2-3-0-20.html", and baseTypeId -1 and pageIndex 2 give
            // "/pay/consume/getPaiedResV2--2-20.html".
            rs = (ApiResponse<GetResourceHistoryResult>) HttpEngine.getInstance().getJsonFromUrl(String.format("/pay/consume/getPaiedResV2-%s-%d-%d.html", baseTypeId<0?"":String.valueOf(baseTypeId), pageIndex, 20), null, type, cookies);
            if (rs!=null && rs.getResult()!=null) {
                // Lets the listener tell which type and page this result answers.
                rs.getResult().baseTypeId = baseTypeId;
                rs.getResult().pageIndex = pageIndex;
            }
            Log.d("MyWallet", "PayApi getResourceHistory result:" + (rs==null?null:rs.getResult()));
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure becomes null, which onPostExecute reports as code 0.
            rs = null;
        }

        return rs;
    }

    @Override
    protected void onPostExecute(ApiResponse<GetResourceHistoryResult> result) {
        if (listener!=null && listener.isCanceled()) return;

        if (result!=null && result.getCode()==200) {
            if (listener!=null) listener.onSuccess(result.getResult(), cookies, baseTypeId, pageIndex);
        } else {
            // A null response yields code 0 and a fixed message. A non-200 response passes on the
            // server's own code and message.
            if (listener!=null) listener.onError(result==null?0:result.getCode(), result==null?"出现错误！":result.getMsg(), cookies, baseTypeId, pageIndex);
        }
    }
}
