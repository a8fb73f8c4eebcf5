package com.tencent.mm.sdk.openapi;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;

/**
 * Stand-in for the WeChat SDK's factory (WeChat sign-in and share are not rebuilt). As on a
 * phone, sendReq hands the request to the WeChat app and fails when WeChat is not installed;
 * WeChat's reply comes back as an intent to the app's wxapi.WXEntryActivity, which handleIntent
 * reads (the SDK's "_wxapi_*" extras) and passes to the handler. It signs nobody in to the app:
 * the authorization code goes to the app, which logs in at its own backend.
 */
public class WXAPIFactory {
    private static final String WECHAT_PACKAGE = "com.tencent.mm";
    private static final String WECHAT_ENTRY = "com.tencent.mm.plugin.base.stub.WXEntryActivity";

    public static IWXAPI createWXAPI(final Context context, final String appId) {
        return new IWXAPI() {
            private String registeredAppId = appId;

            @Override
            public boolean registerApp(String id) {
                registeredAppId = id;
                return true;
            }

            @Override
            public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
                Bundle extras = intent == null ? null : intent.getExtras();
                if (extras == null || !extras.containsKey("_wxapi_command_type")) {
                    return false;
                }
                BaseResp resp;
                switch (extras.getInt("_wxapi_command_type")) {
                    case SendAuth.COMMAND_TYPE:
                        resp = new SendAuth.Resp();
                        break;
                    case SendMessageToWX.COMMAND_TYPE:
                        resp = new SendMessageToWX.Resp();
                        break;
                    default:
                        return false;
                }
                resp.fromBundle(extras);
                handler.onResp(resp);
                return true;
            }

            @Override
            public boolean sendReq(BaseReq req) {
                Intent intent = new Intent();
                intent.setComponent(new ComponentName(WECHAT_PACKAGE, WECHAT_ENTRY));
                if (intent.resolveActivity(context.getPackageManager()) == null) {
                    return false;
                }
                Bundle bundle = new Bundle();
                req.toBundle(bundle);
                intent.putExtras(bundle);
                intent.putExtra("_mmessage_appPackage", context.getPackageName());
                intent.putExtra("_wxapi_appid", registeredAppId);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
                return true;
            }
        };
    }
}
