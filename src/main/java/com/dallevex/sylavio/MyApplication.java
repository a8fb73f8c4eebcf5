/*
 * Application object that boots the app in its main process and keeps the signed-in user's state.
 * onPreInit restores the cached UserInfo from the user_info preferences and derives the public
 * level, badge and medal fields from it. initTasks wires the API objects into ApiHolder and
 * ServiceRegistry and sets up image loading, toasts, helpers and WeChat, while executeTask runs
 * three numbered start tasks. Login state is split between the in-memory userInfo and preference
 * keys such as the login flag, token and bound accounts, and the session cookies live in a second
 * preferences file; logout wipes both files.
 */
package com.dallevex.sylavio;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Process;

import com.dallevex.sylavio.mcfloat.FloatContext;
import com.dallevex.sylavio.api.Api;
import com.dallevex.sylavio.oss.OssTokenResult;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jakewharton.picasso.OkHttp3Downloader;
import com.squareup.picasso.Picasso;
import com.sylavio.app.api.ApiHolder;
import com.sylavio.app.api.ServiceRegistry;
import com.sylavio.app.helper.CacheCleanTask;
import com.sylavio.app.helper.UserSettingsSyncTask;
import com.sylavio.app.util.GameToolUtils;
import com.sylavio.app.util.GameUtils;
import com.sylavio.base.BaseApp;
import com.sylavio.core.cache.LogCache;
import com.sylavio.core.channel.AppPrefs;
import com.sylavio.core.channel.DeviceToolUtils;
import com.sylavio.core.remote.AdRepository;
import com.sylavio.core.remote.CommunityApiClient;
import com.sylavio.core.remote.FavoriteApiClient;
import com.sylavio.core.remote.HeadlineRepository;
import com.sylavio.core.remote.McResourceRepository;
import com.sylavio.core.remote.MessageApiClient;
import com.sylavio.core.remote.PersonalWorkApiClient;
import com.sylavio.core.remote.UserApiClient;
import com.sylavio.core.remote.VideoRemoteSource;
import com.sylavio.core.request.ArticleService;
import com.sylavio.core.request.CommentService;
import com.sylavio.model.entity.StarUserTabEntity;
import com.sylavio.model.entity.loginentity.Medal;
import com.sylavio.model.entity.loginentity.UserInfo;
import com.sylavio.netapi.http.HttpEngine;
import com.sylavio.persistence.DatabaseHelper;
import com.sylavio.pesdk.mcfloat.util.LauncherUtil;
import com.sylavio.util.NetToolUtil;
import com.sylavio.util.ToastUtil;
import com.sylavio.util.network.HttpClientHolder;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.umeng.message.PushAgent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.HttpUrl;

/**
 * The application: starts the app's parts, and holds the signed-in user and the session that
 * every request carries.
 */
public class MyApplication extends BaseApp {
    /**
     * Preference file holding the login flag, the userInfo JSON, the token, the login type and the
     * bound-account keys; logout clears all of it.
     */
    private static final String USER_PREFS = "user_info";
    /**
     * Preference file whose every entry getCookies returns as a session cookie.
     */
    private static final String COOKIE_PREFS = "user_cookie";
    private static final String OSS_ENDPOINT = "http://oss.example";
    private static final String OSS_BUCKET = "sylavio";

    /**
     * Set in onPreInit, so getInstance and getContext return null before that runs.
     */
    private static MyApplication instance;

    public static int avatarReviewMode;
    public static List<StarUserTabEntity> starUserTabs;

    /**
     * Created and registered in initTasks; null until then.
     */
    public IWXAPI wxApi;
    /**
     * updateUserFields recomputes these three fields from userInfo on each user change.
     */
    public String authTypeImgUrl;
    public int userLevel;
    public Collection<String> medalIds;

    /**
     * Null when no user is cached; most getters below then return null, 0 or false.
     */
    private UserInfo userInfo;

    public static MyApplication getInstance() {
        return instance;
    }

    public static Context getContext() {
        return instance;
    }

    @Override
    protected void onPreInit() {
        // Assigned first so that code reached from the later steps can already use getInstance.
        instance = this;
        // A missing key yields null and Gson returns null for a null string, so a fresh install
        // starts with no user.
        userInfo = new Gson().fromJson(getUserPrefs().getString("userInfo", null), UserInfo.class);
        updateUserFields();
    }

