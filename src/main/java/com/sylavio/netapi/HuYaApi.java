package com.sylavio.netapi;

import android.util.Log;

import com.google.gson.Gson;
import com.sylavio.base.AppExecutors;

import java.io.IOException;
import java.util.concurrent.ExecutorService;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class HuYaApi {
    private static ExecutorService executor = AppExecutors.getInstance().getExecutor();
    /**
     * Shared with HuYaApi$1, which parses ad responses with it.
     */
    static Gson gson = new Gson();

    /**
     * http get
     */
    static String httpGet(String host, String path, String ...params) {
        OkHttpClient client = com.sylavio.util.network.HttpClientHolder.client;
        HttpUrl.Builder builder = new HttpUrl.Builder();
        // The scheme is always plain http. The path is set as already encoded, so callers must
        // pass it percent-encoded.
        builder.scheme("http").host(host).encodedPath(path);
        // params are read as key/value pairs. An odd count throws ArrayIndexOutOfBoundsException
        // on the last key.
        for (int i = 0; i < params.length; i += 2)
            builder.addQueryParameter(params[i], params[i + 1]);
        HttpUrl url = builder.build();
        Log.i("HuYaApi", "request: "+ url.toString());
        Request request = new Request.Builder().url(url).get().build();
        try (Response response = client.newCall(request).execute()) {
            int statusCode = response.code();
            // Any status other than 200 returns null, the same as an I/O failure, so callers
            // cannot tell the two apart.
            if (statusCode != 200) {
                Log.i("HuYaApi", "response status code "+ statusCode + ": " + url);
                return null;
            }
            return response.body().string();
        } catch (IOException e) {
        }
        return null;
    }








    public interface HuYaApiResult { }
    public interface HuYaApiListener<T extends HuYaApiResult> {
        void onSuccess(T result, Object...params);
        void onError(int code, String msg, Object ...params);

        boolean isCanceled();
    }


    public static class GetAdResult implements HuYaApiResult {
        public int status;
        public long ati;
        public Ad ad;
        public String sign;

        /**
         * True only when ad, its content and the fodder are all present.
         */
        public boolean isOK() {
            return ad != null && ad.content != null && ad.content.fodder != null;
        }
    }

    public static class Ad {
        public String key;
        public AdContent content;
    }

    public static class AdContent {
        public String adid;
        public String code;
        public String fodder;
        public String url;
        public int width;
        public int height;
    }
}
