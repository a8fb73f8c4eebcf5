/*
 * Implements UserApi for accounts, follow relations, profile edits, settings, downloads and WeChat
 * sign-in. Each call runs on a background AsyncTask, and its outcome goes to an ApiCallback2 on
 * the main thread. Almost every method has the same shape. request() checks cancellation and calls
 * the UserNetApi built in the constructor, mostly with cookies read from the user_cookie
 * preferences. deliver() checks cancellation again and maps the response to onApiSuccess or
 * onApiFailure. The stored cookies are shared state: loginByType writes them through saveCookie
 * after a login code of 200 or 201, and getCookies reads the whole file back for later requests.
 * The two WeChat methods skip the api object and call the WeChat HTTP endpoints directly with a
 * fresh Apache HttpClient.
 */
package com.sylavio.core.remote;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;

import com.google.gson.Gson;
import com.sylavio.util.network.HttpClientHolder;
import com.google.gson.reflect.TypeToken;
import com.sylavio.base.AppExecutors;
import com.sylavio.core.api.ApiCallback2;
import com.sylavio.core.api.UserApi;
import com.sylavio.model.entity.MyCommentResponse;
import com.sylavio.model.entity.ReviewStatusResult;
import com.sylavio.model.entity.UserRecommand;
import com.sylavio.model.entity.UserRelaCount;
import com.sylavio.model.entity.UserRelativeResult;
import com.sylavio.model.entity.UserResult;
import com.sylavio.model.entity.UserSettings;
import com.sylavio.model.entity.UserSettingsResult;
import com.sylavio.model.entity.cloud.BaseRespone;
import com.sylavio.model.entity.loginentity.LoginRespone;
import com.sylavio.model.entity.loginentity.SelbeZoTokenResult;
import com.sylavio.model.entity.loginentity.MedalListResult;
import com.sylavio.model.entity.loginentity.UserGradeDetailResult;
import com.sylavio.model.entity.loginentity.UserInfoList;
import com.sylavio.model.entity.loginentity.UserSimple;
import com.sylavio.model.entity.loginentity.WXRespone;
import com.sylavio.model.result.UserDownloadResult;
import com.sylavio.netapi.UserNetApi;
import com.sylavio.netapi.impl.UserApiImpl;
import com.sylavio.netapi.response.ApiResponse;
import com.sylavio.util.AnalyticsUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * Holds no per-request state. Most methods build their own anonymous AsyncTask that captures the
 * final parameters and the callback, so separate calls can be in flight at once, and the class
 * adds no ordering between them.
 */
public class UserApiClient implements UserApi
{

    /**
     * Used to open the cookie preferences and as the context for analytics events. It is kept for
     * as long as the client lives.
     */
    private Context context;

    /**
     * Static, so every instance shares one executor, taken from AppExecutors when the class loads.
     * It is used only on devices at API 11 or above.
     */
    private static ExecutorService sExecutor = AppExecutors.getInstance().getExecutor();

    /**
     * Name of the SharedPreferences file that both saveCookie and getCookies open. Cookies saved
     * at login reach later requests only because the two use this same name.
     */
    private final String prefsName = "user_cookie";

    /**
     * Backend for the requests. Each request() calls one of its methods on the AsyncTask worker
     * thread, never on the main thread.
     */
    private UserNetApi api;

    /**
     * Stores the context and creates a new UserApiImpl for this client. No network work starts
     * until one of the methods below is called.
     */
    public UserApiClient(Context context)
    {
        this.context = context;
        this.api = new UserApiImpl();
    }

    /**
     * Calls api.checkCanMessage with the stored cookies. A null result is reported as a 502 failure.
     * Otherwise the raw response goes to onApiSuccess without checking whether the server reported
     * success.
     */
    @Override
    public void checkCanMessage(final long destId, final ApiCallback2<ApiResponse> callback)
    {

        // The anonymous task captures destId and callback. doInBackground runs request() on a
        // worker thread, and onPostExecute runs deliver() on the main thread with whatever
        // request() returned.
        AsyncTask<Void, Void, ApiResponse> task = new AsyncTask<Void, Void, ApiResponse>()
        {
            @Override
            protected void onPostExecute(ApiResponse apiResponse)
            {
                // onPostExecute runs on the main thread, so the callback methods reached through
                // deliver may update UI directly.
                deliver(apiResponse);
            }

            @Override
            protected ApiResponse doInBackground(Void... voids)
            {
                // Delegates to request() so the cancel check and the api call stay together off
                // the main thread.
                return request(voids);
            }

            protected ApiResponse request(Void... voids)
            {
                ApiResponse res = null;
                // Skips the network call when the callback was already cancelled before the worker
                // began. res then stays null and deliver's own cancel check drops it.
                if (callback != null && callback.isCanceled())
                {
                    // cancelled, no deliver time.
                }
                else
                {
                    // request

                    res = api.checkCanMessage(getCookies(), destId);
                }
                // null here means either a skipped call or an api method that gave no response.
                // deliver cannot tell the two apart, so both rely on the second cancel check.
                return res;
            }

            protected void deliver(ApiResponse res)
            {
                // Checked again because the callback can be cancelled while the request is in
                // flight. A cancelled callback then gets neither success nor failure, even if the
                // server answered.
                if (callback != null && callback.isCanceled())
                {
                    // cancelled, no deliver time.
                }
                else
                {
                    // deliver result
                    if (callback != null && res != null)
                    {
                        // The whole ApiResponse, including its code and message, is what the
                        // caller receives.
                        callback.onApiSuccess(res);
                    }
                    else
                    {
                        // Example: if api.checkCanMessage returns null after a lost connection,
                        // the caller sees code 502, the value of HttpStatus.SC_BAD_GATEWAY,
                        // together with the fixed message string.
                        callback.onApiFailure(HttpStatus.SC_BAD_GATEWAY,
                                "连接服务器失败");
                    }
                }

            }
        };

        // executeOnExecutor exists only from API 11. Older devices fall back to execute(), which
        // runs the task on the platform's default AsyncTask executor instead of sExecutor.
        if (Build.VERSION.SDK_INT < 11)
        {
            task.execute();
        }
        else
        {
            // On API 11 and up, the task runs on the shared sExecutor, so its concurrency depends
            // on how AppExecutors configured that pool.
            task.executeOnExecutor(sExecutor);
        }
    }

    /**
     * Calls api.checkCanFollow with the stored cookies. Delivery works as in checkCanMessage: a null
     * result gives a 502, and anything else is passed through whole.
     */
    @Override
    public void checkCanFollow(final long userId, final ApiCallback2<ApiResponse> callback)
    {
        // Same two-stage shape as checkCanMessage, with no @Override annotations on the callbacks.
        // They still override AsyncTask's methods because the signatures match.
        AsyncTask<Void, Void, ApiResponse> task = new AsyncTask<Void, Void, ApiResponse>() {
            protected void onPostExecute(ApiResponse apiResponse) {
                deliver(apiResponse);
            }

            protected ApiResponse doInBackground(Void... voids) {
                return request(voids);
            }

            protected ApiResponse request(Void... voids) {
                ApiResponse res = null;
                // The empty branch is the cancelled case: no request is made and null is returned.
                if(callback != null && callback.isCanceled()) {

                } else {
                    // userId is passed to the api together with a fresh read of every stored
                    // cookie.
                    res = api.checkCanFollow(getCookies(),userId);
                }
                return res;
            }

            protected void deliver(ApiResponse res) {
                // The chained conditions give three outcomes: silent when cancelled, success for
                // any non-null response, otherwise the fixed 502 failure.
                if(callback != null && callback.isCanceled()) {

                } else if(callback != null && res != null) {
                    callback.onApiSuccess(res);
                } else {
                    callback.onApiFailure(HttpStatus.SC_BAD_GATEWAY, "连接服务器失败");
                }
            }
        };

        // Version switch as in checkCanMessage. Every task in this class is started the same way.
        if (Build.VERSION.SDK_INT < 11)
        {
            task.execute();
        }
        else
        {
            task.executeOnExecutor(sExecutor);
        }
    }