    @Override
    public boolean needsBootstrap() {
        // Only the main process, the one named after the package, runs the start-up; a name that
        // cannot be found is treated as the main process.
        String processName = DeviceToolUtils.getProcessName(this, Process.myPid());
        return processName == null || processName.equals(getPackageName());
    }

    @Override
    public int getTaskCount() {
        // Matches the three indexes, 0 to 2, that executeTask handles.
        return 3;
    }

    @Override
    public int getTaskMask() {
        return 0x7;
    }

    @Override
    public void initTasks() {
        registerApis();
        // Picasso downloads images through the shared OkHttp client from HttpClientHolder.
        Picasso.setSingletonInstance(new Picasso.Builder(this).downloader(new OkHttp3Downloader(HttpClientHolder.client)).build());
        ToastUtil.init(getPackageName(), this);
        GameUtils.setAppContext(this);
        GameToolUtils.setAppContext(this);
        LogCache.getInstance().setContext(this);
        FloatContext.initContext(this);
        DeviceToolUtils.init(this);
        // The same id is used to create and to register the WeChat API; LoginActivity sends its
        // auth request through wxApi.
        wxApi = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID");
        wxApi.registerApp("YOUR_WX_APP_ID");
    }

    /**
     * Each of the nine local objects is registered twice, once through an ApiHolder setter and
     * once through a ServiceRegistry setter, so both registries hand out the same instance; the
     * community and personal-work clients go to ApiHolder only.
     */
    private void registerApis() {
        HeadlineRepository headlines = new HeadlineRepository(this);
        ArticleService articles = new ArticleService(this);
        FavoriteApiClient favorites = new FavoriteApiClient(this);
        CommentService comments = new CommentService(this);
        AdRepository ads = new AdRepository(this);
        UserApiClient users = new UserApiClient(this);
        McResourceRepository resources = new McResourceRepository(this);
        MessageApiClient messages = new MessageApiClient(this);
        VideoRemoteSource videos = new VideoRemoteSource(this);
        ApiHolder.setLoginApi(headlines);
        ApiHolder.setAccountApi(articles);
        ApiHolder.setGameApi(favorites);
        ApiHolder.setFriendApi(comments);
        ApiHolder.setAdApi(ads);
        ApiHolder.setUserApi(users);
        ApiHolder.setResourceApi(resources);
        ApiHolder.setMessageApi(messages);
        ApiHolder.setCommunityApi(new CommunityApiClient(this));
        ApiHolder.setPersonalWorkspaceApi(new PersonalWorkApiClient(this));
        ApiHolder.setVideoApi(videos);
        ServiceRegistry.setHeadlineService(headlines);
        ServiceRegistry.setArticleService(articles);
        ServiceRegistry.setFavoriteService(favorites);
        ServiceRegistry.setCommentService(comments);
        ServiceRegistry.setAdService(ads);
        ServiceRegistry.setUserService(users);
        ServiceRegistry.setResourceService(resources);
        ServiceRegistry.setMessageService(messages);
        ServiceRegistry.setVideoService(videos);
    }

    @Override
    public void executeTask(int index) {
        switch (index) {
            case 0:
                // Called for its side effect of creating the database singleton; the returned
                // helper is not kept.
                DatabaseHelper.getInstance(this);
                PushAgent.getInstance(this).register();
                // Set last, after the database and push registration, so shouldRefreshMessages
                // reports true only once this task has finished.
                AppPrefs.initialized = true;
                break;
            case 1:
                new CacheCleanTask().run();
                break;
            case 2:
                new UserSettingsSyncTask().run();
                break;
        }
    }

    private SharedPreferences getUserPrefs() {
        return getSharedPreferences(USER_PREFS, MODE_PRIVATE);
    }

    /**
     * Both the stored flag and a loaded userInfo are required, so a login flag left without user
     * data counts as signed out.
     */
    public boolean isLoggedIn() {
        return getUserPrefs().getBoolean("login", false) && userInfo != null;
    }

    public void setLogin(boolean login) {
        getUserPrefs().edit().putBoolean("login", login).commit();
    }

