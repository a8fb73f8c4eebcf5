/*
 * Implements interface c with three a overloads. Only the Bundle overload acts: it keeps
 * b.a(bundle) in authToken and logs the bundle's "code" value when authToken.a() is false.
 */
package com.dallevex.sylavio.share;

import android.os.Bundle;

import com.sylavio.util.LogUtil;
import com.sina.weibo.sdk.auth.b;
import com.sina.weibo.sdk.auth.c;
import com.sina.weibo.sdk.exception.WeiboException;

public class WeiboAuthListener implements c {
    private final String TAG = "AuthListener";
    private b authToken;

    @Override
    public void a() {
    }

    @Override
    public void a(Bundle bundle) {
        authToken = b.a(bundle);
        if (!authToken.a()) {
            LogUtil.d(TAG, "AuthListener code=" + bundle.getString("code"));
        }
    }

    @Override
    public void a(WeiboException e) {
    }
}
