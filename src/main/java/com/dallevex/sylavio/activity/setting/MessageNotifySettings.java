/*
 * Lets the user turn message notifications on and off, with a master switch and, when logged in,
 * three category switches for system messages, comment replies and private messages. onCreate
 * first shows the values cached in shared preferences, then asks the server for the account's
 * settings and swaps them in when the reply arrives. Each switch change edits the shared
 * userSettings object, redraws the switches from it and writes it back to preferences. onDestroy
 * uploads the final object, then enables or disables the application's services. A logged-out user
 * gets only the master switch, whose value is stored under its own key.
 */
package com.dallevex.sylavio.activity.setting;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.dallevex.sylavio.MyApplication;
import com.dallevex.sylavio.R;
import com.dallevex.sylavio.activity.base.BaseActionBarActivity;
import com.dallevex.sylavio.activity.message.MessageBroadCastReceiver;
import com.sylavio.app.api.ApiHolder;
import com.sylavio.app.widget.WiperSwitch;
import com.sylavio.core.api.ApiCallback2;
import com.sylavio.model.entity.UserSettings;
import com.sylavio.model.entity.UserSettingsResult;
import com.sylavio.pesdk.mcfloat.util.LauncherUtil;

/**
 * 消息通知设置界面
 */
public class MessageNotifySettings extends BaseActionBarActivity {

    private WiperSwitch pushNotifySwitch;

    private WiperSwitch systemMessageSwitch;

    private WiperSwitch commentReplySwitch;

    private WiperSwitch privateMessageSwitch;

    /**
     * Settings currently on screen. fetchSettings replaces the whole object with the server copy,
     * so listeners must read this field rather than hold their own reference.
     */
    private UserSettings userSettings;

    /**
     * Master-switch flag (1 on, 0 off) used only while logged out; it is kept apart from the
     * account values.
     */
    private int pushNotifyNotLogin;