    public void setUserInfo(UserInfo info) {
        userInfo = info;
        // Gson writes the text null for a null info, which onPreInit reads back as no user.
        SharedPreferences.Editor editor = getUserPrefs().edit().putString("userInfo", new Gson().toJson(info));
        // The bound-account keys are only touched for a non-null user; setting null leaves the
        // stored yyId, qq and qqId as they were.
        if (info != null) {
            // the accounts bound to this user, as the server knows them
            putIfSet(editor, "yyId", info.getYy());
            putIfSet(editor, "qq", info.getQq());
            putIfSet(editor, "qqId", info.getQqId());
        }
        editor.commit();
        // Keeps authTypeImgUrl, userLevel and medalIds in step with the new user.
        updateUserFields();
    }

    /**
     * A null or empty value removes the key instead of storing it, so getYyAccount, getQq and
     * getQqId then return null.
     */
    private static void putIfSet(SharedPreferences.Editor editor, String key, String value) {
        if (value != null && value.length() > 0) {
            editor.putString(key, value);
        } else {
            editor.remove(key);
        }
    }

    private void updateUserFields() {
        authTypeImgUrl = userInfo == null ? null : userInfo.authTypeImgUrl;
        // No user or no grade score gives level 0.
        userLevel = userInfo == null || userInfo.gradeScore == null ? 0 : userInfo.gradeScore.grade;
        // A new list on each call; each medal id becomes text, for example id 7 becomes "7", and
        // an absent medal list leaves it empty.
        medalIds = new ArrayList<String>();
        if (userInfo != null && userInfo.medals != null) {
            for (Medal medal : userInfo.medals) {
                medalIds.add(String.valueOf(medal.id));
            }
        }
    }

    /**
     * Signs the user out here and forgets the session; the caller refreshes its screens.
     */
    public void logout(Context context) {
        setLogin(false);
        userInfo = null;
        // Clears every key of the user file, including the token, login type, bound accounts and
        // game account, not only the login flag.
        getUserPrefs().edit().clear().commit();
        // Dropping the cookie file ends the session that getCookies and getOssToken send.
        getSharedPreferences(COOKIE_PREFS, MODE_PRIVATE).edit().clear().commit();
        // With userInfo null the derived fields become null, 0 and an empty list.
        updateUserFields();
    }

    /**
     * A failed login leaves no half-signed-in state behind.
     */
    public void handleLoginFailure(Activity activity) {
        logout(activity);
    }

    public long getLoginUserId() {
        // 0 stands for no signed-in user.
        return userInfo == null ? 0 : userInfo.userId;
    }

    public String getNickName() {
        return userInfo == null ? null : userInfo.nickName;
    }

    public String getAvatarUrl() {
        return userInfo == null ? null : userInfo.avatarUrl;
    }

    public String getSignature() {
        return userInfo == null ? null : userInfo.signature;
    }

    public String getUserAuth() {
        return userInfo == null ? null : userInfo.getUserAuth();
    }

    public boolean isAuthed() {
        return userInfo != null && userInfo.isAuthed();
    }

    /**
     * A VIP carries permission items; nobody else does.
     */
    public boolean isVip() {
        // isLoggedIn has already checked that userInfo is non-null, so the field reads cannot fail
        // here; an empty code string counts as no permission.
        return isLoggedIn() && userInfo.permItemCodeStr != null && userInfo.permItemCodeStr.length() > 0;
    }

    /**
     * The token the user signed in with (a YY ticket, a WeChat access token), sent with requests.
     */
    public String getToken() {
        return getUserPrefs().getString("token", null);
    }

    public void setTicket(String ticket) {
        // Stored under the same token key that getToken reads; LoginActivity passes the QQ access
        // token here.
        getUserPrefs().edit().putString("token", ticket).commit();
    }

    /**
     * The session cookies that the login reply set; a new map each call.
     */
    public Map<String, String> getCookies() {
        Map<String, String> cookies = new HashMap<String, String>();
        // String.valueOf turns non-text values into text, for example a stored int 5 becomes "5".
        for (Map.Entry<String, ?> entry : getSharedPreferences(COOKIE_PREFS, MODE_PRIVATE).getAll().entrySet()) {
            cookies.put(entry.getKey(), String.valueOf(entry.getValue()));
        }
        return cookies;
    }

    public String getLoginType() {
        return getUserPrefs().getString("loginType", null);
    }

    public void setLoginType(String loginType) {
        getUserPrefs().edit().putString("loginType", loginType).commit();
    }

