/*
 * Sends GET and POST requests through one shared OkHttp client and turns the replies into typed
 * results. httpGet and httpPost build the address from scheme, host and path, add name/value pairs
 * from args as query parameters or form fields, and send the cookie map as one Cookie header. They
 * return the body only for status 200, and null otherwise. The getResponse, getResult, postResult
 * and getRaw wrappers look up the host for the path from MyApplication, retry once on null, and
 * pass the text to MyApplication for parsing.
 */
package com.dallevex.sylavio.api;

import android.util.Log;

import com.google.gson.Gson;
import com.dallevex.sylavio.MyApplication;
import com.sylavio.base.AppExecutors;
import com.sylavio.util.network.HttpClientHolder;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class Api {
    private static OkHttpClient httpClient = HttpClientHolder.client;
    private static ExecutorService executor = AppExecutors.getInstance().getExecutor();
    /**
     * Static and package-visible, so this one list is shared by every user of the class in the
     * process.
     */
    static List<ApiObserver> observers = new ArrayList<>();
    private static Gson gson = new Gson();

    public static String httpGet(String protocol, String host, String url, final Map<String, String> cookies, String... args) {

        OkHttpClient client = httpClient;
        String result = null;
        HttpUrl.Builder urlBuilder = new HttpUrl.Builder().scheme(protocol).host(host).encodedPath(url);
        // args is read as name/value pairs, so it needs an even length: "page", "2", "size", "10"
        // adds page=2&size=10 to the query.
        for  (int i = 0; i<args.length; i += 2) {
            urlBuilder.addQueryParameter(args[i], args[i+1]);
        }
        HttpUrl requestUrl = urlBuilder.build();
        Log.d("API", "request: " + requestUrl.toString());
        Request.Builder request = new Request.Builder();
        if (cookies!=null && cookies.size()>0) {
            request.addHeader("Cookie", buildCookieHeader(cookies));
        }
        Request httpRequest = request.url(requestUrl).get().build();
        // execute is synchronous, so the caller's thread waits for the reply; try-with-resources
        // closes the response in every case, and any exception, not only I/O ones, is printed and
        // leaves the result null.
        try (Response httpResponse = client.newCall(httpRequest).execute()) {
            int statusCode = httpResponse.code();
            if (statusCode != 200) {
                Log.d("API", "response status code " + statusCode + ": " + requestUrl);
            } else {
                result = httpResponse.body().string();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public static String httpPost(String protocol, String host, String url, final Map<String, String> cookies, String... args) {

        OkHttpClient client = httpClient;
        String result = null;
        // Here the address carries no query; args go into a form-encoded body instead.
        HttpUrl.Builder urlBuilder = new HttpUrl.Builder().scheme(protocol).host(host).encodedPath(url);
        FormBody.Builder body = new FormBody.Builder();
        for  (int i = 0; i<args.length; i += 2) {
            body.add(args[i], args[i+1]);
        }
        HttpUrl requestUrl = urlBuilder.build();
        Log.d("API", "request: " + requestUrl.toString());
        Request.Builder request = new Request.Builder();
        if (cookies!=null && cookies.size()>0) {
            request.addHeader("Cookie", buildCookieHeader(cookies));
        }
        Request httpRequest = request.url(requestUrl).post(body.build()).build();
        try (Response httpResponse = client.newCall(httpRequest).execute()) {
            int statusCode = httpResponse.code();
            if (statusCode != 200) {
                Log.d("API", "response status code " + statusCode + ": " + requestUrl);
            } else {
                result = httpResponse.body().string();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Joins entries as key=value separated by semicolons and cuts the trailing one, so {a=1, b=2}
     * gives "a=1;b=2" in the map's iteration order; an empty map gives an empty string.
     */
    private static String buildCookieHeader(final Map<String, String> cookies) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> cookie : cookies.entrySet()) {
            sb.append(cookie.getKey()).append("=").append(cookie.getValue().toString()).append(";");
        }
        if (sb.length() > 0) {
            sb.setLength(sb.length()-1);
        }
        return sb.toString();
    }

    /**
     * The headers map is passed as the cookie map, so its entries travel in the Cookie header; a
     * null reply, meaning a non-200 status or any failure, is retried once before parsing.
     */
    public static <E> ApiResponse getResponse(String url, Map<String, String> headers, Class<E> clz, String... args) {
        String host = MyApplication.getInstance().getApiHost(url);
        String response = httpGet("https", host, url, headers, args);
        if (response == null) {
            response = httpGet("https", host, url, headers, args);
        }
        return MyApplication.getInstance().parseResponse(response, clz);
    }

    /**
     * Works like getResponse, but the text is parsed by parseApiResult into a typed ApiResponse.
     */
    public static <T extends ApiResult> ApiResponse<T> getResult(Class<T>clz, String url, Map<String, String> headers, String... args) {
        String host = MyApplication.getInstance().getApiHost(url);
        String response = httpGet("https", host, url, headers, args);
        if (response == null) {
            // 失败时重试一次
            response = httpGet("https", host, url, headers, args);
        }
        return MyApplication.getInstance().parseApiResult(response, clz);
    }

    /**
     * POST counterpart of getResult with the same single retry; args become form fields.
     */
    public static <T extends ApiResult> ApiResponse<T> postResult(Class<T>clz, String url, Map<String, String> headers, String... args) {
        String host = MyApplication.getInstance().getApiHost(url);
        String response = httpPost("https", host, url, headers, args);
        if (response == null) {
            response = httpPost("https", host, url, headers, args);
        }
        return MyApplication.getInstance().parseApiResult(response, clz);
    }

    /**
     * Plain http with no cookies or query parameters, returning the raw text, or null if both
     * tries fail.
     */
    public static String getRaw(String url) {
        String host = MyApplication.getInstance().getApiHost(url);
        String response = httpGet("http", host, url, null);
        if (response == null) {
            response = httpGet("http", host, url, null);
        }
        return response;
    }

    /**
     * Returns null instead of throwing when the JSON cannot be parsed into typeOfT; the error is
     * logged.
     */
    public static Object fromJson(String jsonData, Type typeOfT) {
        Object result = null;
        try {
            result = gson.fromJson(jsonData, typeOfT);
        } catch (Exception e) {
            Log.e("API", "Api fromJson met an error json:" + e);
        }
        return result;
    }

    public static class ApiResponse<T extends ApiResult> {
        static final int OK = 200;
        public int code;
        public String msg;
        public T result;

        /**
         * Both 200 and 201 count as success; every other code, including the default 0 of an unset
         * field, does not.
         */
        public boolean isOk() {
            return code == OK || code == 201;
        }
    }

    public static interface ApiResult {
    }

    public static interface ApiListener<T extends ApiResult> {

        /**
         * 是否已被取消，取消后不再回调
         */
        public boolean isCanceled();

        /**
         * 请求成功
         */
        public void onSuccess(T result, Object... freetag);

        /**
         * 失败
         */
        public void onError(int code, String msg, Object... freetag);
    }


    public static interface ApiObserver {
        void onApiSuccess(int what, ApiResult result);
        void onApiError(int what, int code, String msg);
    }

    /**
     * Result wrapper for list replies; mList holds the parsed elements.
     */
    public static class ApiListResult<E>  implements ApiResult{
        public List<E> mList;
    }
}