    /**
     * Calls api.updateExtInfo with the stored cookies and updateType, userId and value. The result is
     * not checked for a success code. A null result logs an analytics event and then reports a
     * 502.
     */
    @Override
    public void updateExtInfo(int updateType, long userId, String value, final ApiCallback2<LoginRespone> callback)
    {
        // updateType, userId and value are not declared final. The anonymous class can still read
        // them because Java 8 and later accept effectively final locals.
        AsyncTask<Void, Void, LoginRespone> task = new AsyncTask<Void, Void, LoginRespone>()
        {
            @Override
            protected void onPostExecute(LoginRespone s)
            {
                deliver(s);
            }

            @Override
            protected LoginRespone doInBackground(Void... voids)
            {
                return request(voids);
            }
            protected LoginRespone request(Void... voids)
            {
                LoginRespone res = null;

                // A cancelled callback means no update is sent, so the server state stays
                // unchanged.
                if (callback != null && callback.isCanceled())
                {
                    // cancelled, do nothing.
                }
                else
                {
                    // The cookie map is read on the worker thread at the moment the request runs,
                    // not when updateExtInfo was called.
                    res = api.updateExtInfo(getCookies(), updateType,userId,value);
                }

                return res;
            }

            protected void deliver(LoginRespone res)
            {
                if (callback != null && callback.isCanceled())
                {
                    // cancelled, do nothing.
                }
                else
                {
                    // deliver result
                    if (callback != null && res != null)
                    {
                        callback.onApiSuccess(res);
                    }
                    else
                    {
                        // The analytics event is logged before the failure callback, so it is
                        // recorded even if the callback itself throws.
                        AnalyticsUtil.logEvent(context,"userapi_error/updateExtInfo", null);
                        callback.onApiFailure(HttpStatus.SC_BAD_GATEWAY,
                                "连接服务器失败");
                    }
                }

            }
        };

        if (Build.VERSION.SDK_INT < 11)
        {
            task.execute();
        }
        else
        {
            task.executeOnExecutor(sExecutor);
        }
    }

    /**
     * Calls api.addUserRelation with type and userId. Delivery follows the same null-means-502
     * rule.
     */
    @Override
    public void followUser(int type, long userId, final ApiCallback2<ApiResponse> callback)
    {
        // Adds a relation of the given type toward userId. The type value is passed to the api
        // without any check here.
        AsyncTask<Void, Void, ApiResponse> task = new AsyncTask<Void, Void, ApiResponse>() {
            protected void onPostExecute(ApiResponse apiResponse) {
                deliver(apiResponse);
            }

            protected ApiResponse doInBackground(Void... voids) {
                return request(voids);
            }

            protected ApiResponse request(Void... voids) {
                ApiResponse res = null;
                if(callback != null && callback.isCanceled()) {

                } else {
                    // addUserRelation gets the cookies first, then type and userId. The order must
                    // match the UserNetApi signature.
                    res = api.addUserRelation(getCookies(), type, userId);
                }
                return res;
            }

            protected void deliver(ApiResponse res) {
                if(callback != null && callback.isCanceled()) {

                } else if(callback != null && res != null) {
                    callback.onApiSuccess(res);
                } else {
                    // A null response means no relation change can be confirmed, so the caller is
                    // told of a 502.
                    callback.onApiFailure(HttpStatus.SC_BAD_GATEWAY, "连接服务器失败");
                }
            }
        };

        if (Build.VERSION.SDK_INT < 11)
        {
            task.execute();
        }
        else
        {
            task.executeOnExecutor(sExecutor);
        }
    }

    /**
     * Fetches relation counts for userId with stored cookies. Any non-null ApiResponse goes to
     * onApiSuccess whole, so the caller must check its success flag and read the UserRelaCount
     * from it.
     */
    @Override
    public void getRelationCount(final long userId, final ApiCallback2<ApiResponse<UserRelaCount>> callback)
    {
        AsyncTask<Void, Void, ApiResponse<UserRelaCount>> task = new AsyncTask<Void, Void, ApiResponse<UserRelaCount>>() {
            protected void onPostExecute(ApiResponse<UserRelaCount> apiResponse) {
                deliver(apiResponse);
            }

            protected ApiResponse<UserRelaCount> doInBackground(Void... voids) {
                return request(voids);
            }

            protected ApiResponse<UserRelaCount> request(Void... voids) {
                ApiResponse<UserRelaCount> res = null;
                if(callback != null && callback.isCanceled()) {

                } else {
                    // fetchUserRelationCount gets the cookies even when userId is another user's
                    // id.
                    res = api.fetchUserRelationCount(getCookies(), userId);
                }
                return res;
            }

            protected void deliver(ApiResponse<UserRelaCount> res) {
                if(callback != null && callback.isCanceled()) {

                } else if(callback != null && res != null) {
                    callback.onApiSuccess(res);
                } else {
                    // A null response gives the fixed 502. A response whose server code reports an
                    // error still goes through onApiSuccess above.
                    callback.onApiFailure(HttpStatus.SC_BAD_GATEWAY, "连接服务器失败");
                }
            }
        };

        if (Build.VERSION.SDK_INT < 11)
        {
            task.execute();
        }
        else
        {
            task.executeOnExecutor(sExecutor);
        }
    }

    /**
     * Calls api.cancelUserRelation with type and userId, using the null-means-502 delivery.
     */
    @Override
    public void unfollowUser(int type, long userId, final ApiCallback2<ApiResponse> callback)
    {
        // Mirror of followUser. The type and userId passed here should match those used to add the
        // relation.
        AsyncTask<Void, Void, ApiResponse> task = new AsyncTask<Void, Void, ApiResponse>() {
            protected void onPostExecute(ApiResponse apiResponse) {
                deliver(apiResponse);
            }

            protected ApiResponse doInBackground(Void... voids) {
                return request(voids);
            }

            protected ApiResponse request(Void... voids) {
                ApiResponse res = null;
                if(callback != null && callback.isCanceled()) {

                } else {
                    // cancelUserRelation takes the same argument order as addUserRelation:
                    // cookies, type, userId.
                    res = api.cancelUserRelation(getCookies(), type, userId);
                }
                return res;
            }

            protected void deliver(ApiResponse res) {
                if(callback != null && callback.isCanceled()) {

                } else if(callback != null && res != null) {
                    callback.onApiSuccess(res);
                } else {
                    // As in followUser, a null result means the removal is unconfirmed and is
                    // reported as a 502.
                    callback.onApiFailure(HttpStatus.SC_BAD_GATEWAY, "连接服务器失败");
                }
            }
        };

        if (Build.VERSION.SDK_INT < 11)
        {
            task.execute();
        }
        else
        {
            task.executeOnExecutor(sExecutor);
        }
    }

