/*
 * Shows which YY and QQ accounts are bound and starts binding for either one. Tapping YY opens
 * UserBindYYActivity; tapping QQ starts login through the Tencent SDK. The login result comes back
 * through onActivityResult to loginListener, which saves the token and openid and fetches the QQ
 * profile. userInfoListener then calls the bindQq service with the token, nickname and openid, and
 * on success stores the QQ id and name on the application object. Failures log out of QQ and show
 * a toast, and handler message 4 is the shared failure step for the profile fetch.
 */
package com.dallevex.sylavio.activity.login;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.dallevex.sylavio.MyApplication;
import com.dallevex.sylavio.R;
import com.dallevex.sylavio.activity.base.BaseActionBarActivity;
import com.sylavio.app.api.ServiceRegistry;
import com.sylavio.core.cache.LogCache;
import com.sylavio.core.api.ApiCallback2;
import com.sylavio.model.entity.QQInfoRespone;
import com.sylavio.model.entity.loginentity.LoginRespone;
import com.sylavio.util.StringUtil;
import com.sylavio.util.ToastUtil;
import com.tencent.connect.UserInfo;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import org.json.JSONObject;

public class UserAccountActivity extends BaseActionBarActivity implements View.OnClickListener {

    /**
     * Kept as fields so onResume can make a bound row stop taking taps.
     */
    View yyLayout;
    View qqLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_account);

        ((TextView) findViewById(R.id.title)).setText(getResources().getString(R.string.user_account_msg));

        yyLayout = findViewById(R.id.user_account_yy_layout);
        yyLayout.setOnClickListener(this);
        qqLayout = findViewById(R.id.user_account_qq_layout);
        qqLayout.setOnClickListener(this);
    }


    /**
     * Runs on every return to this screen, so a binding made in UserBindYYActivity appears when
     * coming back. Each bound row shows the account name, stops taking taps and hides its arrow
     * icon. The QQ check tests the stored id but displays the stored QQ name.
     */
    @Override
    protected void onResume() {
        super.onResume();
        MyApplication myApplication = (MyApplication) getApplication();
        if (!StringUtil.isEmpty(myApplication.getYyAccount())) {
            ((TextView) findViewById(R.id.user_account_yy_status)).setText(getResources().getString(R.string.user_account_bound_yy) + myApplication.getYyAccount());
            yyLayout.setClickable(false);
            findViewById(R.id.yy_enter_icon).setVisibility(View.GONE);
        }

        if (!StringUtil.isEmpty(myApplication.getQqId())) {
            ((TextView) findViewById(R.id.user_account_qq_status)).setText(getResources().getString(R.string.user_account_bound_qq) + myApplication.getQq());
            qqLayout.setClickable(false);
            findViewById(R.id.qq_enter_icon).setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.user_account_yy_layout:
                startActivity(new Intent(this, UserBindYYActivity.class));
                break;
            case R.id.user_account_qq_layout:
                startQqLogin();
                break;
        }
    }


    /**
     * tencent is created on the first QQ tap and reused after that. accessToken and qqOpenId are
     * saved by loginListener and sent later by userInfoListener.
     */
    Tencent tencent;
    String accessToken;
    String qqOpenId;
    QQInfoRespone qqInfo;
    private void startQqLogin() {
        if (tencent == null) {
            tencent = Tencent.createInstance("YOUR_QQ_APP_ID", getApplicationContext());
        }
        LogCache.getInstance().append("loginbyqq", "login...");
        LogCache.getInstance().flush();
        // A still-valid session is logged out first, so login runs the full authorization in both
        // branches and reports through loginListener.
        if (!tencent.isSessionValid()) {
            tencent.login(UserAccountActivity.this, "all", loginListener);
        } else {
            tencent.logout(UserAccountActivity.this);
            tencent.login(UserAccountActivity.this, "all", loginListener);
        }
    }


    /**
     * Does nothing if QQ login was never started on this screen.
     */
    void logoutQq() {
        if (tencent != null) {

            tencent.logout(this);
        }
    }

    protected final String TAG = "UserAccountActivity";

    IUiListener loginListener = new IUiListener() {
        @Override
        public void onComplete(Object o) {
            JSONObject jsonResponse = (JSONObject) o;

            LogCache.getInstance().append("loginbyqq", "qq_listener::onComplete()");
            LogCache.getInstance().flush();
            // An empty JSON object ends here with a toast. If a key below is missing, getString
            // throws, and the catch prints the trace without showing a toast.
            if (jsonResponse != null && jsonResponse.length() == 0) {
                ToastUtil.showToast(getApplicationContext(), "返回为空,登录失败");
                return;
            }
            try {
                LogCache.getInstance().append("loginbyqq", "qq_listener::onComplete()-jsonResponse keys:" + jsonResponse.length());
                LogCache.getInstance().flush();
                String token = jsonResponse.getString("access_token");
                String expires = jsonResponse.getString("expires_in");
                String openId = jsonResponse.getString("openid");
                // The SDK gets the token and the profile is fetched only when all three values are
                // non-empty.
                if (!TextUtils.isEmpty(token) && !TextUtils.isEmpty(expires) && !TextUtils.isEmpty(openId)) {
                    tencent.setAccessToken(token, expires);
                    tencent.setOpenId(openId);
                    qqOpenId = openId;
                    accessToken = token;
                    UserInfo info = new UserInfo(UserAccountActivity.this, tencent.getQQToken());
                    // checkSession shows its own toast when it fails, so nothing more is shown
                    // here.
                    if (checkSession()) {
                        LogCache.getInstance().append("loginbyqq", "qq_listener::onComplete()-getUserInfo...");
                        LogCache.getInstance().flush();
                        info.getUserInfo(userInfoListener);
                    }
                } else {
                    // Logs which of the three values came back empty.
                    StringBuilder sd = new StringBuilder();
                    sd.append("openId:").append(StringUtil.isEmpty(openId) ? "null" : openId);
                    sd.append("expires:").append(StringUtil.isEmpty(expires) ? "null" : expires);
                    // the token value itself is kept out of the log
                    sd.append("token:").append(StringUtil.isEmpty(token) ? "null" : "set");
                    LogCache.getInstance().append("loginbyqq", "qq_listener::onComplete()-" + sd.toString());
                    LogCache.getInstance().flush();
                    ToastUtil.showToast(getApplicationContext(), "授权登录失败");
                }
            } catch (Exception e) {
                e.printStackTrace();

            }
        }

        // Returns false without a toast when tencent is null. Otherwise it returns true only for a
        // valid session that has an openid, and shows a toast when it returns false.
        public boolean checkSession() {
            boolean sessionValid = false;
            if (tencent != null) {
                if (tencent.isSessionValid() && tencent.getQQToken().getOpenId() != null)
                    sessionValid = true;
                else
                    sessionValid = false;
                if (!sessionValid) {
                    android.widget.Toast.makeText(getApplicationContext(), "login and get openId first, please!", Toast.LENGTH_SHORT).show();
                }
            }
            return sessionValid;
        }

        @Override
        public void onError(UiError uiError) {
            LogCache.getInstance().append("loginbyqq", "qq_listener-onError");
            LogCache.getInstance().flush();
            Toast.makeText(getApplicationContext(), "QQ授权登录失败", Toast.LENGTH_SHORT).show();
            Log.e(TAG, "onError code:" + uiError.errorCode + ", msg:"
                    + uiError.errorMessage + ", detail:" + uiError.errorDetail);
        }

        @Override
        public void onCancel() {
            LogCache.getInstance().append("loginbyqq", "qq_listener::onCancel()");
            LogCache.getInstance().flush();
            Toast.makeText(UserAccountActivity.this.getApplicationContext(), "已取消QQ授权登录", Toast.LENGTH_SHORT).show();
        }
    };

    IUiListener userInfoListener = new IUiListener() {
        @Override
        public void onComplete(Object o) {
            // Gson reads the profile JSON again. A null result or a nonzero ret counts as failure:
            // this toast is shown, then message 4 logs out and shows a second, bind-failure toast.
            JSONObject response = (JSONObject) o;
            Gson gson = new Gson();
            qqInfo = gson.fromJson(response.toString(), new TypeToken<QQInfoRespone>() {
            }.getType());
            if (qqInfo == null || qqInfo.getRet() != 0) {
                Toast.makeText(UserAccountActivity.this.getApplicationContext(), getResources().getString(R.string.get_qq_info_fail), Toast.LENGTH_SHORT).show();
                handler.sendEmptyMessage(4);
                return;
            }
            // Alternating key/value pairs: the token and openid come from loginListener, the
            // nickname from the fetched profile.
            Object[] params = new Object[]{"accessToken", accessToken, "qq", qqInfo.getNickname(), "qqId", qqOpenId};
            ServiceRegistry.getUserService().bindQq(new ApiCallback2() {

                @Override
                public void onApiSuccess(Object o) {
                    handleLoginResult((LoginRespone) o);
                }

                // The service call is treated as cancelled once the activity is finishing.
                @Override
                public boolean isCanceled() {
                    return UserAccountActivity.this.isFinishing();
                }

                @Override
                public void onApiFailure(int i, String s) {
                    logoutQq();
                    if (!UserAccountActivity.this.isFinishing()) {
                        Toast.makeText(UserAccountActivity.this.getApplicationContext(), s, Toast.LENGTH_SHORT).show();
                    }
                }

                // Code 200 means bound: the returned QQ id and name go on the application object,
                // and the status text is refreshed. Any other result, including null, logs out and
                // shows the server message, or a fixed message when that is empty or missing.
                public void handleLoginResult(LoginRespone respone) {
                    if (UserAccountActivity.this.isFinishing()) {
                        return;
                    }
                    if (respone != null && respone.getCode() == 200) {
                        com.sylavio.model.entity.loginentity.UserInfo userInfo = respone.getResult().getUserSimple();
                        ((MyApplication) getApplication()).setQqId(userInfo.getQqId());
                        ((MyApplication) getApplication()).setQq(userInfo.getQq());
                        refreshQqBinding();
                    } else {
                        logoutQq();
                        if (respone != null && !StringUtil.isEmpty(respone.getMsg())) {

                            Toast.makeText(UserAccountActivity.this.getApplicationContext(), respone.getMsg(), Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(UserAccountActivity.this.getApplicationContext(), getResources().getString(R.string.user_account_bind_fail), Toast.LENGTH_SHORT).show();
                        }
                    }
                }

            }, params);

        }

        @Override
        public void onError(UiError uiError) {
            // Uses the same failure step as a bad profile response.
            handler.sendEmptyMessage(4);
            Log.e(TAG, uiError.toString());
        }

        @Override
        public void onCancel() {

        }
    };

    private Handler handler = new Handler() {

        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                // Shared failure step for the profile fetch: ends the QQ session and shows the
                // bind-failure text.
                case 4:
                    logoutQq();
                    Toast.makeText(UserAccountActivity.this.getApplicationContext(), getResources().getString(R.string.user_account_bind_fail), Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };

    /**
     * Updates only the status text. The row's clickability and arrow icon change on the next
     * onResume.
     */
    protected void refreshQqBinding() {
        MyApplication myApplication = (MyApplication) getApplication();
        if (!StringUtil.isEmpty(myApplication.getQqId())) {
            ((TextView) findViewById(R.id.user_account_qq_status)).setText(getResources().getString(R.string.user_account_bound_qq) + myApplication.getQq());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Logs every result before dispatch, using the intent's action or "null".
        LogCache.getInstance().append("login", "-->onActivityResult " + requestCode
                + " resultCode=" + resultCode + ", intent:" + (data == null ? "null" : data.getAction()));
        LogCache.getInstance().flush();
        // request codes used by the QQ SDK for login results
        if (requestCode == 11101 || requestCode == 10102) {
            // Hands the result to the SDK, which reports it to loginListener as complete, error or
            // cancel.
            Tencent.onActivityResultData(requestCode, resultCode, data, loginListener);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
