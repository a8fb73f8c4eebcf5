package com.sylavio.util.network;

import android.content.Context;

import java.io.IOException;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The app's one okhttp client. When the setting {@link #SERVER_SETTING} names a server
 * (e.g. http://127.0.0.1:8080), every request made through this client goes there instead of
 * its own host; path and query stay as they are.
 */
public class HttpClientHolder {
    public static final String SERVER_SETTING = "sylavio.server";

    public static OkHttpClient client = new OkHttpClient.Builder().addInterceptor(new Interceptor() {
        @Override
        public Response intercept(Chain chain) throws IOException {
            return chain.proceed(redirect(chain.request()));
        }
    }).build();

    /**
     * The server that the setting names, or null when requests go to their own hosts.
     */
    public static HttpUrl getServer() {
        String server = System.getProperty(SERVER_SETTING);
        return server == null ? null : HttpUrl.parse(server);
    }

    static Request redirect(Request request) {
        HttpUrl server = getServer();
        if (server == null) {
            return request;
        }
        HttpUrl url = request.url().newBuilder().scheme(server.scheme()).host(server.host()).port(server.port()).build();
        return request.newBuilder().url(url).build();
    }

    /**
     * A plain GET; returns the body, or null when the request fails.
     */
    public static String get(Context context, String url) {
        try {
            Response response = client.newCall(new Request.Builder().url(url).get().build()).execute();
            try {
                return response.isSuccessful() ? response.body().string() : null;
            } finally {
                response.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