    /**
     * Pages through one relation list of a user. queryUserId and page go to the api unchanged, with
     * no range check here.
     */
    @Override
    public void getUserList(final long relationType, final boolean isSelf, final long queryUserId, final int page, final ApiCallback2<ApiResponse<UserResult>> callback)
    {
        // relationType, isSelf, queryUserId and page are all captured as finals and passed to
        // fetchUserPage on the worker thread.
        AsyncTask<Void, Void, ApiResponse<UserResult>> task = new AsyncTask<Void, Void, ApiResponse<UserResult>>()
        {
            @Override
            protected void onPostExecute(ApiResponse<UserResult> apiResponse)
            {
                deliver(apiResponse);
            }

            @Override
            protected ApiResponse<UserResult> doInBackground(Void... voids)
            {
                return request(voids);
            }

            protected ApiResponse<UserResult> request(Void... voids)
            {
                ApiResponse<UserResult> res = null;
                // A page request dropped by cancellation sends nothing, so the caller can cancel
                // stale pages while paging quickly.
                if (callback != null && callback.isCanceled())
                {
                    // cancelled, no deliver time.
                }
                else
                {
                    // request
                    res = api.fetchUserPage(getCookies(), relationType, isSelf, queryUserId, page);
                }
                return res;
            }

            protected void deliver(ApiResponse<UserResult> res)
            {
                if (callback != null && callback.isCanceled())
                {
                    // cancelled, no deliver time.
                }
                else
                {
                    // deliver result
                    if (callback != null && res != null)
                    {
                        // The ApiResponse is not unwrapped. The caller reads the UserResult page
                        // and its status from it.
                        callback.onApiSuccess(res);
                    }
                    else
                    {
                        callback.onApiFailure(HttpStatus.SC_BAD_GATEWAY,
                                "连接服务器失败");
                    }
                }

            }
        };

        if (Build.VERSION.SDK_INT < 11)
        {
            task.execute();
        }
        else
        {
            task.executeOnExecutor(sExecutor);
        }
    }

    /**
     * Fetches the relations of userId with stored cookies and hands any non-null ApiResponse to
     * onApiSuccess unchanged, or reports a 502 when there is no response.
     */
    @Override
    public void getRelatives(final long userId, final ApiCallback2<ApiResponse<UserRelativeResult>> callback)
    {
        AsyncTask<Void, Void, ApiResponse<UserRelativeResult>> task = new AsyncTask<Void, Void, ApiResponse<UserRelativeResult>>() {
            protected void onPostExecute(ApiResponse<UserRelativeResult> userRelativeResultApiResponse) {
                deliver(userRelativeResultApiResponse);
            }

            protected ApiResponse<UserRelativeResult> doInBackground(Void... voids) {
                return request(voids);
            }

            protected ApiResponse<UserRelativeResult> request(Void... voids) {
                ApiResponse<UserRelativeResult> res = null;
                if(callback != null && callback.isCanceled()) {

                } else {
                    // fetchUserRelations takes only the cookies and the user id. No paging
                    // argument is sent from here.
                    res = api.fetchUserRelations(getCookies(), userId);
                }
                return res;
            }

            protected void deliver(ApiResponse<UserRelativeResult> res) {
                if(callback != null && callback.isCanceled()) {

                } else if(callback != null && res != null) {
                    callback.onApiSuccess(res);
                } else {
                    // Only a missing response reaches this failure branch. Server-side errors come
                    // back inside the delivered ApiResponse.
                    callback.onApiFailure(HttpStatus.SC_BAD_GATEWAY, "连接服务器失败");
                }
            }
        };

        if (Build.VERSION.SDK_INT < 11)
        {
            task.execute();
        }
        else
        {
            task.executeOnExecutor(sExecutor);
        }
    }

    /**
     * Searches users by name. tag, userName and page are passed straight to fetchUserByName, and
     * the response is delivered whole, with the usual null-means-502 rule.
     */
    @Override
    public void getUserByName(int tag,String userName, int page, final ApiCallback2<ApiResponse<UserResult>> callback) {
        AsyncTask<Void, Void, ApiResponse<UserResult>> task = new AsyncTask<Void, Void, ApiResponse<UserResult>>() {
            protected void onPostExecute(ApiResponse<UserResult> userResultApiResponse) {
                deliver(userResultApiResponse);
            }

            protected ApiResponse<UserResult> doInBackground(Void... voids) {
                return request(voids);
            }

            protected ApiResponse<UserResult> request(Void... voids) {
                ApiResponse<UserResult> res = null;
                if(callback != null && callback.isCanceled()) {

                } else {
                    // userName is passed as given. No trimming or empty check happens here, so an
                    // empty name is sent as is.
                    res = api.fetchUserByName(getCookies(), tag, userName, page);
                }
                return res;
            }

            protected void deliver(ApiResponse<UserResult> res) {
                if(callback != null && callback.isCanceled()) {

                } else if(callback != null && res != null) {
                    callback.onApiSuccess(res);
                } else {
                    callback.onApiFailure(HttpStatus.SC_BAD_GATEWAY, "连接服务器失败");
                }
            }
        };

        if (Build.VERSION.SDK_INT < 11) {
            task.execute();
        }
        else {
            task.executeOnExecutor(sExecutor);
        }
    }

    /**
     * Logs in with the login type in tag and the credentials in params, without sending stored
     * cookies. This is the only method here that writes cookies.
     */
    @Override
    public void loginByType(final int tag,final ApiCallback2<LoginRespone> callback, final Object... params) {
        // Starts empty and is handed to loginWithCode. Whatever entries it holds when the response
        // returns are what deliver may save.
        final Map<String, String> cookies = new HashMap<String, String>();

        AsyncTask<Void, Void, LoginRespone> task = new AsyncTask<Void, Void, LoginRespone>(){

            @Override
            protected void onPostExecute(LoginRespone result)
            {
                deliver(result);
            }

            @Override
            protected LoginRespone doInBackground(Void... voids)
            {
                return request(voids);
            }

            protected LoginRespone request(Void... voids)
            {
                LoginRespone res = null;
                if (callback != null && callback.isCanceled())
                {

                }
                else
                {
                    // loginWithCode gets the fresh map instead of getCookies(), so cookies from an
                    // earlier session are not sent with the login.
                    res = api.loginWithCode(tag,cookies, params);
                }
                return res;
            }

            protected void deliver(LoginRespone res)
            {
                if (callback != null && callback.isCanceled())
                {

                }
                else
                {
                    // Cookies are written on the main thread, after the worker finished with the
                    // map, so the two threads never touch it at the same time.
                    if (callback != null && res != null)
                    {
                      // persist the cookies collected by the login request
                      if (res.getCode() == 200 || res.getCode() == 201)
                        {
                            // Example: if loginWithCode leaves two entries in the map and the code
                            // is 201, both are saved, each with its own commit. A stored key with
                            // the same name is overwritten, and stored keys missing from the map
                            // are kept.
                            for (String key : cookies.keySet())
                            {
                                saveCookie(key, cookies.get(key));
                            }
                        }
                      // Success is reported for any non-null response, including codes other than
                      // 200 and 201. In that case no cookies are saved, and the caller must check
                      // the code itself.
                      callback.onApiSuccess(res);
                    }
                    else
                    {
                        // A null login response is logged as an analytics event before the 502 is
                        // reported.
                        AnalyticsUtil.logEvent(context,"userapi_error/loginSuccessRequest", null);
                        callback.onApiFailure(HttpStatus.SC_BAD_GATEWAY,"连接服务器失败");
                    }
                }
            }
        };

        if (Build.VERSION.SDK_INT < 11)
        {
            task.execute();
        }
        else
        {
            task.executeOnExecutor(sExecutor);
        }
    }

