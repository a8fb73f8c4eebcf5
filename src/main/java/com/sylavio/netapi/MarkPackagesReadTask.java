/*
 * Marks a set of user packages as read by posting their ids in the background, then reports the
 * result to a listener. The ids are joined into one comma-terminated string under the key
 * packUserIds and sent through HttpEngine's POST helper with the caller's cookies. The cancel
 * checks and the code-200 routing match the other VIP tasks.
 */
package com.sylavio.netapi;

import android.os.AsyncTask;

import com.google.gson.reflect.TypeToken;
import com.sylavio.netapi.http.HttpEngine;
import com.sylavio.netapi.response.ApiResponse;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class MarkPackagesReadTask extends AsyncTask<Void, Void, ApiResponse<VipApi.MarkPackagesResult>> {

    final VipApi.VipApiListener listener;
    final List ids;
    final Map cookies;

    MarkPackagesReadTask(VipApi.VipApiListener listener, List ids, Map cookies) {
        this.listener = listener;
        this.ids = ids;
        this.cookies = cookies;
    }

    @Override
    protected ApiResponse<VipApi.MarkPackagesResult> doInBackground(Void[] params) {

        if (listener != null && listener.isCanceled()) {
            return null;
        }

        try {
            Map data = new HashMap();
            StringBuilder builder = new StringBuilder();
            // Each element is cast to String, so a non-String element throws ClassCastException,
            // and a null list throws NullPointerException; both are caught below and become
            // onError code 0. For example, ["a","b"] joins to "a,b," with a trailing comma, and an
            // empty list sends an empty string.
            for (Object _id : ids) {
                builder.append((String) _id).append(",");
            }
            data.put("packUserIds", builder.toString());

            Type type = new TypeToken<ApiResponse<VipApi.MarkPackagesResult>>(){}.getType();
            // This is the only shown task that posts a body instead of calling getJsonFromUrl.
            return (ApiResponse<VipApi.MarkPackagesResult>) HttpEngine.getInstance().postJsonToUrl("/pay/pack/packMarkRead.do", data, type, cookies);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    @Override
    protected void onPostExecute(ApiResponse<VipApi.MarkPackagesResult> response) {

        // Cancellation is checked after the POST as well, so a canceled caller hears nothing even
        // if the server has already marked the packages.
        if (listener != null && listener.isCanceled()) {
            return;
        }

        if (response != null && response.getCode() == 200) {

            if (listener != null) {
                listener.onSuccess(response.getResult(), cookies);
            }

        } else {

            if (listener != null) {
                // Code 0 distinguishes a null response, from an exception or an early cancel, from
                // a server error code.
                listener.onError(response == null ? 0 : response.getCode(),
                        response == null ? "出现错误！" : response.getMsg(), cookies);
            }
        }
    }
}
