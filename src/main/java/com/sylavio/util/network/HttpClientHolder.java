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
        return request.newBuilder().url(redirect(request.url().toString())).build();
    }

    /**
     * The address a request for url goes to: url itself, or the same path and query on the
     * server that the setting names. For the app's clients that don't go through this one.
     */
    public static String redirect(String url) {
        HttpUrl server = getServer();
        HttpUrl parsed = HttpUrl.parse(url);
        if (server == null || parsed == null) {
            return url;
        }
        return parsed.newBuilder().scheme(server.scheme()).host(server.host()).port(server.port()).build().toString();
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