    /**
     * Writes one string under name into the user_cookie preferences. commit() writes
     * synchronously, and when called from loginByType's deliver it blocks the main thread for each
     * key. A null value removes the key.
     */
    public void saveCookie(String name, String value) {
        // MODE_PRIVATE keeps the file readable by this app only. It is read here through the
        // instance, but it is a static Context constant.
        final SharedPreferences prefs =
                this.context.getSharedPreferences(this.prefsName, this.context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putString(name, value);
        editor.commit();
    }

    /**
     * Returns every entry of the user_cookie preferences, which most request() methods pass
     * straight to the api. The cast is unchecked and assumes string values, as saveCookie writes
     * them. When nothing has been saved, the map is empty rather than null, and being a getAll
     * result, it must not be modified.
     */
    public Map<String, String> getCookies() {
        Map<String, String> cookies = null;
        final SharedPreferences prefs =
                this.context.getSharedPreferences(this.prefsName, this.context.MODE_PRIVATE);
        // Only when prefs is not null is cookies replaced by the preference entries. Otherwise the
        // method returns null.
        if (prefs != null) {
            cookies = (Map<String, String>) prefs.getAll();
        }
        return cookies;
    }

    /**
     * Re-logs in through loginWithToken with the stored cookies and args. Unlike loginByType, it
     * saves no cookies from the response, and any non-null response goes to onApiSuccess whatever
     * its code.
     */
    @Override
    public void refreshLogin(final ApiCallback2<LoginRespone> callback, final Object... args) {
        AsyncTask<Void, Void, LoginRespone> task = new AsyncTask<Void, Void, LoginRespone>() {
            protected void onPostExecute(LoginRespone userSettingsLoginRespone) {
                deliver(userSettingsLoginRespone);
            }

            protected LoginRespone doInBackground(Void... voids) {
                return request(voids);
            }

            protected LoginRespone request(Void... voids) {
                LoginRespone res = null;
                if(callback != null && callback.isCanceled()) {

                } else {
                    // args is forwarded as the varargs array, so its number and order of values
                    // must be what loginWithToken expects.
                    res = api.loginWithToken(getCookies(), args);
                }
                return res;
            }

            protected void deliver(LoginRespone res) {
                if(callback != null && callback.isCanceled()) {

                } else if(callback != null && res != null) {
                    callback.onApiSuccess(res);
                } else {
                    // Logged under its own event name, so failed token logins can be told apart
                    // from failed code logins in analytics.
                    AnalyticsUtil.logEvent(context,"userapi_error/loginStatusRequest", null);
                    callback.onApiFailure(HttpStatus.SC_BAD_GATEWAY, "连接服务器失败");
                }
            }
        };

        if (Build.VERSION.SDK_INT < 11) {
            task.execute();
        }
        else {
            task.executeOnExecutor(sExecutor);
        }
    }

    /**
     * Calls api.updateNickname with the flag withProp, the stored cookies and args. A null result
     * logs an event and reports a 502.
     */
    @Override
    public void updateNickname(final boolean withProp, final ApiCallback2<LoginRespone> callback, final Object... args) {
        // withProp is a plain flag forwarded to the api. Its effect depends on updateNickname in
        // UserNetApi.
        AsyncTask<Void, Void, LoginRespone> task = new AsyncTask<Void, Void, LoginRespone>() {
            protected void onPostExecute(LoginRespone useSettingsLoginRespone) {
                deliver(useSettingsLoginRespone);
            }

            protected LoginRespone doInBackground(Void... voids) {
                return request(voids);
            }

            protected LoginRespone request(Void... voids) {
                LoginRespone res = null;
                if(callback != null && callback.isCanceled()) {

                } else {
                    // withProp comes first, then the cookies, then args. This order differs from
                    // the other profile updates, which start with the cookies.
                    res = api.updateNickname(withProp, getCookies(), args);
                }
                return res;
            }

            protected void deliver(LoginRespone res) {
                if(callback != null && callback.isCanceled()) {

                } else if(callback != null && res != null) {
                    // The LoginRespone is passed whole, so the caller reads the new nickname or
                    // the server's error from it.
                    callback.onApiSuccess(res);
                } else {
                    AnalyticsUtil.logEvent(context,"userapi_error/setNicknameRequest", null);
                    callback.onApiFailure(HttpStatus.SC_BAD_GATEWAY, "连接服务器失败");
                }
            }
        };

        if (Build.VERSION.SDK_INT < 11) {
            task.execute();
        }
        else {
            task.executeOnExecutor(sExecutor);
        }
    }

    /**
     * Calls api.updateSignature with the stored cookies and args. The response is delivered
     * without checking its code.
     */
    @Override
    public void updateSignature(final ApiCallback2<LoginRespone> callback, final Object...args)
    {
        // Sends a new signature and hands the returned LoginRespone to onApiSuccess whole. A null
        // result logs an analytics event and reports a 502.
        AsyncTask<Void, Void, LoginRespone> task = new AsyncTask<Void, Void, LoginRespone>() {
            protected void onPostExecute(LoginRespone loginRespone) {
                deliver(loginRespone);
            }

            protected LoginRespone doInBackground(Void... voids) {
                return request(voids);
            }

            protected LoginRespone request(Void... voids) {
                LoginRespone res = null;
                if(callback != null && callback.isCanceled()) {

                } else {
                    // args carries the signature values as given by the caller. Nothing is checked
                    // or encoded here.
                    res = api.updateSignature(getCookies(), args);
                }
                return res;
            }

            protected void deliver(LoginRespone res) {
                if(callback != null && callback.isCanceled()) {

                } else if(callback != null && res != null) {
                    callback.onApiSuccess(res);
                } else {
                    // Event name for analytics, logged only when no response was received.
                    AnalyticsUtil.logEvent(context,"userapi_error/setSignatureRequest", null);
                    callback.onApiFailure(HttpStatus.SC_BAD_GATEWAY, "连接服务器失败");
                }
            }
        };

        if (Build.VERSION.SDK_INT < 11) {
            task.execute();
        } else {
            task.executeOnExecutor(sExecutor);
        }
    }

    /**
     * Calls api.updateFace with the stored cookies and args. A null result logs an event and
     * reports a 502.
     */
    @Override
    public void updateFace(final ApiCallback2<LoginRespone> callback, final Object... args) {
        // Upload task for the profile image. It follows the same pattern as updateSignature, with
        // its own analytics event on a null response.
        AsyncTask<Void, Void, LoginRespone> task = new AsyncTask<Void, Void, LoginRespone>() {
            protected void onPostExecute(LoginRespone userSettingsLoginRespone) {
                deliver(userSettingsLoginRespone);
            }

            protected LoginRespone doInBackground(Void... voids) {
                return request(voids);
            }

            protected LoginRespone request(Void... voids) {
                LoginRespone res = null;
                if(callback != null && callback.isCanceled()) {

                } else {
                    // args is forwarded unchanged, so whatever image data or path the caller
                    // supplies goes straight to updateFace.
                    res = api.updateFace(getCookies(), args);
                }
                return res;
            }

            protected void deliver(LoginRespone res) {
                if(callback != null && callback.isCanceled()) {

                } else if(callback != null && res != null) {
                    callback.onApiSuccess(res);
                } else {
                    // Logged only when updateFace returns null, just before the 502 is reported.
                    AnalyticsUtil.logEvent(context,"userapi_error/uploadProfileRequest", null);
                    callback.onApiFailure(HttpStatus.SC_BAD_GATEWAY, "连接服务器失败");
                }
            }
        };

        if (Build.VERSION.SDK_INT < 11) {
            task.execute();
        }
        else {
            task.executeOnExecutor(sExecutor);
        }
    }

    /**
     * Calls api.addDownloads with objectType, subType and args. Unlike most methods here, the
     * null-callback case is fully guarded: with no callback, nothing is delivered and nothing is
     * called.
     */
    @Override
    public void addDownloads(final int objectType,final int subType, final ApiCallback2<BaseRespone> callback, final Object... args) {
        // Registers downloads of objectType and subType. The response is delivered as a
        // BaseRespone, without an ApiResponse wrapper.
        AsyncTask<Void, Void, BaseRespone> task = new AsyncTask<Void, Void, BaseRespone>() {
            @Override
            protected void onPostExecute(BaseRespone checkUserRespone) {
                deliver(checkUserRespone);
            }

            @Override
            protected BaseRespone doInBackground(Void... voids) {
                return request(voids);
            }

            protected BaseRespone request(Void... voids) {
                BaseRespone res = null;
                if(callback != null && callback.isCanceled()) {

                } else {
                    // The cookies lead, then the two type values, then args, matching the
                    // addDownloads signature in UserNetApi.
                    res = api.addDownloads(getCookies(), objectType, subType, args);
                }
                return res;
            }

            protected void deliver(BaseRespone res) {
                if(callback != null && callback.isCanceled()) {

                } else if(callback != null) {
                    // Inside the non-null callback branch, a missing response gives a 502 and any
                    // response goes to onApiSuccess whatever its content.
                    if(res != null) {
                        callback.onApiSuccess(res);
                    } else {
                        callback.onApiFailure(HttpStatus.SC_BAD_GATEWAY, "连接服务器失败");
                    }
                }
            }
        };

        // Version switch, as in checkCanMessage.
        if (Build.VERSION.SDK_INT < 11) {
            task.execute();
        }
        else {
            task.executeOnExecutor(sExecutor);
        }
    }

    /**
     * Fetches one page of downloads without sending cookies. page, objectType, userId, subType and
     * lastId go to the api unchanged. Unlike most methods here, the callback is typed for the
     * unwrapped UserDownloadResult.
     */
    @Override
    public void getDownloads(final int page, final int objectType, final long userId, final int subType, final int lastId, final ApiCallback2<UserDownloadResult> callback) {
        AsyncTask<Void, Void, ApiResponse<UserDownloadResult>> task = new AsyncTask<Void, Void, ApiResponse<UserDownloadResult>>() {
            @Override
            protected void onPostExecute(ApiResponse<UserDownloadResult> apiResponse) {
                deliver(apiResponse);
            }

            @Override
            protected ApiResponse<UserDownloadResult> doInBackground(Void... voids) {
                return request(voids);
            }

            protected ApiResponse<UserDownloadResult> request(Void... voids) {
                ApiResponse<UserDownloadResult> res = null;
                if(callback != null && callback.isCanceled()) {

                } else {
                    // No cookies are passed, so this request sends no login cookies from the
                    // user_cookie file.
                    res = api.fetchUserDownloads(page, objectType, userId, subType, lastId);
                }
                return res;
            }

            protected void deliver(ApiResponse<UserDownloadResult> res) {
                if(callback != null && callback.isCanceled()) {

                } else if(callback != null && res != null) {
                    // Unwraps res.getResult() only when isSuccess holds. An error response reports
                    // the server's code and message.
                    if(res.isSuccess()) {
                        callback.onApiSuccess(res.getResult());
                    } else {
                        callback.onApiFailure(res.getCode(), res.getMsg());
                    }
                } else {
                    // Also reached when the callback is null, because the condition above requires
                    // both a callback and a response.
                    callback.onApiFailure(HttpStatus.SC_BAD_GATEWAY, "连接服务器失败");
                }
            }
        };

        if (Build.VERSION.SDK_INT < 11) {
            task.execute();
        }
        else {
            task.executeOnExecutor(sExecutor);
        }
    }

    /**
     * curPage comes before args in the parameter list. Both are forwarded together with the
     * cookies to fetchMyComments.
     */
    @Override
    public void getMyComments(final ApiCallback2<MyCommentResponse> callback, final int curPage, final Object... args) {
        AsyncTask<Void, Void, MyCommentResponse> task = new AsyncTask<Void, Void, MyCommentResponse>() {
            @Override
            protected void onPostExecute(MyCommentResponse myCommentResponse) {
                deliver(myCommentResponse);
            }

            @Override
            protected MyCommentResponse doInBackground(Void... voids) {
                return request(voids);
            }

            protected MyCommentResponse request(Void... voids) {
                MyCommentResponse res = null;
                if(callback != null && callback.isCanceled()) {

                } else {
                    // fetchMyComments gets cookies, curPage and then args. The response type is
                    // MyCommentResponse directly, not an ApiResponse.
                    res = api.fetchMyComments(getCookies(), curPage, args);
                }
                return res;
            }

            protected void deliver(MyCommentResponse res) {
                if(callback != null && callback.isCanceled()) {

                } else if(callback != null && res != null) {
                    callback.onApiSuccess(res);
                } else {
                    // Only a null response reaches this branch. Server errors arrive inside the
                    // delivered MyCommentResponse.
                    callback.onApiFailure(HttpStatus.SC_BAD_GATEWAY, "连接服务器失败");
                }
            }
        };

        if (Build.VERSION.SDK_INT < 11) {
            task.execute();
        }
        else {
            task.executeOnExecutor(sExecutor);
        }
    }

    /**
     * Fetches a short profile for userId without cookies and delivers the unwrapped UserSimple
     * when the response reports success.
     */
    @Override
    public void getSimpleUser(final long userId, final ApiCallback2<UserSimple> callback) {
        AsyncTask<Void, Void, ApiResponse<UserSimple>> task = new AsyncTask<Void, Void, ApiResponse<UserSimple>>() {
            @Override
            protected void onPostExecute(ApiResponse<UserSimple> userSimpleApiResponse) {
                deliver(userSimpleApiResponse);
            }

            @Override
            protected ApiResponse<UserSimple> doInBackground(Void... voids) {
                return request(voids);
            }

            protected ApiResponse<UserSimple> request(Void... voids) {
                ApiResponse<UserSimple> res = null;
                if(callback != null && callback.isCanceled()) {

                } else {
                    // Only the user id is sent. No cookies are read for this call.
                    res = api.fetchUserSimple(userId);
                }
                return res;
            }

            protected void deliver(ApiResponse<UserSimple> res) {
                if(callback != null && callback.isCanceled()) {

                } else if(callback != null && res != null) {
                    // The server's own code and message are passed to onApiFailure, not the fixed
                    // 502. A null response is reported as the fixed 502.
                    if(res.isSuccess()) {
                        callback.onApiSuccess(res.getResult());
                    } else {
                        // The event is logged only for a server-reported error, not for a missing
                        // response, which goes to the branch below without logging.
                        AnalyticsUtil.logEvent(context,"userapi_error/getUserInfo", null);
                        callback.onApiFailure(res.getCode(), res.getMsg());
                    }
                } else if(callback != null) {
                    callback.onApiFailure(HttpStatus.SC_BAD_GATEWAY, "连接服务器失败");
                }
            }
        };

        if (Build.VERSION.SDK_INT < 11) {
            task.execute();
        }
        else {
            task.executeOnExecutor(sExecutor);
        }
    }

    /**
     * Fetches profiles for all ids in userIds in one request and delivers the unwrapped
     * UserInfoList on success.
     */
    @Override
    public void getUserInfoBatch(final List<Long> userIds, final ApiCallback2<UserInfoList> callback) {
        AsyncTask<Void, Void, ApiResponse<UserInfoList>> task = new AsyncTask<Void, Void, ApiResponse<UserInfoList>>() {
            @Override
            protected void onPostExecute(ApiResponse<UserInfoList> userInfoListApiResponse) {
                deliver(userInfoListApiResponse);
            }

            @Override
            protected ApiResponse<UserInfoList> doInBackground(Void... voids) {
                return request(voids);
            }

            protected ApiResponse<UserInfoList> request(Void... voids) {
                ApiResponse<UserInfoList> res = null;
                if(callback != null && callback.isCanceled()) {

                } else {
                    // The list is handed to the api as is. An empty or null list reaches
                    // fetchUserInfoBatch unchanged.
                    res = api.fetchUserInfoBatch(userIds);
                }
                return res;
            }

            protected void deliver(ApiResponse<UserInfoList> res) {
                if(callback != null && callback.isCanceled()) {

                } else if(callback != null && res != null) {
                    // Same rule as getSimpleUser: an unsuccessful response reports the server's
                    // code and message, and a null response is reported as the fixed 502.
                    if(res.isSuccess()) {
                        callback.onApiSuccess(res.getResult());
                    } else {
                        AnalyticsUtil.logEvent(context,"userapi_error/getUserInfoList", null);
                        callback.onApiFailure(res.getCode(), res.getMsg());
                    }
                } else if(callback != null) {
                    callback.onApiFailure(HttpStatus.SC_BAD_GATEWAY, "连接服务器失败");
                }
            }
        };

        if (Build.VERSION.SDK_INT < 11) {
            task.execute();
        } else {
            task.executeOnExecutor(sExecutor);
        }
    }

    /**
     * Saves settings for userId with the stored cookies. On success, the unwrapped result is
     * delivered. On failure, the server's code and message are reported, and a null response
     * is reported as a 502.
     */
    @Override
    public void saveUserSettings(final long userId, final UserSettings info, final int uiType, final ApiCallback2<UserSettingsResult> callback) {
        // uiType is forwarded with the settings. Its values are defined by the api, not by this
        // class.
        AsyncTask<Void, Void, ApiResponse<UserSettingsResult>> task = new AsyncTask<Void, Void, ApiResponse<UserSettingsResult>>() {
            @Override
            protected void onPostExecute(ApiResponse<UserSettingsResult> userSettingsResultApiResponse) {
                deliver(userSettingsResultApiResponse);
            }

            @Override
            protected ApiResponse<UserSettingsResult> doInBackground(Void... voids) {
                return request(voids);
            }

            protected ApiResponse<UserSettingsResult> request(Void... voids) {
                ApiResponse<UserSettingsResult> res = null;
                if(callback != null && callback.isCanceled()) {

                } else {
                    // The cookies come last here, after userId, info and uiType, unlike most calls
                    // in this class.
                    res = api.updateUserSettings(userId, info, uiType, getCookies());
                }
                return res;
            }

            protected void deliver(ApiResponse<UserSettingsResult> res) {
                if(callback != null && callback.isCanceled()) {

                } else if(callback != null && res != null) {
                    if(res.isSuccess()) {
                        callback.onApiSuccess(res.getResult());
                    } else {
                        callback.onApiFailure(res.getCode(), res.getMsg());
                    }
                } else if(callback != null) {
                    callback.onApiFailure(HttpStatus.SC_BAD_GATEWAY, "连接服务器失败");
                }
            }
        };

        if (Build.VERSION.SDK_INT < 11) {
            task.execute();
        }
        else {
            task.executeOnExecutor(sExecutor);
        }
    }

    /**
     * Reads the settings of userId with stored cookies. Delivery unwraps on success and otherwise
     * reports the server's code, as in saveUserSettings.
     */
    @Override
    public void getUserSettings(final long userId, final ApiCallback2<UserSettingsResult> callback) {
        AsyncTask<Void, Void, ApiResponse<UserSettingsResult>> task = new AsyncTask<Void, Void, ApiResponse<UserSettingsResult>>() {
            @Override
            protected void onPostExecute(ApiResponse<UserSettingsResult> userSettingsResultApiResponse) {
                deliver(userSettingsResultApiResponse);
            }

            @Override
            protected ApiResponse<UserSettingsResult> doInBackground(Void... voids) {
                return request(voids);
            }

            protected ApiResponse<UserSettingsResult> request(Void... voids) {
                ApiResponse<UserSettingsResult> res = null;
                if(callback != null && callback.isCanceled()) {

                } else {
                    // fetchUserSettings takes the user id first and the cookies second.
                    res = api.fetchUserSettings(userId, getCookies());
                }
                return res;
            }

            protected void deliver(ApiResponse<UserSettingsResult> res) {
                if(callback != null && callback.isCanceled()) {

                } else if(callback != null && res != null) {
                    // Example: a response with isSuccess true delivers its UserSettingsResult. One
                    // with a server error code delivers that code and message to onApiFailure
                    // instead.
                    if(res.isSuccess()) {
                        callback.onApiSuccess(res.getResult());
                    } else {
                        callback.onApiFailure(res.getCode(), res.getMsg());
                    }
                } else if(callback != null) {
                    callback.onApiFailure(HttpStatus.SC_BAD_GATEWAY, "连接服务器失败");
                }
            }
        };

        if (Build.VERSION.SDK_INT < 11) {
            task.execute();
        }
        else {
            task.executeOnExecutor(sExecutor);
        }
    }

    /**
     * resourceIds is a single string passed as is, so any joining of several ids is up to the
     * caller.
     */
    @Override
    public void getReviewStatus(final String resourceIds, final ApiCallback2<ApiResponse<ReviewStatusResult>> callback) {
        AsyncTask<Void, Void, ApiResponse<ReviewStatusResult>> task = new AsyncTask<Void, Void, ApiResponse<ReviewStatusResult>>() {
            @Override
            protected void onPostExecute(ApiResponse<ReviewStatusResult> reviewStatusResultApiResponse) {
                deliver(reviewStatusResultApiResponse);
            }

            @Override
            protected ApiResponse<ReviewStatusResult> doInBackground(Void... voids) {
                return request(voids);
            }

            protected ApiResponse<ReviewStatusResult> request(Void... voids) {
                ApiResponse<ReviewStatusResult> res = null;
                if(callback != null && callback.isCanceled()) {

                } else {
                    // The cookies follow the ids, the same order as in fetchUserSettings.
                    res = api.fetchReviewStatus(resourceIds, getCookies());
                }
                return res;
            }

            protected void deliver(ApiResponse<ReviewStatusResult> res) {
                if(callback != null && callback.isCanceled()) {

                } else if(callback != null) {
                    if(res != null) {
                        if(res.isSuccess()) {
                            // Unlike saveUserSettings, the whole ApiResponse is delivered, not
                            // getResult(). It is delivered only after isSuccess held.
                            callback.onApiSuccess(res);
                        } else {
                            callback.onApiFailure(res.getCode(), res.getMsg());
                        }
                    } else {
                        callback.onApiFailure(HttpStatus.SC_BAD_GATEWAY, "连接服务器失败");
                    }
                }
            }
        };

        if (Build.VERSION.SDK_INT < 11) {
            task.execute();
        }
        else {
            task.executeOnExecutor(sExecutor);
        }
    }

    /**
     * Exchanges a WeChat authorization code for an access token by calling the WeChat OAuth
     * endpoint directly, without the api object. The parsed WXRespone is delivered to
     * onApiSuccess.
     */
    @Override
    public void getWxAccess(final String code, final ApiCallback2<WXRespone> callback) {
        AsyncTask<Void, Void, WXRespone> task = new AsyncTask<Void, Void, WXRespone>() {
            @Override
            protected void onPostExecute(WXRespone wxAccessResponse) {
                deliver(wxAccessResponse);
            }

            @Override
            protected WXRespone doInBackground(Void... voids) {
                return request(voids);
            }

            protected WXRespone request(Void... voids) {
                WXRespone res = null;
                String response = null;
                if(callback != null && callback.isCanceled()) {

                } else {
                    // Template for the token request. Its single %s is the one place the
                    // authorization code goes.
                    String access_token_Url = "https://api.weixin.qq.com/sns/oauth2/access_token?appid=YOUR_WX_APP_ID" +
                            "&secret=YOUR_WX_APP_SECRET" +
                            "&code=%s&grant_type=authorization_code";

                    // String.format fills the one %s with code. A null code becomes the text
                    // "null" in the URL.
                    access_token_Url = String.format(access_token_Url, code);
                    // The URL goes through HttpClientHolder.redirect before the HttpGet is built.
                    // The request goes to whatever URL that returns.
                    HttpGet getAccessToken = new HttpGet(HttpClientHolder.redirect(access_token_Url));

                    // A new DefaultHttpClient is made for each call and shut down in finally, so
                    // no connections are kept between calls.
                    HttpClient client = new DefaultHttpClient();
                    try
                    {
                        HttpResponse response1 = client.execute(getAccessToken);
                        // Only HTTP 200 is read. Any other status leaves res null, which deliver
                        // reports as a failure.
                        if(response1.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                            // EntityUtils.toString without a charset uses the entity's declared
                            // charset, falling back to ISO-8859-1. loginWeixin passes UTF-8 as its
                            // fallback instead.
                            response = EntityUtils.toString(response1.getEntity());
                            if(response != null && !response.isEmpty()) {
                                // Gson maps the JSON fields onto WXRespone. A body of {} still
                                // yields a non-null WXRespone, which deliver treats as success.
                                res = new Gson().fromJson(response, new TypeToken<WXRespone>() {}.getType());
                            }
                        } else {
                            // Aborting releases the connection without reading the body of the
                            // non-200 response.
                            getAccessToken.abort();
                        }
                    }
                    catch (ClientProtocolException e)
                    {
                        // Transport errors are printed. res stays null, and deliver reports that
                        // null as a failure.
                        e.printStackTrace();
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                    }
                    finally
                    {
                        // Runs on every path, including after an exception, and closes the
                        // connections of this call's client.
                        client.getConnectionManager().shutdown();
                    }
                }
                return res;
            }

            // A null result after any non-200 status, empty body or I/O error is reported to
            // onApiFailure as a 502.
            protected void deliver(WXRespone res) {
                // Cancellation is checked only here and before the request. A request already
                // started runs to the end even if the caller cancels meanwhile.
                if(callback != null && callback.isCanceled()) {

                } else if(callback != null && res != null) {
                    callback.onApiSuccess(res);
                } else if(callback != null) {
                    callback.onApiFailure(HttpStatus.SC_BAD_GATEWAY, "连接服务器失败");
                }
            }
        };

        if (Build.VERSION.SDK_INT < 11) {
            task.execute();
        }
        else {
            task.executeOnExecutor(sExecutor);
        }
    }

    /**
     * Fetches WeChat user info for openId with accessToken through the WeChat API directly. The
     * transport is the same as in getWxAccess, but the delivery differs.
     */
    @Override
    public void loginWeixin(final String openId, final String accessToken, final ApiCallback2<WXRespone> callback) {
        AsyncTask<Void, Void, WXRespone> task = new AsyncTask<Void, Void, WXRespone>() {
            @Override
            protected void onPostExecute(WXRespone refreshWXAccessResponse) {
                deliver(refreshWXAccessResponse);
            }

            @Override
            protected WXRespone doInBackground(Void... voids) {
                return request(voids);
            }

            protected WXRespone request(Void... voids) {
                WXRespone res = null;
                String response = null;
                if(callback != null && callback.isCanceled()) {

                } else {
                    // Template for the user info request. The access token fills the first %s and
                    // the open id the second.
                    String refresh_access_Url = "https://api.weixin.qq.com/sns/userinfo?access_token=%s&openid=%s";

                    // The argument order must match the template: accessToken first, then openId.
                    // Swapping them would send the open id as the token.
                    refresh_access_Url = String.format(refresh_access_Url, accessToken, openId);
                    HttpGet getUserInfo = new HttpGet(HttpClientHolder.redirect(refresh_access_Url));

                    HttpClient client = new DefaultHttpClient();
                    try
                    {
                        HttpResponse response1 = client.execute(getUserInfo);
                        if(response1.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                            // UTF-8 is the fallback charset when the response does not declare
                            // one, so Chinese nicknames decode correctly when the charset is
                            // missing.
                            response = EntityUtils.toString(response1.getEntity(), "UTF-8");
                            if(response != null && !response.isEmpty()) {
                                res = new Gson().fromJson(response, new TypeToken<WXRespone>() {}.getType());
                            }
                        } else {
                            // A non-200 status aborts the request and leaves res null.
                            getUserInfo.abort();
                        }
                    }
                    catch (ClientProtocolException e)
                    {
                        e.printStackTrace();
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                    }
                    finally
                    {
                        // Shuts down this call's client whatever happened in the try block.
                        client.getConnectionManager().shutdown();
                    }
                }
                return res;
            }

            // Any failure reaches onApiSuccess as null.
            protected void deliver(WXRespone res) {
                // A cancelled callback gets nothing. Any other non-null callback is called with
                // success whatever request() returned.
                if(callback != null && callback.isCanceled()) {

                } else if(callback != null) {
                    callback.onApiSuccess(res);
                }
            }
        };

        if (Build.VERSION.SDK_INT < 11) {
            task.execute();
        }
        else {
            task.executeOnExecutor(sExecutor);
        }
    }

    /**
     * Fetches the medal list for userId without cookies. The callback receives the ApiResponse
     * whole.
     */
    @Override
    public void getMedalList(final long userId, final ApiCallback2<ApiResponse<MedalListResult>> callback) {
        AsyncTask<Void, Void, ApiResponse<MedalListResult>> task = new AsyncTask<Void, Void, ApiResponse<MedalListResult>>() {
            @Override
            protected void onPostExecute(ApiResponse<MedalListResult> medalListResultApiResponse) {
                deliver(medalListResultApiResponse);
            }

            @Override
            protected ApiResponse<MedalListResult> doInBackground(Void... voids) {
                return request(voids);
            }

            protected ApiResponse<MedalListResult> request(Void... voids) {
                ApiResponse<MedalListResult> res = null;
                if(callback != null && callback.isCanceled()) {

                } else {
                    // Only the user id is sent. No cookies are read for this call.
                    res = api.fetchMedalList(userId);
                }
                return res;
            }

            protected void deliver(ApiResponse<MedalListResult> res) {
                if(callback != null && callback.isCanceled()) {

                } else if(callback != null){
                   // No status or null check is made, so a null response reaches onApiSuccess, and
                   // a server error arrives inside the response.
                   callback.onApiSuccess(res);
                }
            }
        };

        if (Build.VERSION.SDK_INT < 11) {
            task.execute();
        }
        else {
            task.executeOnExecutor(sExecutor);
        }
    }

    /**
     * Same shape as getMedalList: fetches grade details without cookies and passes whatever came
     * back to onApiSuccess.
     */
    @Override
    public void getGradeDetail(final long userId, final ApiCallback2<ApiResponse<UserGradeDetailResult>> callback) {
        AsyncTask<Void, Void, ApiResponse<UserGradeDetailResult>> task = new AsyncTask<Void, Void, ApiResponse<UserGradeDetailResult>>() {
            @Override
            protected void onPostExecute(ApiResponse<UserGradeDetailResult> userGradeDetailResultApiResponse) {
                deliver(userGradeDetailResultApiResponse);
            }

            @Override
            protected ApiResponse<UserGradeDetailResult> doInBackground(Void... voids) {
                return request(voids);
            }

            protected ApiResponse<UserGradeDetailResult> request(Void... voids) {
                ApiResponse<UserGradeDetailResult> res = null;
                if(callback != null && callback.isCanceled()) {

                } else {
                    // fetchUserGrade gets only userId.
                    res = api.fetchUserGrade(userId);
                }
                return res;
            }

            protected void deliver(ApiResponse<UserGradeDetailResult> res) {
                if(callback != null && callback.isCanceled()) {

                } else if(callback != null){
                    // As in getMedalList, onApiFailure is never called here. The caller must
                    // handle a null or failed response in onApiSuccess.
                    callback.onApiSuccess(res);
                }
            }
        };

        if (Build.VERSION.SDK_INT < 11) {
            task.execute();
        }
        else {
            task.executeOnExecutor(sExecutor);
        }
    }

    /**
     * Fetches a token with the stored cookies. The whole ApiResponse is delivered only when
     * isSuccess holds, so onApiSuccess can rely on a successful response.
     */
    @Override
    public void getBoxToken(final ApiCallback2<ApiResponse<SelbeZoTokenResult>> callback) {
        AsyncTask<Void, Void, ApiResponse<SelbeZoTokenResult>> task = new AsyncTask<Void, Void, ApiResponse<SelbeZoTokenResult>>() {
            @Override
            protected void onPostExecute(ApiResponse<SelbeZoTokenResult> selbeZoTokenResultApiResponse) {
                deliver(selbeZoTokenResultApiResponse);
            }

            @Override
            protected ApiResponse<SelbeZoTokenResult> doInBackground(Void... voids) {
                return request(voids);
            }

            protected ApiResponse<SelbeZoTokenResult> request(Void... voids) {
                ApiResponse<SelbeZoTokenResult> res = null;
                if(callback != null && callback.isCanceled()) {

                } else {
                    // Only the cookies are sent. The token is tied to whoever the stored cookies
                    // identify.
                    res = api.fetchSelbeZoToken(getCookies());
                }
                return res;
            }

            protected void deliver(ApiResponse<SelbeZoTokenResult> res) {
                if(callback != null && callback.isCanceled()) {

                } else if(callback != null){
                    if(res != null) {
                        if(res.isSuccess()) {
                            // Example: a response with isSuccess true goes to onApiSuccess whole.
                            // A failed one sends its code and message to onApiFailure, and null
                            // gives 502.
                            callback.onApiSuccess(res);
                        } else {
                            callback.onApiFailure(res.getCode(), res.getMsg());
                        }
                    } else {
                        callback.onApiFailure(HttpStatus.SC_BAD_GATEWAY, "连接服务器失败");
                    }
                }
            }
        };

        if (Build.VERSION.SDK_INT < 11) {
            task.execute();
        }
        else {
            task.executeOnExecutor(sExecutor);
        }
    }

    /**
     * Sends appCount, apps and selbezoToken with the stored cookies. Delivery matches getBoxToken.
     */
    @Override
    public void reportApps(final int appCount, final String apps, final String selbezoToken, final ApiCallback2<ApiResponse> callback) {
        // apps is a single string passed as is. appCount is sent separately and is not checked
        // against its contents.
        AsyncTask<Void, Void, ApiResponse> task = new AsyncTask<Void, Void, ApiResponse>() {
            @Override
            protected void onPostExecute(ApiResponse response) {
                deliver(response);
            }

            @Override
            protected ApiResponse doInBackground(Void... voids) {
                return request(voids);
            }

            protected ApiResponse<SelbeZoTokenResult> request(Void... voids) {
                ApiResponse res = null;
                if(callback != null && callback.isCanceled()) {

                } else {
                    // The cookies go last, after appCount, apps and selbezoToken.
                    res = api.reportApps(appCount, apps, selbezoToken, getCookies());
                }
                return res;
            }

            protected void deliver(ApiResponse res) {
                if(callback != null && callback.isCanceled()) {

                } else if(callback != null){
                    if(res != null) {
                        if(res.isSuccess()) {
                            // Only successful responses reach onApiSuccess, so the caller does not
                            // need to check the status again.
                            callback.onApiSuccess(res);
                        } else {
                            callback.onApiFailure(res.getCode(), res.getMsg());
                        }
                    } else {
                        callback.onApiFailure(HttpStatus.SC_BAD_GATEWAY, "连接服务器失败");
                    }
                }
            }
        };

        if (Build.VERSION.SDK_INT < 11) {
            task.execute();
        } else {
            task.executeOnExecutor(sExecutor);
        }
    }

    /**
     * Fire-and-forget statistics report. There is no callback, no cancellation, and the api's
     * result is discarded.
     */
    @Override
    public void reportUserEvent(final int statType, final int objectType, final long objectId, final long userId) {
        // Void for all three type parameters, since nothing is returned or delivered. No
        // onPostExecute is defined.
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                return request(voids);
            }

            protected Void request(Void... voids) {
                // Runs on the worker thread without cookies. Whatever reportUserEvent returns or
                // throws is not seen by the caller.
                api.reportUserEvent(statType, objectType, objectId, userId);
                return null;
            }
        };

