/*
 * Implements RewardApi by running the reward query as an AsyncTask on the app's shared executor.
 * The HTTP GET runs in the background through HttpEngine, and the result is handed to the callback
 * on the main thread. Cancellation is checked twice, once before the request is sent and once
 * before the result is delivered.
 */
package com.sylavio.netapi.impl;

import android.os.AsyncTask;

import com.google.gson.reflect.TypeToken;
import com.sylavio.base.AppExecutors;
import com.sylavio.model.entity.reward.CanBeRewardResult;
import com.sylavio.netapi.RewardApi;
import com.sylavio.netapi.http.HttpEngine;
import com.sylavio.netapi.response.ApiResponse;
import com.sylavio.netapi.response.ResponseCallback;

import java.lang.reflect.Type;
import java.util.Map;

public class DefaultApiClient extends RewardApi {

    @Override
    public void requestReward(final Map<String, String> headers, final long uid, final ResponseCallback<CanBeRewardResult> callback) {
        AsyncTask<Void, Void, ApiResponse<CanBeRewardResult>> task = new AsyncTask<Void, Void, ApiResponse<CanBeRewardResult>>() {
            @Override
            protected ApiResponse<CanBeRewardResult> doInBackground(Void... params) {
                if (callback != null && callback.isCanceled()) {
                    return null;
                }
                try {
                    // The TypeToken keeps the generic type, which erasure would lose, so the JSON
                    // is read as ApiResponse<CanBeRewardResult>. The cast on the next line is
                    // unchecked.
                    Type type = new TypeToken<ApiResponse<CanBeRewardResult>>() {}.getType();
                    // The uid fills the path: uid 42 gives "/tip/order/canBeReward-42.html".
                    return (ApiResponse<CanBeRewardResult>) HttpEngine.getInstance().getJsonFromUrl(
                            String.format("/tip/order/canBeReward-%d.html", uid), null, type, headers);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Any exception ends here with null, which onPostExecute reports as code 502 with
                // a fixed message.
                return null;
            }

            @Override
            protected void onPostExecute(ApiResponse<CanBeRewardResult> response) {
                if (callback == null || callback.isCanceled()) {
                    return;
                }
                if (response != null && response.isSuccess()) {
                    callback.onSuccess(response.getResult());
                } else {
                    // A failed response that is not null passes on its own code and message. Only
                    // a null response gets the 502 code.
                    callback.onError(response == null ? 502 : response.getCode(),
                            response == null ? "连接服务器失败" : response.getMsg());
                }
            }
        };
        // executeOnExecutor sends the task to the app's executor instead of AsyncTask's default
        // executor.
        task.executeOnExecutor(AppExecutors.getInstance().getExecutor());
    }
}
