/*
 * Holds the Context it is given, a cookie preferences name, a MiscApiImpl network client created
 * in the constructor and a static executor from AppExecutors shared by all instances; no request
 * methods are defined here.
 */
package com.sylavio.core.remote;

import android.content.Context;

import com.sylavio.base.AppExecutors;
import com.sylavio.core.api.BaseApi;
import com.sylavio.netapi.ApiMarker;
import com.sylavio.netapi.impl.MiscApiImpl;

import java.util.concurrent.ExecutorService;

public class UserRemoteSource implements BaseApi {
    private static ExecutorService EXECUTOR = AppExecutors.getInstance().getExecutor();
    private Context context;
    private final String cookieName = "user_cookie";
    private ApiMarker api;

    public UserRemoteSource(Context context) {
        this.context = context;
        api = new MiscApiImpl();
    }

}
