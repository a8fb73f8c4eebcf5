/*
 * Wraps the personal-works fetch in a one-shot AsyncTask. The background step reads cookies from
 * the "user_cookie" preferences and calls fetchPersonalWorks. The main-thread step passes the
 * ApiResponse to an ApiCallback2 unless the callback has been canceled, checked both before the
 * request and before delivery. Tasks run on the static executor from AppExecutors, or through
 * execute() below SDK 11.
 */
package com.sylavio.core.remote;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;

import com.sylavio.base.AppExecutors;
import com.sylavio.core.api.ApiCallback2;
import com.sylavio.core.api.PersonalWorkspaceApi;
import com.sylavio.model.entity.personalworkspace.PersonalBaseWorkListResult;
import com.sylavio.netapi.impl.PersonalWorksApiImpl;
import com.sylavio.netapi.response.ApiResponse;

import java.util.Map;
import java.util.concurrent.ExecutorService;

public class PersonalWorkApiClient implements PersonalWorkspaceApi {

    /**
     * Fully qualified because the interface this class implements has the same simple name,
     * PersonalWorkspaceApi, in another package.
     */
    private com.sylavio.netapi.PersonalWorkspaceApi api;
    private Context context;
    private static ExecutorService executor = AppExecutors.getInstance().getExecutor();
    private final String prefsName = "user_cookie";

    public PersonalWorkApiClient(Context context) {
        this.context = context;
        api = new PersonalWorksApiImpl();
    }

    /**
     * Reads the stored preferences afresh on each call; the task calls it from its background
     * step.
     */
    public Map<String, String> getCookies() {
        SharedPreferences prefs = context.getSharedPreferences("user_cookie", Context.MODE_PRIVATE);
        return prefs == null ? null : (Map<String, String>) prefs.getAll();
    }

    /**
     * A null callback or null response means nothing is delivered.
     */
    @Override
    public void getWorkList(final long userId, final int resourceType, final int pageNo, final int pageSize, final ApiCallback2<PersonalBaseWorkListResult> callback) {

        AsyncTask<Void, Void, ApiResponse<PersonalBaseWorkListResult>> task =
                new AsyncTask<Void, Void, ApiResponse<PersonalBaseWorkListResult>>() {
                    @Override
                    protected ApiResponse<PersonalBaseWorkListResult> doInBackground(
                            Void... params) {
                        // Parameters are reordered here: the interface method takes resourceType
                        // before pageNo and pageSize, but fetchPersonalWorks receives userId,
                        // pageNo, pageSize, resourceType. With a null callback the fetch still
                        // runs, and only its result is discarded.
                        return callback != null && callback.isCanceled() ? null
                                : api.fetchPersonalWorks(getCookies(), userId,pageNo,pageSize,resourceType);
                    }

                    @Override
                    protected void onPostExecute(ApiResponse<PersonalBaseWorkListResult> response) {
                        if (callback != null && callback.isCanceled()) {
                            return;
                        }
                        if (callback != null && response != null) {
                            if (response.isSuccess()) {
                                callback.onApiSuccess(response.getResult());
                            } else {
                                callback.onApiFailure(response.getCode(), response.getMsg());
                            }
                        }
                    }


                };


        // executeOnExecutor needs API level 11, so older devices fall back to execute().
        if (Build.VERSION.SDK_INT < 11) {

            task.execute();

        } else {

            task.executeOnExecutor(executor);

        }

    }
}