        if (Build.VERSION.SDK_INT < 11) {
            task.execute();
        }
        else {
            task.executeOnExecutor(sExecutor);
        }
    }

    /**
     * Calls api.bindMini with the stored cookies and args. A null result logs an event and
     * reports a 502.
     */
    @Override
    public void bindMini(final ApiCallback2<LoginRespone> callback, final Object... args) {
        // Binds an account through bindMini with the stored cookies and args. The LoginRespone is
        // delivered whole.
        AsyncTask<Void, Void, LoginRespone> task = new AsyncTask<Void, Void, LoginRespone>() {
            @Override
            protected void onPostExecute(LoginRespone s) {
                deliver(s);
            }

            @Override
            protected LoginRespone doInBackground(Void... voids) {
                return request(voids);
            }

            protected LoginRespone request(Void... voids) {
                LoginRespone res = null;
                if(callback != null && callback.isCanceled()) {
                } else {
                    // args is forwarded unchanged after the cookies.
                    res = api.bindMini(getCookies(), args);
                }
                return res;
            }

            protected void deliver(LoginRespone res) {
                if(callback != null && callback.isCanceled()) {

                } else if(callback != null && res != null) {
                    callback.onApiSuccess(res);
                } else {
                  // Logged only when bindMini returned null, just before the 502 is reported.
                  AnalyticsUtil.logEvent(context,"userapi_error/bindMini", null);
                    callback.onApiFailure(HttpStatus.SC_BAD_GATEWAY, "连接服务器失败");
                }
            }
        };

        if (Build.VERSION.SDK_INT < 11) {
            task.execute();
        }
        else {
            task.executeOnExecutor(sExecutor);
        }
    }

    /**
     * Fetches recommended users with the stored cookies. Any non-null ApiResponse goes to
     * onApiSuccess whole.
     */
    @Override
    public void getRecommendUsers(final ApiCallback2<ApiResponse<UserRecommand>> callback) {
        AsyncTask<Void, Void, ApiResponse<UserRecommand>> task = new AsyncTask<Void, Void, ApiResponse<UserRecommand>>() {
            @Override
            protected void onPostExecute(ApiResponse<UserRecommand> apiResponse) {
                deliver(apiResponse);
            }

            @Override
            protected ApiResponse<UserRecommand> doInBackground(Void... voids) {
                return request(voids);
            }

            protected ApiResponse<UserRecommand> request(Void... voids) {
                ApiResponse<UserRecommand> res = null;
                if(callback != null && callback.isCanceled()) {

                } else {
                    // Only the cookies are sent, so the recommendations depend on whoever the
                    // stored cookies identify.
                    res = api.fetchRecommendedUsers(getCookies());
                }
                return res;
            }

            protected void deliver(ApiResponse<UserRecommand> res) {
                if(callback != null && callback.isCanceled()) {

                } else if(callback != null && res != null) {
                    callback.onApiSuccess(res);
                } else {
                    // The event name contains slashes and a trailing slash. It is passed to
                    // AnalyticsUtil exactly as written.
                    AnalyticsUtil.logEvent(context,"userapi_error/userRela/recom/", null);
                    callback.onApiFailure(HttpStatus.SC_BAD_GATEWAY, "连接服务器失败");
                }
            }
        };

        if (Build.VERSION.SDK_INT < 11) {
            task.execute();
        }
        else {
            task.executeOnExecutor(sExecutor);
        }
    }

    /**
     * The only method here besides bindYy that uses RemoteCall instead of its own AsyncTask.
     * callback is not final because the anonymous loader never reads it.
     */
    @Override
    public void bindQq(ApiCallback2<LoginRespone> callback, final Object... args) {
        // RemoteCall.whole receives the loader and the callback. How the call is scheduled and
        // delivered is decided there, not in this class.
        RemoteCall.whole(new RemoteCall<LoginRespone>() {
            @Override
            LoginRespone load() {
                // load() reads the cookies at the moment it runs and forwards args to bindQq.
                return api.bindQq(getCookies(), args);
            }
        }, callback);
    }

    /**
     * Same as bindQq, but load() calls api.bindYy with the stored cookies and args.
     */
    @Override
    public void bindYy(ApiCallback2<LoginRespone> callback, final Object... args) {
        RemoteCall.whole(new RemoteCall<LoginRespone>() {
            @Override
            LoginRespone load() {
                return api.bindYy(getCookies(), args);
            }
        }, callback);
    }
}
