package com.tencent.connect;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.sylavio.util.network.HttpClientHolder;
import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

import org.json.JSONObject;

import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Stand-in for the QQ connect SDK's profile request (QQ sign-in is not rebuilt): it asks the QQ
 * open API's get_user_info for the signed-in token and hands the JSON reply to the listener on the
 * main thread. It goes through the app's HTTP client, so the server setting applies.
 */
public class UserInfo {
    private static final String GET_USER_INFO = "https://graph.qq.com/user/get_user_info";

    private final QQToken token;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public UserInfo(Context context, QQToken token) {
        this.token = token;
    }

    public void getUserInfo(final IUiListener listener) {
        final HttpUrl url = HttpUrl.parse(GET_USER_INFO).newBuilder()
                .addQueryParameter("access_token", token.getAccessToken())
                .addQueryParameter("oauth_consumer_key", token.getAppId())
                .addQueryParameter("openid", token.getOpenId())
                .addQueryParameter("format", "json")
                .build();
        new Thread(new Runnable() {
            @Override
            public void run() {
                Object result;
                try {
                    Response response = HttpClientHolder.client.newCall(new Request.Builder().url(url).get().build()).execute();
                    try {
                        if (!response.isSuccessful()) {
                            result = new UiError(-2, "HTTP " + response.code(), null);
                        } else {
                            result = new JSONObject(response.body().string());
                        }
                    } finally {
                        response.close();
                    }
                } catch (Exception e) {
                    result = new UiError(-3, e.getMessage(), null);
                }
                final Object reply = result;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (reply instanceof UiError) {
                            listener.onError((UiError) reply);
                        } else {
                            listener.onComplete(reply);
                        }
                    }
                });
            }
        }).start();
    }
}
