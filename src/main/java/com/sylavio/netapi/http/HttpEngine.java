/*
 * Sends form-encoded HTTP requests and multipart uploads through OkHttp clients derived from the
 * shared HttpClientHolder client, and returns the replies as strings or as objects parsed by Gson.
 * Most get, post and JSON methods reach doRequest, through requestWithUser, requestUrl, execute or
 * directly. doRequest puts parameters in the query string or a form body, builds a Cookie header
 * from the caller's maps plus the static commonParams, may route through HTTP proxies from
 * StringUtil.getIpList, and decrypts the body with CipherUtil unless the URL is under the live API
 * prefix. The static build*Url helpers turn a path into a full URL by environment and path
 * content. The upload methods and fetchSessionAndBitmap build their own requests instead.
 */
package com.sylavio.netapi.http;

import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Log;

import com.google.gson.Gson;
import com.sylavio.netapi.ApiHosts;
import com.sylavio.util.CipherUtil;
import com.sylavio.util.NetToolUtil;
import com.sylavio.util.SecretHolder;
import com.sylavio.util.StringUtil;
import com.sylavio.util.network.HttpClientHolder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpCookie;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class HttpEngine
{
    /**
     * Created lazily by getInstance on first call; the private constructor leaves no other way to
     * get an instance.
     */
    private static HttpEngine instance = null;

    /**
     * Shared by the build*Url helpers to produce the t query value, a number from 0 to 9999.
     */
    public static final Random random = new Random();

    /**
     * Default cookies for requests made with automatic cookies on; null until setCommonParams is
     * called. The map is stored by reference, so later changes to the caller's map show up in
     * later requests.
     */
    private static Map<String, ?> commonParams = null;

    private HttpEngine()
    {

    }

    /**
     * The first call creates the instance and later calls return the same one; all state the
     * engine shares is static, so the instance carries none.
     */
    public static HttpEngine getInstance()
    {
        if (instance == null)
        {
            instance = new HttpEngine();
        }
        return instance;
    }

    /**
     * Replaces the default cookie map read by collectCookies; a null or empty map means no default
     * cookies are sent.
     */
    public static void setCommonParams(Map<String, ?> commonParams)
    {
        HttpEngine.commonParams = commonParams;
    }

    /**
     * Sends the pairs in params as form fields to url as given, without buildUrl, with
     * currentParams as the cookie map and no token or user id. An IOException, including a non-2xx
     * status, is printed and gives null; an odd params length still throws
     * IllegalArgumentException.
     */
    public String post(Map<String, ?> currentParams, String url, Object... params)
    {
        String result = null;
        try
        {
            result = requestWithUser(currentParams, null, 0, url, "POST", params);
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Same as post, but the pairs go into the query string; url is used as given.
     */
    public String get(Map<String, ?> currentParams, String url, Object... params)
    {
        String result = null;
        try
        {
            result = requestWithUser(currentParams, null, 0, url, "GET", params);
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Unlike get, url goes through buildUrl first, so a relative path gets a host and a t value.
     * An IO failure or an empty body gives null; otherwise Gson parses the reply into type.
     */
    public <T> T getJson(Map<String, ?> currentParams, String url, Type type)
    {
        T result = null;
        try
        {
            String json = requestWithUser(currentParams, null, 0, buildUrl(url), "GET");
            if (json != null && !json.equals(""))
            {
                result = new Gson().fromJson(json, type);
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Adds accessToken and userId fields when given, posts to url unchanged, and parses a
     * non-empty reply with Gson; a failed request returns null.
     */
    public <T> T postJson(Map<String, ?> currentParams, String access_token, long user_id, String url, Type type,
            Object... params)
    {
        T retValue = null;
        String json;
        try
        {
            json = requestWithUser(currentParams, access_token, user_id, url, "POST", params);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            return null;
        }
        if (json != null && !json.equals(""))
        {
            retValue = new Gson().fromJson(json, type);
        }
        return retValue;
    }

    /**
     * Posts only the token, user id and pt fields, since no extra pairs are passed.
     */
    public <T> T postJsonWithUser(Map<String, ?> currentParams, String access_token, long user_id, String url,
            Type type)
    {
        return postJson(currentParams, access_token, user_id, url, type);
    }

    /**
     * 该方法始终会携带公共参数
     */
    public String requestWithUser(Map<String, ?> currentParams, String access_token, long user_id, String url,
            String method, Object... params)
            throws IOException
    {
        // Fields are collected in a HashMap, so a pair in params named accessToken, userId or pt
        // replaces the value set here, and field order in the request is not fixed.
        Map<String, String> paramsStr = new HashMap<String, String>();
        if (access_token != null)
            paramsStr.put("accessToken", access_token);
        // A user id of 0 or -1 means no user, and the field is left out.
        if ((user_id != 0) && (user_id != -1))
            paramsStr.put("userId", new Long(user_id).toString());
        paramsStr.put("pt", String.valueOf(1));
        if (params != null)
        {
            // params is read as name, value, name, value; an odd count throws before any request.
            // Example: ("page", 2, "size", null) gives page="2" and size="null", because values go
            // through String.valueOf, while names are cast to String.
            if (params.length % 2 != 0)
                throw new IllegalArgumentException("Must specify an even number of parameter names/values");
            for (int i = 0; i < params.length; i += 2)
            {
                paramsStr.put((String) params[i], String.valueOf(params[i + 1]));
            }
        }
        // currentParams becomes the single caller cookie map and automatic cookies are on, so
        // common cookies whose names it lacks are added after it.
        return execute(url, paramsStr, method, true, currentParams);
    }

    /**
     * Goes through requestJson and requestUrl, so url is passed through buildUrl and logged before
     * sending; postJsonToUrl does the same with POST.
     */
    public <T> T getJsonFromUrl(String url, Map<String, String> paramsMap, Type type,
            Map<String, String>... cookies) throws IOException
    {
        return requestJson(url, paramsMap, type, "GET", true, cookies);
    }

    public <T> T postJsonToUrl(String url, Map<String, String> paramsMap, Type type,
            Map<String, String>... cookies) throws IOException
    {
        return requestJson(url, paramsMap, type, "POST", true, cookies);
    }

    /**
     * Returns the decrypted body as text; with no caller cookies passed, commonParams alone
     * supplies the Cookie header.
     */
    public String getText(String url, Map<String, String> paramsMap) throws IOException
    {
        return requestUrl(url, paramsMap, "GET", true);
    }

    private String requestUrl(String url, Map<String, String> paramsMap, String method, boolean auto_add_cookie,
            Map<String, ?>... cookies) throws IOException
    {
        // Relative paths become full URLs here; paths under the live API prefix pass through
        // unchanged.
        String httpUrl = buildUrl(url);
        Log.i("HttpEngine", "httpMcHandle: " + httpUrl);
        return execute(httpUrl, paramsMap, method, auto_add_cookie, cookies);
    }

    /**
     * Here paramsMap is an output: it is handed to doRequest as cookiesOutput and receives every
     * cookie the server set during the call, name to value. Values in params must be Strings,
     * since they are cast, not converted. url is used as given.
     */
    public String postForm(Map<String, String> paramsMap, String url, Object... params)
    {
        String result = null;
        Map<String, String> paramsStr = new HashMap<String, String>();
        paramsStr.put("pt", String.valueOf(1));
        if (params != null)
        {
            if (params.length % 2 != 0)
                throw new IllegalArgumentException("Must specify an even number of parameter names/values");
            for (int i = 0; i < params.length; i += 2)
            {
                paramsStr.put((String) params[i], (String) params[i + 1]);
            }
        }
        try
        {
            // An empty cookie array makes collectCookies fall back to commonParams.
            result = doRequest(url, paramsStr, "POST", paramsMap, true, new Map[0]);
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Sends without collecting response cookies; getTyped, postTyped, requestUrl and
     * requestWithUser all reach doRequest through here.
     */
    private String execute(String url, Map<String, String> paramsMap, String method, boolean auto_add_cookie,
            Map<String, ?>... cookies)
            throws IOException
    {
        return doRequest(url, paramsMap, method, null, auto_add_cookie, cookies);
    }

    /**
     * Returns no defaults when auto_add_cookie is false, commonParams itself when the caller
     * passed no maps, and otherwise a copy of the commonParams entries whose names no caller map
     * contains. Example: caller {sid=1} and commonParams {sid=9, uid=2} give {uid="2"}, so the
     * caller's value wins. With caller maps and a null or empty commonParams the result is null.
     */
    private Map<String, ?> collectCookies(boolean auto_add_cookie, Map<String, ?>... cookies)
    {
        Map resultCookie = null;
        if (auto_add_cookie)
        {
            if (cookies == null || cookies.length <= 0)
            {
                resultCookie = commonParams;
            } else {
                if (commonParams != null && !commonParams.isEmpty() && cookies != null && cookies.length > 0)
                {
                    // keep only the common cookies the caller did not pass itself
                    resultCookie = new HashMap<String, Object>();
                    for (Map.Entry<String, ?> en : commonParams.entrySet())
                    {
                        String key = en.getKey();
                        boolean hasKey = false;
                        for (Map<String, ?> map : cookies)
                        {
                            if (map.containsKey(key))
                            {
                                hasKey = true;
                                break;
                            }
                        }
                        if (!hasKey)
                            resultCookie.put(key, en.getValue().toString());
                    }
                }
            }
        }
        return resultCookie;
    }

    /**
     * Performs one request and returns the body, decrypted unless the URL is under the live API
     * prefix, or null for an empty body. A non-2xx status closes the response and throws
     * IOException. When cookiesOutput is non-null, every cookie stored during the call is copied
     * into it.
     */
    private String doRequest(String url, Map<String, String> paramsMap, String method,
            Map<String, String> cookiesOutput, boolean auto_add_cookie,
            Map<String, ?>... cookies)
            throws IOException
    {
        String responseStr = null;
        if (method.equals("GET"))
        {
            // For GET the parameters are appended after '?' when the URL has none, else after '&'.
            // Example: "/a?x=1" with {y="2"} becomes "/a?x=1&y=2". A null or empty map adds
            // nothing.
            String str = encodeParams(paramsMap);
            if (str != null)
            {
                url = url + (url.indexOf("?") < 0 ? "?" : "&") + str;
            }
        }

        // Derived from the shared client, so its connection pool and settings carry over, with
        // timeouts set to 30 s to connect and write and 60 s to read.
        OkHttpClient.Builder ncb = HttpClientHolder.client.newBuilder()
                .connectTimeout(30 * 1000, TimeUnit.MILLISECONDS)
                .writeTimeout(30 * 1000, TimeUnit.MILLISECONDS)
                .readTimeout(60 * 1000, TimeUnit.MILLISECONDS);
        CookieManager cookieManager = null;
        if (cookiesOutput != null)
        {
            // A fresh CookieManager per call holds only this call's cookies, accepted only from
            // the host that sent them.
            cookieManager = new CookieManager(null, CookiePolicy.ACCEPT_ORIGINAL_SERVER);
            ncb.cookieJar(new CookieJarAdapter(cookieManager));
        }
        OkHttpClient client = ncb.build();

        // 请求
        Request.Builder builder = new Request.Builder().url(url);
        // Caller maps come first, each entry as name=value, with the trailing ';' cut off; their
        // values must be non-null.
        StringBuilder cookiesStr = new StringBuilder();
        if (cookies != null && cookies.length > 0)
        {
            for (Map<String, ?> cookie : cookies)
            {
                for (Map.Entry<String, ?> entry : cookie.entrySet())
                {
                    cookiesStr.append(entry.getKey() + "=" + entry.getValue().toString() + ";");
                }
            }
            if (cookiesStr.length() > 0)
                cookiesStr.setLength(cookiesStr.length() - 1);
        }
        // Default cookies follow the caller's, joined with ';'. Example: caller {a=1} and
        // commonParams {a=9, b=2} give "a=1;b=2". When nothing precedes them, no leading separator
        // is added.
        Map<String, ?> cookiesCollect = collectCookies(auto_add_cookie, cookies);
        if (cookiesCollect != null && !cookiesCollect.isEmpty())
        {
            if (cookiesStr.length() > 0)
                cookiesStr.append(";");
            for (Map.Entry<String, ?> entry : cookiesCollect.entrySet())
            {
                cookiesStr.append(entry.getKey() + "=" + entry.getValue().toString() + ";");
            }
            if (cookiesStr.length() > 0)
                cookiesStr.setLength(cookiesStr.length() - 1);
        }
        if (cookiesStr != null && cookiesStr.length() > 0)
        {
            builder.addHeader("Cookie", cookiesStr.toString());
        }
        // Every method other than GET is sent as a POST with a form body, an empty form when
        // paramsMap is null; null values are sent as empty fields.
        if (!method.equals("GET"))
        {
            FormBody.Builder formEncodingBuilder = new FormBody.Builder();
            if (paramsMap != null)
            {
                Set<String> keys = paramsMap.keySet();
                for (String key : keys)
                {
                    if (paramsMap.get(key) != null)
                        formEncodingBuilder.add(key, paramsMap.get(key));
                    else
                        formEncodingBuilder.add(key, "");
                }
            }
            builder.post(formEncodingBuilder.build());
        }

        // When StringUtil.getIpList returns addresses for the URL, the request goes through an
        // HTTP proxy on port 80 of each address in turn.
        List<String> ipList = StringUtil.getIpList(url);
        if (ipList.size() > 0)
        {
            for (String ip : ipList)
            {
                if (ip != null)
                {
                    // 将String类型的ip地址转换为byte[4]数组
                    String[] ipStrs = ip.split("\\.");
                    // Each dotted part is parsed and cast to a byte, so a part of 200 is stored as
                    // -56, which InetAddress reads back as 200. getByAddress needs 4 or 16 bytes
                    // and throws otherwise.
                    byte[] ipBytes = new byte[ipStrs.length];
                    for (int i = 0; i < ipStrs.length; i++)
                    {
                        ipBytes[i] = (byte) Integer.parseInt(ipStrs[i]);
                    }
                    Proxy proxy = new Proxy(Proxy.Type.HTTP,
                            new InetSocketAddress(InetAddress.getByAddress(ipBytes), 80));
                    // The proxy is set on the shared builder, so the next address replaces it; a
                    // null address reuses the client from the previous pass, or the direct one on
                    // the first.
                    client = ncb.proxy(proxy).build();
                }
                // The loop moves to the next address only when decryption returns null; a non-2xx
                // status throws and an empty body returns null, both ending it. If every address
                // decrypts to null, the method returns null.
                Response response = client.newCall(builder.build()).execute();
                if (!response.isSuccessful())
                {
                    Log.i("HttpEngine", "Unexpected code " + response);
                    response.close();
                    throw new IOException("Unexpected code " + response);
                }

                // set the cookies from response
                if (cookiesOutput != null)
                {
                    // The adapter has fed this response's cookies into cookieManager; they are
                    // copied out by name, a later cookie of the same name overwriting an earlier
                    // one.
                    List<HttpCookie> cookies_ = cookieManager.getCookieStore().getCookies();
                    if (cookies_ != null && !cookies_.isEmpty())
                    {
                        for (int i = 0; i < cookies_.size(); i++)
                        {
                            cookiesOutput.put(cookies_.get(i).getName(), cookies_.get(i).getValue());
                        }
                    }
                }
                // string() reads the whole body into memory before the body is closed.
                responseStr = response.body().string();
                response.body().close();
                // 响应json串的解密
                if (responseStr != null && !responseStr.equals(""))
                {
                    // Only URLs outside the live API prefix are decrypted, using CipherUtil and
                    // the key from SecretHolder.
                    if (!url.startsWith("http://live.example/api/"))
                    {
                        responseStr = CipherUtil.decrypt(
                                responseStr, SecretHolder.getSecret());
                    }
                    if (responseStr != null)
                        return responseStr;
                }
                else
                {
                    Log.i("HttpEngine", "response is null");
                    return null;
                }
            }
        }
        else
        {
            // With no proxy addresses the request is sent once, directly, and checked the same
            // way.
            Response response = client.newCall(builder.build()).execute();
            if (!response.isSuccessful())
            {
                Log.i("HttpEngine", "Unexpected code " + response);
                response.close();
                throw new IOException("Unexpected code " + response);
            }

            // set the cookies from response
            if (cookiesOutput != null)
            {
                List<HttpCookie> cookies_ = cookieManager.getCookieStore().getCookies();
                if (cookies_ != null && !cookies_.isEmpty())
                {
                    for (int i = 0; i < cookies_.size(); i++)
                    {
                        cookiesOutput.put(cookies_.get(i).getName(), cookies_.get(i).getValue());
                    }
                }
            }
            responseStr = response.body().string();
            response.body().close();
            // 响应json串的解密
            if (responseStr != null && !responseStr.equals(""))
            {
                // Here a null result from decryption is returned as is, with no other address to
                // try.
                if (!url.startsWith("http://live.example/api/"))
                {
                    responseStr = CipherUtil.decrypt(
                            responseStr, SecretHolder.getSecret());
                }
            }
            else
            {
                Log.i("HttpEngine", "response is null");
                responseStr = null;
            }
        }
        return responseStr;
    }

    /**
     * Parses a non-empty reply with Gson into type. A null type still sends the request but
     * returns null.
     */
    public <T> T requestJson(String url, Map<String, String> paramsMap, Type type, String method,
            boolean auto_add_cookie, Map<String, ?>... cookies) throws IOException
    {
        T retValue = null;

        String json = requestUrl(url, paramsMap, method, auto_add_cookie, cookies);
        if (json != null && !json.equals(""))
        {
            if (type == null)
            {
                return null;
            }
            retValue = new Gson().fromJson(json, type);
        }

        return retValue;
    }

    /**
     * Unlike getJsonFromUrl, url is used as given, without buildUrl; postTyped below does the same
     * with POST.
     */
    public <T> T getTyped(String url, Map<String, String> paramsMap, Type type, Map<String, ?>... cookies)
            throws IOException
    {
        T retValue = null;
        String response;
        response = execute(url, paramsMap, "GET", true, cookies);
        if (response != null && !response.equals(""))
        {
            retValue = new Gson().fromJson(response, type);
        }
        return retValue;
    }

    public <T> T postTyped(String url, Map<String, String> paramsMap, Type type, Map<String, ?>... cookies)
            throws IOException
    {
        T retValue = null;
        String json;
        json = execute(url, paramsMap, "POST", true, cookies);
        if (json != null && !json.equals(""))
        {
            retValue = new Gson().fromJson(json, type);
        }
        return retValue;
    }

    /**
     * Turns a path into a full URL by environment and path content, then adds a random t value of
     * 0 to 9999 after '?' if the path has none, else after '&'. Paths under the live API prefix
     * and the one fixed download URL are returned unchanged. Example: in production "/user/info"
     * with no special match gives the api host plus "/api/m/mc/v6/user/info?t=4821". A null path
     * throws NullPointerException.
     */
    public static String buildUrl(String path)
    {
        String result = path;
        if (!path.startsWith("http://live.example/api/") && !path.equals("http://live.example/api/game/download?channel=selbezo"))
        {
            // The test branch applies when NetToolUtil.environment equals its test value; its
            // checks run in order, so a path with both "/tip" and "/resources/" goes to the pay
            // test host.
            if (NetToolUtil.environment != null && NetToolUtil.environment.equals(NetToolUtil.testEnvironment))
            {
                if (path.contains("/stat?"))
                {
                    result = "http://web-test.example/" + path
                            + (path.indexOf("?") < 0 ? "?" : "&") + "t=" + random.nextInt(10000);
                }
                else if (path.contains("/tip"))
                {
                    result = "http://pay-test.example/api/m/mc/v6" + path
                            + (path.indexOf("?") < 0 ? "?" : "&") + "t=" + random.nextInt(10000);
                }
                else if (path.contains("/resources/"))
                {
                    result = "http://res-test.example/api/m/mc/v6" + path
                            + (path.indexOf("?") < 0 ? "?" : "&") + "t=" + random.nextInt(10000);
                }
                else if (path.contains("/article/") || path.contains("/video/"))
                {
                    result = "http://article-test.example/api/m/mc/v6" + path
                            + (path.indexOf("?") < 0 ? "?" : "&") + "t=" + random.nextInt(10000);
                }
                else
                {
                    result = "http://api-test.example/api/m/mc/v6" + path
                            + (path.indexOf("?") < 0 ? "?" : "&") + "t=" + random.nextInt(10000);
                }
            }
            else if (path.contains("/tip"))
            {
                result = "https://pay.example/api/m/mc/v6" + path
                        + (path.indexOf("?") < 0 ? "?" : "&") + "t=" + random.nextInt(10000);
            }
            else
            {
                boolean matched = false;
                String[] prefixes = ApiHosts.prefixes;
                if (prefixes != null)
                {
                    for (int i = 0; i < prefixes.length; i++)
                    {
                        // Each prefix is compiled as a regular expression anchored at the start of
                        // the path, so characters such as '.' or '?' in a prefix act as regex
                        // syntax.
                        if (Pattern.compile("^" + prefixes[i] + ".*").matcher(path).matches())
                        {
                            matched = true;
                            break;
                        }
                    }
                }
                // A prefix match wins over every content check; otherwise the checks run
                // resources, stat, userDl download, perw, pay, vip, then article or video, and the
                // first hit decides, so a path with both "/pay/" and "/vip/" goes to the payment
                // host.
                if (matched)
                {
                    result = "http://api.example/api/m/mc/v6" + path
                            + (path.indexOf("?") < 0 ? "?" : "&") + "t=" + random.nextInt(10000);
                }
                else if (path.contains("/resources/"))
                {
                    result = "http://res.example/api/m/mc/v6" + path
                            + (path.indexOf("?") < 0 ? "?" : "&") + "t=" + random.nextInt(10000);
                }
                else if (path.contains("/stat?"))
                {
                    result = "http://web.example/" + path
                            + (path.indexOf("?") < 0 ? "?" : "&") + "t=" + random.nextInt(10000);
                }
                else if (path.contains("/userDl/download/"))
                {
                    result = "http://api.example/api/m/mc/v6" + path
                            + (path.indexOf("?") < 0 ? "?" : "&") + "t=" + random.nextInt(10000);
                }
                else if (path.contains("/perw/"))
                {
                    result = "http://perm.example/api/m/mc/v6" + path
                            + (path.indexOf("?") < 0 ? "?" : "&") + "t=" + random.nextInt(10000);
                }
                else if (path.contains("/pay/"))
                {
                    result = "https://payment.example/api/m/mc/v6" + path
                            + (path.indexOf("?") < 0 ? "?" : "&") + "t=" + random.nextInt(10000);
                }
                else if (path.contains("/vip/"))
                {
                    result = "http://user.example/api/m/mc/v6" + path
                            + (path.indexOf("?") < 0 ? "?" : "&") + "t=" + random.nextInt(10000);
                }
                else if (path.contains("/article/") || path.contains("/video/"))
                {
                    result = "http://article.example/api/m/mc/v6" + path
                            + (path.indexOf("?") < 0 ? "?" : "&") + "t=" + random.nextInt(10000);
                }
                else
                {
                    result = "http://api.example/api/m/mc/v6" + path
                            + (path.indexOf("?") < 0 ? "?" : "&") + "t=" + random.nextInt(10000);
                }
            }

        }
        return result;
    }

    /**
     * Always the resources host at v7, test or production by NetToolUtil.environment, with a t
     * value; unlike buildUrl, no path passes through unchanged.
     */
    public static String buildResUrl(String path)
    {
        String result = null;
        if (NetToolUtil.environment != null && NetToolUtil.environment.equals(NetToolUtil.testEnvironment))
        {
            result = "http://res-test.example/api/m/mc/v7" + path
                    + (path.indexOf("?") < 0 ? "?" : "&") + "t=" + random.nextInt(10000);
        }
        else
        {
            result = "http://res.example/api/m/mc/v7" + path
                    + (path.indexOf("?") < 0 ? "?" : "&") + "t=" + random.nextInt(10000);
        }
        return result;

    }

    /**
     * Same pattern as buildResUrl, on the api host at v7.
     */
    public static String buildApiUrlV7(String path)
    {
        String result = null;
        if (NetToolUtil.environment != null && NetToolUtil.environment.equals(NetToolUtil.testEnvironment))
        {
            result = "http://api-test.example/api/m/mc/v7" + path
                    + (path.indexOf("?") < 0 ? "?" : "&") + "t=" + random.nextInt(10000);
        }
        else
        {
            result = "http://api.example/api/m/mc/v7" + path
                    + (path.indexOf("?") < 0 ? "?" : "&") + "t=" + random.nextInt(10000);
        }
        return result;

    }

    /**
     * Same as buildApiUrlV7 but at v6; path content is not examined the way buildUrl examines it.
     */
    public static String buildApiUrl(String path)
    {
        String result = null;
        if (NetToolUtil.environment != null && NetToolUtil.environment.equals(NetToolUtil.testEnvironment))
        {
            result = "http://api-test.example/api/m/mc/v6" + path
                    + (path.indexOf("?") < 0 ? "?" : "&") + "t=" + random.nextInt(10000);
        }
        else
        {
            result = "http://api.example/api/m/mc/v6" + path
                    + (path.indexOf("?") < 0 ? "?" : "&") + "t=" + random.nextInt(10000);
        }
        return result;

    }

    public static String buildTiebaUrl(String path)
    {
        String result = null;
        if (NetToolUtil.environment != null && NetToolUtil.environment.equals(NetToolUtil.testEnvironment))
        {
            result = "http://forum-test.example/api/m/mc/v6" + path
                    + (path.indexOf("?") < 0 ? "?" : "&") + "t=" + random.nextInt(10000);
        }
        else
        {
            result = "http://forum.example/api/m/mc/v6" + path
                    + (path.indexOf("?") < 0 ? "?" : "&") + "t=" + random.nextInt(10000);
        }
        return result;

    }

    /**
     * Joins prefix, "/v7" and path with no environment check, so prefix must carry the host.
     * Example: prefix "P" and path "/x" give "P/v7/x?t=" plus a number.
     */
    public static String buildVersionedUrl(String prefix, String path)
    {
        String result = null;
        result = prefix + "/" + "v7" + path
                + (path.indexOf("?") < 0 ? "?" : "&") + "t=" + random.nextInt(10000);
        return result;

    }

    /**
     * Adds no t value, unlike the other builders; path is appended straight after "/stat".
     */
    public static String buildStatUrl(String path)
    {
        String result = null;
        if (NetToolUtil.environment != null && NetToolUtil.environment.equals(NetToolUtil.testEnvironment))
        {
            result = "http://web-test.example/stat" + path;
        }
        else
        {
            result = "http://web.example/stat" + path;
        }
        return result;
    }

    /**
     * Builds name=value pairs joined by '&', URL-encoding values as UTF-8 but not names; map
     * iteration order sets pair order. Example: {q="a b"} gives "q=a+b". A null or empty map gives
     * null, and a null value makes URLEncoder.encode throw NullPointerException.
     */
    private String encodeParams(Map<String, String> paramsMap)
    {
        String result = null;
        if (paramsMap == null)
        {
            result = null;
        }
        else
        {
            StringBuilder sb = new StringBuilder();
            Set<String> keys = paramsMap.keySet();
            for (String key : keys)
            {
                sb.append(key);
                sb.append("=");
                try
                {
                    sb.append(URLEncoder.encode(paramsMap.get(key), "UTF-8"));
                }
                catch (UnsupportedEncodingException e)
                {
                    e.printStackTrace();
                }
                sb.append("&");
            }
            result = sb.length() > 0 ? sb.substring(0, sb.length() - 1) : null;
        }
        return result;
    }

    /**
     * Posts the file at mctools/user/profile under external storage as part faceFile, named
     * profile, plus params as text parts, to url as given, with a 180 s read timeout. The reply is
     * always decrypted and logged; a non-2xx status, an empty body or a printed IOException gives
     * null.
     */
    public String uploadFace(Map<String, String> currentParams, String url, Object... params)
    {
        OkHttpClient client = HttpClientHolder.client.newBuilder()
                .connectTimeout(30*1000, TimeUnit.MILLISECONDS)
                .writeTimeout(30*1000, TimeUnit.MILLISECONDS)
                .readTimeout(180*1000, TimeUnit.MILLISECONDS)
                .build();
        MediaType octetStream = MediaType.parse("application/octet-stream");
        File file = new File(Environment.getExternalStorageDirectory(), "mctools/user/profile");
        MultipartBody.Builder builder = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("faceFile", "profile", RequestBody.create(octetStream, file));
        // Names and values go through String.valueOf, so a null value is sent as "null"; an odd
        // count throws IllegalArgumentException, which is not caught.
        if (params != null && params.length > 0)
        {
            if (params.length % 2 != 0)
                throw new IllegalArgumentException("Must specify an even number of parameter names/values");
            for (int i = 0; i < params.length; i += 2)
            {
                builder.addFormDataPart(String.valueOf(params[i]), String.valueOf(params[i + 1]));
            }
        }
        MultipartBody requestBody = builder.build();

        Request.Builder requestBuilder = new Request.Builder().url(url);
        // All currentParams entries go into one Cookie header; values must be non-null since
        // toString is called on each.
        if (currentParams != null && currentParams.size() > 0)
        {
            StringBuilder sbCookies = new StringBuilder();
            if (currentParams != null)
            {
                Set<String> keys = currentParams.keySet();
                for (String key : keys)
                {
                    sbCookies.append(key + "=" + currentParams.get(key).toString() + ";");
                }
            }
            if (sbCookies.length() > 0)
                sbCookies.setLength(sbCookies.length() - 1);
            requestBuilder.addHeader("Cookie", sbCookies.toString());
        }
        Request request = requestBuilder.post(requestBody).build();
        // try-with-resources closes the response on every path out of the block.
        try (Response response = client.newCall(request).execute())
        {
            if (response.isSuccessful())
            {
                String responseStr = response.body().string();
                if (responseStr != null && !responseStr.equals(""))
                {
                    // 响应json串的解密
                    responseStr = CipherUtil.decrypt(responseStr, SecretHolder.getSecret());
                    Log.i("HttpEngine", "response: " + responseStr);
                    return responseStr;
                }
                else
                {
                    Log.i("HttpEngine", "response is null");
                }
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Posts the files at the given paths as multipart parts named fileField, plus the name/value
     * pairs in params, with the cookies of currentParams. Returns the decrypted body, or null.
     */
    public String uploadFiles(Map<String, String> currentParams, String url, String fileField, List<String> paths,
                              Object... params)
    {
        OkHttpClient client = HttpClientHolder.client.newBuilder()
                .connectTimeout(30*1000, TimeUnit.MILLISECONDS)
                .writeTimeout(30*1000, TimeUnit.MILLISECONDS)
                .readTimeout(180*1000, TimeUnit.MILLISECONDS)
                .build();
        MediaType octetStream = MediaType.parse("application/octet-stream");
        MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
        // One part per path, all under the same field name, each with its own file name; paths
        // must not be null.
        for (String path : paths)
        {
            File file = new File(path);
            builder.addFormDataPart(fileField, file.getName(), RequestBody.create(octetStream, file));
        }
        if (params != null && params.length > 0)
        {
            if (params.length % 2 != 0)
                throw new IllegalArgumentException("Must specify an even number of parameter names/values");
            for (int i = 0; i < params.length; i += 2)
            {
                builder.addFormDataPart(String.valueOf(params[i]), String.valueOf(params[i + 1]));
            }
        }
        Request.Builder requestBuilder = new Request.Builder().url(url);
        if (currentParams != null && currentParams.size() > 0)
        {
            StringBuilder sbCookies = new StringBuilder();
            for (String key : currentParams.keySet())
            {
                // Values are joined by string concatenation, so a null value becomes "null"
                // instead of throwing.
                sbCookies.append(key + "=" + currentParams.get(key) + ";");
            }
            // Cuts the trailing ';'; the size check above ensures at least one entry was written.
            sbCookies.setLength(sbCookies.length() - 1);
            requestBuilder.addHeader("Cookie", sbCookies.toString());
        }
        Request request = requestBuilder.post(builder.build()).build();
        try (Response response = client.newCall(request).execute())
        {
            if (response.isSuccessful())
            {
                String responseStr = response.body().string();
                if (responseStr != null && !responseStr.equals(""))
                {
                    // Unlike doRequest, decryption is applied whatever the URL.
                    return CipherUtil.decrypt(responseStr, SecretHolder.getSecret());
                }
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * GETs url with a cookie jar and returns a two-slot array: slot 0 holds the value of the first
     * cookie named UDBSESSIONID, case ignored, or null; slot 1 holds the body decoded by
     * BitmapFactory, null when the bytes are not an image. A non-2xx status or a failed request
     * returns null.
     */
    public Object[] fetchSessionAndBitmap(String url)
    {
        InputStream is = null;
        ByteArrayOutputStream baos = null;
        Object[] result = new Object[2];
        CookieManager cookieManager = new CookieManager(null, CookiePolicy.ACCEPT_ORIGINAL_SERVER);
        OkHttpClient client = HttpClientHolder.client.newBuilder()
                .connectTimeout(30*1000, TimeUnit.MILLISECONDS)
                .writeTimeout(30*1000, TimeUnit.MILLISECONDS)
                .readTimeout(180*1000, TimeUnit.MILLISECONDS)
                .cookieJar(new CookieJarAdapter(cookieManager))
                .build();

        Request request = new Request.Builder().url(url).build();
        try
        {
            Response response = client.newCall(request).execute();
            if (!response.isSuccessful())
            {
                response.close();
                return null;
            }
            else
            {
                List<HttpCookie> cookies = cookieManager.getCookieStore().getCookies();
                if (cookies != null && !cookies.isEmpty())
                {
                    for (int i = 0; i < cookies.size(); i++)
                    {
                        if (cookies.get(i).getName().equalsIgnoreCase("UDBSESSIONID"))
                        {
                            result[0] = cookies.get(i).getValue();
                            break;
                        }
                    }
                }
            }

            // If reading the body fails, the array is still returned with only the session value;
            // an IOException while closing the streams reaches the outer catch and gives null.
            try
            {
                is = response.body().byteStream();
                baos = new ByteArrayOutputStream();
                int len = -1;
                // Copies the body into memory in 1 KB chunks, since decodeByteArray needs the
                // whole image as one array.
                byte[] temp = new byte[1024];
                while ((len = is.read(temp)) != -1)
                {
                    baos.write(temp, 0, len);
                }
                byte[] tempBytes = baos.toByteArray();
                result[1] = BitmapFactory.decodeByteArray(tempBytes, 0, tempBytes.length);
                return result;
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
            finally
            {
                if (is != null)
                    is.close();
                if (baos != null)
                    baos.close();
            }
            return result;
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        return null;
    }
}
