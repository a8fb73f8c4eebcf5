package com.tencent.tauth;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.connect.auth.QQToken;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the QQ connect SDK's entry class (QQ sign-in and share are not rebuilt). As on a
 * phone, login and share open the QQ app for a result (request codes 11101, 10103, 10104) and
 * fail when QQ is not installed; the result then comes back through onActivityResultData, which
 * reads the QQ app's reply ("key_response" JSON, or "key_error_code"/"key_error_msg") and passes
 * it to the listener. It signs nobody in to the app: the token and openid go to the app, which
 * binds or logs in at its own backend.
 */
public class Tencent {
    private static final String QQ_PACKAGE = "com.tencent.mobileqq";
    private static final String QQ_AGENT = "com.tencent.open.agent.AgentActivity";
    private static final int REQUEST_LOGIN = 11101;
    private static final int REQUEST_SHARE_QQ = 10103;
    private static final int REQUEST_SHARE_QZONE = 10104;
    private static final int ERROR_NOT_INSTALLED = -6;

    private final QQToken token;

    private Tencent(String appId) {
        token = new QQToken(appId);
    }

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent(appId);
    }

    public boolean isSessionValid() {
        return token.isSessionValid();
    }

    public QQToken getQQToken() {
        return token;
    }

    public void setAccessToken(String accessToken, String expiresIn) {
        token.setAccessToken(accessToken, expiresIn);
    }

    public void setOpenId(String openId) {
        token.setOpenId(openId);
    }

    public void logout(Context context) {
        token.setAccessToken(null, "0");
        token.setOpenId(null);
    }

    public int login(Activity activity, String scope, IUiListener listener) {
        Bundle params = new Bundle();
        params.putString("scope", scope);
        return openQq(activity, "action_login", params, REQUEST_LOGIN, listener) ? 0 : -1;
    }

    public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
        openQq(activity, "action_share", params, REQUEST_SHARE_QQ, listener);
    }

    public void shareToQzone(Activity activity, Bundle params, IUiListener listener) {
        openQq(activity, "action_share_qzone", params, REQUEST_SHARE_QZONE, listener);
    }

    public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
        if (listener == null) {
            return false;
        }
        if (resultCode != Activity.RESULT_OK || data == null) {
            listener.onCancel();
            return true;
        }
        int errorCode = data.getIntExtra("key_error_code", 0);
        if (errorCode != 0) {
            listener.onError(new UiError(errorCode, data.getStringExtra("key_error_msg"),
                    data.getStringExtra("key_error_detail")));
            return true;
        }
        String response = data.getStringExtra("key_response");
        try {
            listener.onComplete(response == null ? new JSONObject() : new JSONObject(response));
        } catch (JSONException e) {
            listener.onError(new UiError(-4, "服务器返回数据格式有误!", response));
        }
        return true;
    }

    private boolean openQq(Activity activity, String action, Bundle params, int requestCode, IUiListener listener) {
        Intent intent = new Intent();
        intent.setComponent(new ComponentName(QQ_PACKAGE, QQ_AGENT));
        intent.putExtra("key_action", action);
        intent.putExtra("key_params", params);
        intent.putExtra("key_appid", token.getAppId());
        if (intent.resolveActivity(activity.getPackageManager()) == null) {
            if (listener != null) {
                listener.onError(new UiError(ERROR_NOT_INSTALLED, "QQ is not installed", null));
            }
            return false;
        }
        activity.startActivityForResult(intent, requestCode);
        return true;
    }
}
