package com.sina.weibo.sdk.api.share;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * Stand-in for the Weibo SDK's factory (Weibo share is not rebuilt). As on a phone, sendRequest
 * hands the message to the Weibo app and fails when Weibo is not installed; Weibo's reply comes
 * back as a new intent ("_weibo_resp_errcode", "_weibo_resp_errstr", "_weibo_transaction"),
 * which handleWeiboResponse passes to the handler.
 */
public class WeiboShareSDK {
    private static final String WEIBO_PACKAGE = "com.sina.weibo";
    private static final String WEIBO_COMPOSER = "com.sina.weibo.composerinde.ComposerDispatchActivity";

    public static IWeiboShareAPI createWeiboAPI(Context context, final String appKey) {
        return new IWeiboShareAPI() {
            @Override
            public boolean registerApp() {
                // The SDK's registerApp registers the app key with the installed Weibo client and
                // can report failure; here it does nothing and always returns true.
                return true;
            }

            @Override
            public boolean handleWeiboResponse(Intent intent, IWeiboHandler.Response handler) {
                Bundle extras = intent == null ? null : intent.getExtras();
                if (extras == null || !extras.containsKey("_weibo_resp_errcode")) {
                    return false;
                }
                BaseResponse response = new BaseResponse();
                response.errCode = extras.getInt("_weibo_resp_errcode");
                response.errMsg = extras.getString("_weibo_resp_errstr");
                response.transaction = extras.getString("_weibo_transaction");
                handler.onResponse(response);
                return true;
            }

            @Override
            public boolean sendRequest(Activity activity, BaseRequest request) {
                Intent intent = new Intent();
                intent.setComponent(new ComponentName(WEIBO_PACKAGE, WEIBO_COMPOSER));
                if (intent.resolveActivity(activity.getPackageManager()) == null) {
                    return false;
                }
                intent.putExtra("_weibo_appKey", appKey);
                intent.putExtra("_weibo_transaction", request.transaction);
                intent.putExtra("_weibo_appPackage", activity.getPackageName());
                if (request instanceof SendMultiMessageToWeiboRequest) {
                    SendMultiMessageToWeiboRequest share = (SendMultiMessageToWeiboRequest) request;
                    if (share.multiMessage != null && share.multiMessage.textObject != null) {
                        intent.putExtra("_weibo_message_text", share.multiMessage.textObject.text);
                    }
                    if (share.multiMessage != null && share.multiMessage.imageObject != null) {
                        intent.putExtra("_weibo_message_image", share.multiMessage.imageObject.imageData);
                    }
                }
                activity.startActivity(intent);
                return true;
            }
        };
    }
}
