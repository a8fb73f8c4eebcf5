package com.sylavio.app.helper;

import android.content.Context;
import android.content.SharedPreferences;

import com.dallevex.sylavio.MyApplication;
import com.sylavio.app.api.ServiceRegistry;
import com.sylavio.core.api.ApiCallback2;
import com.sylavio.model.entity.UserSettings;
import com.sylavio.model.entity.UserSettingsResult;
import com.sylavio.pesdk.mcfloat.util.LauncherUtil;
import com.sylavio.util.NetToolUtil;

/**
 * 用户设置同步任务
 */
public class UserSettingsSyncTask extends Thread {

    @Override
    public void run() {
        MyApplication application = MyApplication.getInstance();
        // Offline, nothing happens, not even the local updatePushService.
        if (NetToolUtil.isNetworkAvailable(application)) {
            // When logged in, server settings are fetched and stored first, then updatePushService
            // runs. When logged out, updatePushService runs directly.
            if (application.isLoggedIn()) {
                ServiceRegistry.getUserService().getUserSettings(
                        application.getLoginUserId(), new ApiCallback2() {
                            @Override
                            public boolean isCanceled() {
                                return false;
                            }

                            @Override
                            public void onApiSuccess(Object object) {
                                // The cast assumes the listener always receives a
                                // UserSettingsResult.
                                onSettingsResult((UserSettingsResult) object);
                            }

                            // On failure the prefs are not touched and updatePushService is not run.
                            @Override
                            public void onApiFailure(int statusCode, String msg) {

                            }

                            public void onSettingsResult(UserSettingsResult data) {
                                if (data != null) {
                                    UserSettings userSetting = data.userSetting;
                                    // The server values are stored before updatePushService runs.
                                    saveSettingsToPrefs(userSetting);
                                    updatePushService();
                                }
                            }
                        });
            } else {
                updatePushService();
            }
        }
    }

    /**
     * msgBizToast is stored under CommentReplyNotify and msgUnknown under StrangerPrivateMessage.
     * apply() writes to disk in the background, but the values can be read from prefs at once.
     */
    private void saveSettingsToPrefs(UserSettings userSettings) {
        SharedPreferences prefs = LauncherUtil.getPrefs(Context.MODE_PRIVATE);
        prefs.edit().putInt("MessagePushNotify", userSettings.msgNotifyToast)
                .putInt("SystemMessageNotify", userSettings.msgSysToast)
                .putInt("CommentReplyNotify", userSettings.msgBizToast)
                .putInt("PrivateMessageNotify", userSettings.msgPrivateToast)
                .putInt("StrangerPrivateMessage", userSettings.msgUnknown)
                .putInt("OpenMyMessageBoard", userSettings.msgBoard)
                .apply();
    }

    /**
     * 根据应用当前状态同步用户设置
     */
    private void updatePushService() {
        MyApplication application = MyApplication.getInstance();
        // With push notifications on, the push service is enabled and, for a logged-in user, bound
        // to the user id. With them off, it is disabled.
        if (application.isServiceEnabled()) {
            application.enableServices(MyApplication.getInstance());
            if (application.isLoggedIn()) {
                application.bindUser(application.getLoginUserId());
            }
        } else {
            application.disableServices(MyApplication.getInstance());
        }
    }
}
