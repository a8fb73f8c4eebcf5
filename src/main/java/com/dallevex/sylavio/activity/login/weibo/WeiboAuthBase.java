/*
 * Stores a context, app key and auth object for subclasses and gives them one request method,
 * which checks its arguments, adds authInfo.c() to the parameters as access_token and hands the
 * call to a new Weibo SDK runner.
 */
package com.dallevex.sylavio.activity.login.weibo;

import android.content.Context;
import android.text.TextUtils;

import com.sina.weibo.sdk.net.d;
import com.sina.weibo.sdk.net.f;

public abstract class WeiboAuthBase {
    private static final String LOG_TAG = WeiboAuthBase.class.getName();

    protected Context context;
    protected String appKey;
    protected com.sina.weibo.sdk.auth.b authInfo;
    
    public WeiboAuthBase(Context context, String appKey, com.sina.weibo.sdk.auth.b authInfo) {
        this.context = context;
        this.appKey = appKey;
        this.authInfo = authInfo;
    }
    
    protected void request(String url, f params, String httpMethod, d listener) {
        
        // On any null or empty argument, or a null authInfo, it only logs and returns, so the
        // listener is never called.
        if (authInfo == null || TextUtils.isEmpty(url) || 
                params == null || TextUtils.isEmpty(httpMethod) ||
                listener == null) {
            com.sina.weibo.sdk.b.d.c(LOG_TAG, "Argument error!");
            return;
        }
        
        // This changes the caller's params object, which keeps the access_token entry after the
        // call.
        params.a("access_token", authInfo.c());
        // A new runner is built from the stored context for every request.
        com.sina.weibo.sdk.net.a weiboRunner = new com.sina.weibo.sdk.net.a(context);
        weiboRunner.a(url, params, httpMethod, listener);
    }

}