    /**
     * The YY account bound to this user.
     */
    public String getYyAccount() {
        return getUserPrefs().getString("yyId", null);
    }

    public void setPassport(String passport) {
        getUserPrefs().edit().putString("passport", passport).commit();
    }

    public void setYyId(String yyId) {
        getUserPrefs().edit().putString("yyId", yyId).commit();
    }

    public void setYyUid(String yyUid) {
        getUserPrefs().edit().putString("yyUid", yyUid).commit();
    }

    public String getQq() {
        return getUserPrefs().getString("qq", null);
    }

    public void setQq(String qq) {
        getUserPrefs().edit().putString("qq", qq).commit();
    }

    public String getQqId() {
        return getUserPrefs().getString("qqId", null);
    }

    public void setQqId(String qqId) {
        getUserPrefs().edit().putString("qqId", qqId).commit();
    }

    /**
     * The game account bound to this user, 0 when none.
     */
    public long getMiniId() {
        return getUserPrefs().getLong("miniId", 0);
    }

    public String getMiniName() {
        return getUserPrefs().getString("miniName", null);
    }

    public void setMiniUser(long miniId, String miniName) {
        // Id and name are written together in one commit.
        getUserPrefs().edit().putLong("miniId", miniId).putString("miniName", miniName).commit();
    }

    /**
     * Push messages are on when the user's (or, signed out, the device's) master switch is.
     */
    public boolean isServiceEnabled() {
        SharedPreferences prefs = LauncherUtil.getPrefs(MODE_PRIVATE);
        // Signed-in and signed-out states read separate keys, each defaulting to 1 (on) when never
        // set; for example, a signed-out device with MessagePushNotifyNotLogin at 0 gives false
        // even when MessagePushNotify is 1.
        return isLoggedIn() ? prefs.getInt("MessagePushNotify", 1) == 1 : prefs.getInt("MessagePushNotifyNotLogin", 1) == 1;
    }

    public void enableServices(Context context) {
        PushAgent.getInstance(context).enable(null);
    }

    public void disableServices(Context context) {
        PushAgent.getInstance(context).disable(null);
    }

    public void bindUser(long userId) {
        // Tags this device in the push service with the user id as an alias of type userId.
        PushAgent.getInstance(this).addAlias(String.valueOf(userId), "userId");
    }

    /**
     * The message markers are refreshed on return to the main screen once the start is done.
     */
    public boolean shouldRefreshMessages() {
        return AppPrefs.initialized;
    }

    public boolean isReportEnabled() {
        return AppPrefs.getAppReportOpen(this) == 1;
    }

    /**
     * The host that serves a path of the plain API (dallevex.api.Api), as HttpEngine routes it.
     */
    public String getApiHost(String url) {
        // HttpEngine turns the path into a full URL, and OkHttp parses out its host name.
        return HttpUrl.parse(HttpEngine.buildUrl(url)).host();
    }

    public <E> Api.ApiResponse parseResponse(String response, Class<E> clz) {
        // Builds the runtime type ApiResponse<E> so that the result field is parsed as clz; the
        // raw cast drops the type argument.
        return (Api.ApiResponse) Api.fromJson(response, TypeToken.getParameterized(Api.ApiResponse.class, clz).getType());
    }

    public <T extends Api.ApiResult> Api.ApiResponse<T> parseApiResult(String response, Class<T> clz) {
        // The same parse, with the result narrowed to ApiResult types.
        return parseResponse(response, clz);
    }

    /**
     * A short-lived upload credential for the picture store, fetched each time; null when the
     * server gives none.
     */
    public OssTokenResult getOssToken() {
        // Sends the stored session cookies with the request.
        Api.ApiResponse<OssTokenResult> response = Api.getResult(OssTokenResult.class, "/oss/stsToken", getCookies());
        // A null response and a response that is not ok both give null.
        return response != null && response.isOk() ? response.result : null;
    }

    public String getOssEndpoint() {
        return OSS_ENDPOINT;
    }

    public String getBucketName() {
        return OSS_BUCKET;
    }

    public boolean isTestServer() {
        return NetToolUtil.testEnvironment.equals(NetToolUtil.environment);
    }

    public String getChannelName() {
        return AppPrefs.getChannel(this);
    }
}