    /**
     * Captured once in onCreate and used by every branch below, so a login change while this
     * screen is open is not picked up.
     */
    private boolean loggedIn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.message_notify_setting);

        setActionBarTitle(getResources().getString(R.string.message_notify_setting_txt));

        loggedIn = MyApplication.getInstance().isLoggedIn();

        // Logged-out users cannot set per-category notifications, so the three category rows and
        // their dividers are hidden and only the master switch remains.
        if (!loggedIn) {
            findViewById(R.id.div1).setVisibility(View.GONE);
            findViewById(R.id.system_message_layout).setVisibility(View.GONE);
            findViewById(R.id.div2).setVisibility(View.GONE);
            findViewById(R.id.comment_reply_layout).setVisibility(View.GONE);
            findViewById(R.id.div3).setVisibility(View.GONE);
            findViewById(R.id.private_message_layout).setVisibility(View.GONE);
        }

        pushNotifySwitch = (WiperSwitch) findViewById(R.id.open_message_push_notify_btn);
        systemMessageSwitch = (WiperSwitch) findViewById(R.id.system_message_notify_btn);
        commentReplySwitch = (WiperSwitch) findViewById(R.id.comment_reply_notify_btn);
        privateMessageSwitch = (WiperSwitch) findViewById(R.id.private_message_notify_btn);

        MessageBroadCastReceiver.isForeground = false;

        userSettings = new UserSettings();

        // Local values go first so the switches show something at once; fetchSettings may
        // overwrite them later.
        loadSettings();

        fetchSettings();

        pushNotifySwitch.setOnChangedListener(new WiperSwitch.OnChangedListener() {
            @Override
            public void onChanged(WiperSwitch wiperSwitch, boolean checkState) {
                int value = checkState ? 1 : 0;

                // When logged in, the master switch forces every category to its own state. For
                // example, turning it off sets msgNotifyToast, msgSysToast, msgBizToast and
                // msgPrivateToast all to 0.
                if (loggedIn) {
                    userSettings.msgNotifyToast = value;
                    userSettings.msgSysToast = value;
                    userSettings.msgBizToast = value;
                    userSettings.msgPrivateToast = value;
                } else {
                    pushNotifyNotLogin = value;
                }

                // Redraws so that the category switches visibly follow the master switch.
                refreshSwitches();

                saveSettings();
            }
        });

        systemMessageSwitch.setOnChangedListener(new WiperSwitch.OnChangedListener() {
            @Override
            public void onChanged(WiperSwitch wiperSwitch, boolean checkState) {
                userSettings.msgSysToast = checkState ? 1 : 0;

                // Recomputes the master flag from the categories before redrawing, so the master
                // switch reflects the change just made.
                updateNotifyToast();

                refreshSwitches();

                saveSettings();
            }
        });

        commentReplySwitch.setOnChangedListener(new WiperSwitch.OnChangedListener() {
            @Override
            public void onChanged(WiperSwitch wiperSwitch, boolean checkState) {
                userSettings.msgBizToast = checkState ? 1 : 0;

                updateNotifyToast();

                refreshSwitches();

                saveSettings();
            }
        });

        privateMessageSwitch.setOnChangedListener(new WiperSwitch.OnChangedListener() {

            @Override
            public void onChanged(WiperSwitch wiperSwitch, boolean checkState) {
                userSettings.msgPrivateToast = checkState ? 1 : 0;

                updateNotifyToast();

                refreshSwitches();

                saveSettings();
            }
        });

    }

    @Override
    protected void onDestroy() {
        // Uploads first, using the userSettings left by the last switch change, before the
        // services are toggled.
        uploadSettings();

        MyApplication application = MyApplication.getInstance();

        // Applies the application's service flag. When it is set, services are started and the
        // logged-in user is bound to them; otherwise services are stopped.
        if (application.isServiceEnabled()) {
            application.enableServices(this);

            if (application.isLoggedIn()) {
                application.bindUser(application.getLoginUserId());
            }
        } else {
            application.disableServices(this);
        }

        super.onDestroy();
    }

    /**
     * Keeps the master flag as the OR of the three category flags. With sys 0, biz 1 and private 0
     * the master flag is 1; turning biz off leaves all three at 0, so it becomes 0.
     */
    private void updateNotifyToast() {
        if (userSettings.msgSysToast == 1 || userSettings.msgBizToast == 1 || userSettings.msgPrivateToast == 1) {
            userSettings.msgNotifyToast = 1;
        } else {
            userSettings.msgNotifyToast = 0;
        }
    }

    /**
     * Pushes the stored values into the switches. Only the master switch is touched when logged
     * out, because the others are hidden.
     */
    private void refreshSwitches() {
        if (loggedIn) {
            pushNotifySwitch.setChecked(userSettings.msgNotifyToast == 1);
            systemMessageSwitch.setChecked(userSettings.msgSysToast == 1);
            commentReplySwitch.setChecked(userSettings.msgBizToast == 1);
            privateMessageSwitch.setChecked(userSettings.msgPrivateToast == 1);
        } else {
            pushNotifySwitch.setChecked(pushNotifyNotLogin == 1);
        }
    }

    private void loadSettings() {
        SharedPreferences preferences = LauncherUtil.getPrefs(MODE_PRIVATE);
        // Defaults on first run: the master switch is on in both login states, system and
        // comment-reply notifications are off, and private-message notifications are on.
        pushNotifyNotLogin = preferences.getInt("MessagePushNotifyNotLogin", 1);
        userSettings.msgNotifyToast = preferences.getInt("MessagePushNotify", 1);
        userSettings.msgSysToast = preferences.getInt("SystemMessageNotify", 0);
        userSettings.msgBizToast = preferences.getInt("CommentReplyNotify", 0);
        userSettings.msgPrivateToast = preferences.getInt("PrivateMessageNotify", 1);

        refreshSwitches();
    }

    /**
     * Writes only the values of the current login state, so the logged-out master value and the
     * account values never overwrite each other.
     */
    private void saveSettings() {
        if (loggedIn) {
            LauncherUtil.getPrefs(MODE_PRIVATE).edit()
                    .putInt("MessagePushNotify", userSettings.msgNotifyToast)
                    .putInt("SystemMessageNotify", userSettings.msgSysToast)
                    .putInt("CommentReplyNotify", userSettings.msgBizToast)
                    .putInt("PrivateMessageNotify", userSettings.msgPrivateToast)
                    .apply();
        } else {
            LauncherUtil.getPrefs(MODE_PRIVATE).edit()
                    .putInt("MessagePushNotifyNotLogin", pushNotifyNotLogin)
                    .apply();
        }
    }

    private void fetchSettings() {
        if (loggedIn) {
            long userId = MyApplication.getInstance().getLoginUserId();

            ApiHolder.getUserApi().getUserSettings(userId, new ApiCallback2<UserSettingsResult>() {

                @Override
                public void onApiSuccess(UserSettingsResult r) {
                    handleResult(r);
                }

                @Override
                public boolean isCanceled() {
                    // Counts as canceled once the activity is finishing, so a late reply does not
                    // touch a closing screen.
                    return isFinishing();
                }

                public void handleResult(UserSettingsResult result) {
                    // A null result leaves the local values in place. Otherwise the server copy
                    // replaces userSettings, is shown, and is cached in preferences for the next
                    // load.
                    if (result != null) {
                        userSettings = result.userSetting;

                        refreshSwitches();

                        saveSettings();
                    }
                }

                @Override
                public void onApiFailure(int errorCode, String message) {
                    // A failure only shows the server message; the cached values stay on screen.
                    Toast.makeText(MyApplication.getInstance(), message, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * Sends the whole userSettings object for the logged-in user. It is skipped when logged out,
     * because the logged-out value is only kept locally.
     */
    private void uploadSettings() {
        if (loggedIn) {
            long userId = MyApplication.getInstance().getLoginUserId();
            ApiHolder.getUserApi().saveUserSettings(userId, userSettings, 1, new ApiCallback2<UserSettingsResult>() {
                @Override
                public void onApiSuccess(UserSettingsResult r) {
                    handleResult(r);
                }

                @Override
                public boolean isCanceled() {
                    // Never reports canceled, so the callback still runs even though this request
                    // starts while the activity is being destroyed.
                    return false;
                }

                public void handleResult(UserSettingsResult r) {
                }

                @Override
                public void onApiFailure(int errorCode, String message) {
                    Toast.makeText(MyApplication.getInstance(), message, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }
}
