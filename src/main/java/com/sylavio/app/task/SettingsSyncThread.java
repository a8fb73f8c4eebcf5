package com.sylavio.app.task;

import android.content.Context;
import android.content.SharedPreferences;

import com.dallevex.sylavio.MyApplication;
import com.sylavio.app.api.ApiHolder;
import com.sylavio.core.api.ApiCallback2;
import com.sylavio.model.entity.UserSettings;
import com.sylavio.model.entity.UserSettingsResult;
import com.sylavio.pesdk.mcfloat.util.LauncherUtil;
import com.sylavio.util.NetToolUtil;

/**
 * Pulls a logged-in user's notification settings from the server, then turns the push service on
 * or off. With no network, nothing happens at all.
 */
public class SettingsSyncThread extends Thread {

    @Override
    public void run() {
        final MyApplication myApp = MyApplication.getInstance();
        if (NetToolUtil.isNetworkAvailable(myApp)) {
            if (myApp.isLoggedIn()) {
                // updatePushService runs only after a non-null result. On failure, neither the
                // preferences nor the push service are touched.
                ApiHolder.getUserApi().getUserSettings(myApp.getLoginUserId(), new ApiCallback2<UserSettingsResult>() {

                    @Override
                    public void onApiSuccess(UserSettingsResult settings) {
                        if(settings != null){
                            UserSettings userSettings = settings.userSetting;
                            saveNotifySettings(userSettings);
                            updatePushService();
                        }
                    }

                    @Override
                    public boolean isCanceled() {
                        return false;
                    }

                    @Override
                    public void onApiFailure(int code, String msg) {

                    }
                });
            } else {
                // Logged-out users skip the fetch and go straight to the push decision.
                updatePushService();
            }
        }
    }

    /**
     * Each server flag is stored as an int under a fixed preference key. apply() writes
     * asynchronously.
     */
    private void saveNotifySettings(UserSettings userSettings) {
        SharedPreferences.Editor editor = LauncherUtil.getPrefs(Context.MODE_PRIVATE).edit();
        editor.putInt("MessagePushNotify", userSettings.msgNotifyToast)
                .putInt("SystemMessageNotify", userSettings.msgSysToast)
                .putInt("CommentReplyNotify", userSettings.msgBizToast)
                .putInt("PrivateMessageNotify", userSettings.msgPrivateToast)
                .putInt("StrangerPrivateMessage", userSettings.msgUnknown)
                .putInt("OpenMyMessageBoard", userSettings.msgBoard).apply();
    }

    /**
     * With push notifications on, the push service is enabled and, for a logged-in user, bound to
     * the user id. With them off, it is disabled.
     */
    private void updatePushService() {
        MyApplication myApp = MyApplication.getInstance();
        if (myApp.isServiceEnabled()) {
            myApp.enableServices(MyApplication.getInstance());
            if (myApp.isLoggedIn()) {
                myApp.bindUser(myApp.getLoginUserId());
            }
        } else {
            myApp.disableServices(MyApplication.getInstance());
        }
    }

}
