/*
 * Fetches an ad for a location key over plain HTTP and hands the parsed result to a listener.
 * GetAdTask runs httpGet in the background, then parses the body into GetAdResult with the shared
 * Gson in onPostExecute. It calls onSuccess with the result and the location key, or onError with
 * code 0. The listener's isCanceled is checked before the request and again before any callback.
 * httpGet returns null for a non-200 status or an IOException, which then surfaces as onError.
 */
package com.sylavio.netapi;

import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.sylavio.base.AppExecutors;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.concurrent.ExecutorService;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class HuYaApi {
    private static ExecutorService executor = AppExecutors.getInstance().getExecutor();
    /**
     * Shared with GetAdTask, which parses ad responses with it.
     */
    static Gson gson = new Gson();

    /**
     * http get
     */
    static String httpGet(String host, String path, String ...params) {
        OkHttpClient client = com.sylavio.util.network.HttpClientHolder.client;
        HttpUrl.Builder builder = new HttpUrl.Builder();
        builder.scheme("http").host(host).encodedPath(path);
        // Params are read as name/value pairs, so ("loc", "x") adds ?loc=x; an odd count throws
        // ArrayIndexOutOfBoundsException on params[i + 1].
        for (int i = 0; i < params.length; i += 2)
            builder.addQueryParameter(params[i], params[i + 1]);
        HttpUrl url = builder.build();
        Log.i("HuYaApi", "request: "+ url.toString());
        Request request = new Request.Builder().url(url).get().build();
        // The try-with-resources closes the response, so the body must be read into a String
        // before returning.
        try (Response response = client.newCall(request).execute()) {
            int statusCode = response.code();
            if (statusCode != 200) {
                Log.i("HuYaApi", "response status code "+ statusCode + ": " + url);
                return null;
            }
            return response.body().string();
        } catch (IOException e) {
        }
        return null;
    }

    static final class GetAdTask extends AsyncTask<Void, Void, String> {

        final HuYaApi.HuYaApiListener listener;
        final String loc;

        GetAdTask(HuYaApi.HuYaApiListener listener, String s) {
            super();
            this.listener = listener;
            loc = s;
        }

        @Override
        protected String doInBackground(Void voids[]) {
            // A cancelled listener skips the network call entirely; onPostExecute checks the flag
            // again because it can be set while the request runs.
            if(listener != null && listener.isCanceled())
                return null;
            try {
                return HuYaApi.httpGet("gt.yy.com", "/api/v", new String[] {
                    "loc", loc
                });
            } catch(Exception exception) {
                exception.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            if(listener != null && listener.isCanceled()) return;
            HuYaApi.GetAdResult result;
            try {
                Type type = (new TypeToken<HuYaApi.GetAdResult>() {
                }).getType();
                // Gson returns null for a null string, so a failed request reaches the onError
                // branch.
                result = HuYaApi.gson.fromJson(s, type);
            } catch(Exception exception) {
                exception.printStackTrace();
                result = null;
            }
            // Success depends only on ad, content and fodder being present; status is not checked.
            if(result != null && result.isOK()) {
               if(listener != null)
                    listener.onSuccess(result, new Object[] {
                        loc
                    });
            } else if(listener != null) listener.onError(0, "\u51fa\u73b0\u9519\u8bef\uff01");

        }
    }

    public interface HuYaApiResult { }
    /**
     * GetAdTask polls isCanceled before the request and before delivering any result.
     */
    public interface HuYaApiListener<T extends HuYaApiResult> {
        void onSuccess(T result, Object...params);
        void onError(int code, String msg, Object ...params);

        boolean isCanceled();
    }


    /**
     * Fields are filled by Gson from JSON keys with the same names.
     */
    public static class GetAdResult implements HuYaApiResult {
        public int status;
        public long ati;
        public Ad ad;
        public String sign;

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
