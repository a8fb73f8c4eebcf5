/*
 * Receives the WeChat SDK's reply to a login request and turns an authorization code into an app
 * login. onCreate and onNewIntent pass the intent to the shared wxApi, which calls onReq or
 * onResp. An approved SendAuth response starts a chain: requestAccessToken, then fetchUserInfo,
 * then submitLogin, each called from the previous step's API callback. The instance fields carry
 * token and profile data between these steps. onReq, non-authorization responses, empty token data
 * and a failed token request all end in finish.
 */
package com.dallevex.sylavio.wxapi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.dallevex.sylavio.MyApplication;
import com.dallevex.sylavio.activity.login.LoginManager;
import com.sylavio.app.api.ApiHolder;
import com.sylavio.app.util.AppCommonUtil;
import com.sylavio.core.api.ApiCallback2;
import com.sylavio.model.Constant;
import com.sylavio.model.entity.loginentity.WXRespone;
import com.sylavio.util.StringUtil;
import com.sylavio.util.ToastUtil;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.umeng.message.PushAgent;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    /**
     * Set from the token response in requestAccessToken. openId and accessToken are sent later by
     * submitLogin, so they must be filled before it runs.
     */
    String openId, unionId, accessToken;
    /**
     * Filled by fetchUserInfo only when the profile call returns a result. Otherwise these stay
     * null and the login is sent without them.
     */
    String nickname;
    String headImgUrl;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // The API object lives on the application singleton, so it outlasts this activity. It is
        // created and registered only if nothing in the process has done so already.
        if (MyApplication.getInstance().wxApi == null) {
            MyApplication.getInstance().wxApi = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID");
            MyApplication.getInstance().wxApi.registerApp("YOUR_WX_APP_ID");
        }

        MyApplication.getInstance().wxApi.handleIntent(getIntent(), this);
        PushAgent.getInstance(this).onAppStart();

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return the new intent. wxApi is already set here
        // because onCreate ran first.
        setIntent(intent);
        MyApplication.getInstance().wxApi.handleIntent(intent, this);
    }

    @Override
    public void finish() {
        // Every close sends this broadcast, whether the login worked or not, and the intent
        // carries no extras. Receivers therefore learn that the screen closed, but not the
        // outcome.
        sendBroadcast(new Intent("login_wx_action"));
        super.finish();
    }

    @Override
    public void onReq(BaseReq baseReq) {
        switch (baseReq.getType()) {
            default:
                this.finish();
                break;
        }
    }

    @Override
    public void onResp(BaseResp baseResp) {
        // Any non-zero code goes straight to default and closes the activity.
        switch (baseResp.errCode) {
            case 0: // ERR_OK = 0(用户同意)
                if (baseResp instanceof SendAuth.Resp) {
                    String code = ((SendAuth.Resp) baseResp).code;
                    // The activity stays open until a later step in the chain calls finish.
                    requestAccessToken(code);
                    break;
                }
                // 非授权回应时继续执行 default，关闭页面
            default:
                this.finish();
                break;
        }
    }

    public void requestAccessToken(String code) {
        ApiHolder.getUserApi().getWxAccess(code, new ApiCallback2<WXRespone>() {

            @Override
            public void onApiSuccess(WXRespone wxRespone) {
                if (wxRespone != null) {
                    openId = wxRespone.openid;
                    unionId = wxRespone.unionid;
                    // The access token is passed to setTicket before the emptiness check below, so
                    // an empty token still reaches it.
                    accessToken = wxRespone.access_token;
                    ((MyApplication) getApplication()).setTicket(accessToken);
                    // 根据accessToken获取微信昵称
                    if (!StringUtil.isEmpty(openId) && !StringUtil.isEmpty(accessToken)) {
                        fetchUserInfo(openId, accessToken);
                    } else {
                        ToastUtil.showSingleToast(WXEntryActivity.this, "微信授权失败");
                        finish();
                    }
                }
            }

            @Override
            public boolean isCanceled() {
                return false;
            }

            // A failed exchange shows the server's message and closes, which also sends the
            // broadcast.
            public void onApiFailure(int code, String msg) {
                ToastUtil.showSingleToast(WXEntryActivity.this, msg);
                finish();
            }
        });
    }

    /**
     * 获取用户微信昵称
     */
    public void fetchUserInfo(String openId, String token) {

        ApiHolder.getUserApi().loginWeixin(openId , token , new ApiCallback2<WXRespone>() {
            @Override
            public void onApiSuccess(WXRespone param) {
                if(param != null){
                    nickname = param.nickname;
                    headImgUrl = param.headimgurl;
                }
                // Login goes ahead whether or not the profile came back.
                submitLogin(Constant.LOGIN_TYPE_WX);
            }

            @Override
            public boolean isCanceled() {
                return false;
            }

            @Override
            public void onApiFailure(int code, String msg) {
                // A failure here is not fatal: the login is submitted with nickname and headImgUrl
                // as they stand.
                submitLogin(Constant.LOGIN_TYPE_WX);
            }
        });

    }

    protected void submitLogin(int type) {
        MyApplication myApp = (MyApplication) getApplication();

        TelephonyManager tm = (TelephonyManager) myApp.getSystemService(Context.TELEPHONY_SERVICE);
        String imei = tm.getDeviceId();
        String mac = AppCommonUtil.getMacAddress(myApp);
        Build bd = new Build();
        String device = bd.MODEL;
        // Keys and values alternate, giving seven pairs in fourteen entries. For example, index 0
        // is the key "weixinId" and index 1 holds openId. deviceType is always the string "1".
        Object[] loginParams = new Object[]{"weixinId", openId, "accessToken", accessToken,
                "weixin", nickname, "imei", imei, "mac", mac, "deviceInfo", device, "deviceType", "1"};
        // The avatar URL is passed through the five-argument overload only when fetchUserInfo
        // produced a non-empty one.
        if (TextUtils.isEmpty(headImgUrl)) {
            LoginManager.getInstance().login(this, type, loginParams, null);
        } else {
            LoginManager.getInstance().login(this, type, loginParams, headImgUrl, null);
        }
    }
}
