/*
 * Sends a login request of a given type through the user API and applies the result to the
 * application object. A lazily created single instance holds the listener set, and callers
 * register with addListener before calling one of the login overloads from a live Activity. On
 * code 200 or 201 with a user in the result, the callback stores the user, marks the app as logged
 * in, starts settings sync, notifies listeners and closes the Activity; for 201 it first opens
 * LoginSettingActivity. Any other response, or an API failure, shows a toast and calls
 * handleLoginFailure.
 */
package com.dallevex.sylavio.activity.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.widget.Toast;

import com.dallevex.sylavio.MyApplication;
import com.dallevex.sylavio.R;
import com.sylavio.app.api.ApiHolder;
import com.sylavio.app.task.SettingsSyncThread;
import com.sylavio.app.util.AppCommonUtil;
import com.sylavio.core.api.ApiCallback2;
import com.sylavio.core.cache.LogCache;
import com.sylavio.model.Constant;
import com.sylavio.model.entity.loginentity.LoginRespone;
import com.sylavio.model.entity.loginentity.UserInfo;
import com.sylavio.util.AnalyticsUtil;
import com.sylavio.util.StringUtil;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class LoginManager {

    /**
     * A HashSet holds each listener once and notifies them in no set order; listeners stay
     * referenced until removeListener is called.
     */
    private Set<LoginListener> listeners = new HashSet<>();

    private LoginManager() {
    }

    private static LoginManager instance;

    /**
     * The null check and the assignment are not synchronized, so there is only one instance as
     * long as every call comes from the same thread.
     */
    public static LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    /**
     * 登录状态监听器
     */
    public interface LoginListener {
        /**
         * 用户登录状态发生改变
         */
        void onLoginChanged();
    }

    public interface LoginCallback {
        /**
         * 登录请求执行成功，不代表最终登录成功
         */
        void onLoginSuccess();

        /**
         * 登录请求执行失败
         */
        void onLoginFailure();
    }

    public void addListener(LoginListener listener) {
        // Null listeners are ignored, and adding the same listener twice keeps a single entry.
        if (listener != null && !listeners.contains((listener))) {
            listeners.add(listener);
        }
    }

    public void removeListener(LoginListener listener) {
        listeners.remove(listener);
    }

    /**
     * Iterates the live set, so a listener must not call addListener or removeListener from inside
     * onLoginChanged; doing so would modify the set during iteration.
     */
    private void notifyListeners() {
        if (listeners == null || listeners.size() < 1) return;
        for (LoginListener listener : listeners) {
            if (listener != null) {
                listener.onLoginChanged();
            }
        }
    }

    /**
     * 第三方登录
     *
     * @param activity activity
     * @param type     open type
     * @param args     arguments
     * @param callback login callback
     */
    public void login(final Activity activity, final int type, Object[] args, LoginCallback callback) {
        // Passes a null third-party avatar URL, so a 201 response opens LoginSettingActivity
        // without the thirdHeadUrl extra.
        login(activity, type, args, null, callback);
    }


    /**
     * 第三方登录
     *
     * @param activity       activity
     * @param type           open type
     * @param args           arguments
     * @param thirdHeadUrl   third-party headportrait, can be null
     * @param loginCallback  login callback
     */
    public void login(final Activity activity, final int type, Object[] args, final String thirdHeadUrl, final LoginCallback loginCallback) {
        // type selects the API login method and later the stored login-type string; args is passed
        // to loginByType unchanged, after the callback.
        ApiHolder.getUserApi().loginByType(type,  new ApiCallback2() {
            @Override
            public void onApiSuccess(Object respResult) {
                onLoginResponse((LoginRespone) respResult);
            }

            @Override
            public boolean isCanceled() {
                // Reports the request as canceled when the Activity is null or finishing, the same
                // test both result handlers repeat before touching the UI.
                return activity == null || activity.isFinishing();
            }

            public void onLoginResponse(LoginRespone respResult) {
                // Checked again because the Activity may have begun finishing while the request
                // was in flight; everything below uses it for toasts, intents and finish().
                if (activity == null || activity.isFinishing()) return;
                // onLoginSuccess is called before the response is validated, so it also fires for
                // a response that ends in handleLoginFailure.
                if (loginCallback != null) {
                    loginCallback.onLoginSuccess();
                }
                LogCache.getInstance().append("login", "loginSuccessRequest-onApiSuccess code:" + (respResult == null ? "null" : String.valueOf(respResult.getCode())));
                LogCache.getInstance().flush();
                MyApplication mAppContext = MyApplication.getInstance();
                // A response counts as a success only when it is non-null, has a result and a
                // userSimple, and has code 200 or 201; for example, code 200 with a null
                // userSimple takes this failure branch.
                if (respResult == null
                        || respResult.getResult() == null
                        || respResult.getResult().getUserSimple() == null
                        || !(respResult.getCode() == 200 || respResult.getCode() == 201)) {

                    // The toast and the log sit inside the try so that an exception there still
                    // lets handleLoginFailure run afterwards.
                    try {
                        Toast.makeText(activity.getApplicationContext(),
                                respResult == null ? activity.getResources().getString(R.string.login_error) : respResult.getMsg(),
                                Toast.LENGTH_SHORT).show();
                        LogCache.getInstance().append("login", "loginSuccessRequest-onApiSuccess not 200 or 201, msg:" + (StringUtil.isEmpty(respResult.getMsg()) ? "null" : respResult.getMsg()));
                        LogCache.getInstance().flush();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    mAppContext.handleLoginFailure(activity);
                } else {
                    UserInfo userInfo = respResult.getResult().getUserSimple();
                    // Only types 11 to 14 set a login-type string; any other type leaves the
                    // previously stored value, which is then reported in the analytics event.
                    switch (type) {
                        case 13:
                            mAppContext.setLoginType("qq");
                            break;
                        case 12:
                            mAppContext.setLoginType("wx");
                            break;
                        case 11:
                            mAppContext.setLoginType("yy");
                            break;
                        case 14:
                            mAppContext.setLoginType("wb");
                            break;
                    }
                    // success
                    try {
                        // UID is set first, so it stays set even if the mini-user or analytics
                        // calls below throw.
                        Constant.UID = userInfo.userId;
                        if (respResult.getCode() == 201) {
                        }
                        Map<String, String> pro = new HashMap<>();
                        pro.put("loginType", mAppContext.getLoginType());
                        mAppContext.setMiniUser(userInfo.miniId, userInfo.miniName);
                        AnalyticsUtil.logEventWithParams(activity, "user_login_sucess", pro);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // These calls are outside the try and run even when it threw; setLogin(true)
                    // comes before notifyListeners so that listeners already see the logged-in
                    // state.
                    mAppContext.setUserInfo(userInfo);
                    mAppContext.setLogin(true);
                    AppCommonUtil.syncReviewStatus();
                    new SettingsSyncThread().start();
                    LoginManager.this.notifyListeners();
                    // Code 201 routes to LoginSettingActivity, passing the nickname and avatar
                    // URLs that are non-empty; code 200 simply closes the Activity.
                    if (respResult.getCode() == 201) {
                        Intent intent = new Intent(activity, LoginSettingActivity.class);
                        if (!StringUtil.isEmpty(userInfo.nickName)) {
                            intent.putExtra("username", userInfo.nickName);
                        }
                        if (!StringUtil.isEmpty(userInfo.avatarUrl)) {
                            intent.putExtra("headurl", userInfo.avatarUrl);
                        }
                        if (!StringUtil.isEmpty(thirdHeadUrl)) {
                            intent.putExtra("thirdHeadUrl", thirdHeadUrl);
                        }
                        activity.startActivity(intent);
                        // The Activity finishes 200 ms after startActivity rather than at once;
                        // new Handler() binds to the calling thread's looper, so that thread must
                        // have one.
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                activity.finish();
                            }
                        }, 200);
                    } else {
                        activity.finish();
                    }
                }
            }

            @Override
            public void onApiFailure(int code, String msg) {
                // The same guard as on the success path: when the Activity is gone, nothing runs,
                // not even the failure callback.
                if (activity == null || activity.isFinishing()) {
                    return;
                }
                if (loginCallback != null) {
                    loginCallback.onLoginFailure();
                }
                try {
                    // handleLoginFailure runs first inside the try, so an exception from it skips
                    // the toast and the log entry.
                    MyApplication.getInstance().handleLoginFailure(activity);
                    Toast.makeText(activity.getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
                    LogCache.getInstance().append("login", "loginSuccessRequest-onApiFailure arg1:" + msg);
                    LogCache.getInstance().flush();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }, args);
    }
}
