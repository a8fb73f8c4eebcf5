/*
 * Edits two privacy options: whether the user's message board is open, and who may send private
 * messages (everyone, or the radio_myattend option). It also links to blacklist management. Both
 * options are int flags in userSettings; they are read from shared preferences first, then
 * replaced by the server copy when getUserSettings answers. Each change is written to preferences
 * at once, and onDestroy uploads the final object with saveUserSettings.
 */
package com.dallevex.sylavio.activity.setting;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.dallevex.sylavio.MyApplication;
import com.dallevex.sylavio.R;
import com.dallevex.sylavio.activity.base.BaseActionBarActivity;
import com.sylavio.app.api.ApiHolder;
import com.sylavio.app.util.CommonUtils;
import com.sylavio.app.widget.WiperSwitch;
import com.sylavio.core.api.ApiCallback2;
import com.sylavio.model.entity.UserSettings;
import com.sylavio.model.entity.UserSettingsResult;
import com.sylavio.pesdk.mcfloat.util.LauncherUtil;

/**
 * 个人隐私设置界面
 */
public class PrivacySettings extends BaseActionBarActivity implements View.OnClickListener {

    private WiperSwitch messageBoardSwitch;

    private TextView privateMessageTip;

    /**
     * Shared by the switch, the picker and both network callbacks. fetchSettings swaps in a new
     * object, so the handlers always go through this field.
     */
    private UserSettings userSettings;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.privacy_setting);
        setActionBarTitle(getResources().getString(R.string.privacy_setting_txt));

        messageBoardSwitch = (WiperSwitch) findViewById(R.id.open_my_message_board_btn);
        privateMessageTip = (TextView) findViewById(R.id.private_message_tip);

        findViewById(R.id.private_message_layout).setOnClickListener(this);
        findViewById(R.id.blacklist_manage_layout).setOnClickListener(this);

        userSettings = new UserSettings();

        // Cached values are shown first, so the screen is filled before the server replies.
        loadSettings();

        fetchSettings();

        messageBoardSwitch.setOnChangedListener(new WiperSwitch.OnChangedListener() {

            @Override
            public void onChanged(WiperSwitch wiperSwitch, boolean checkState) {
                // The switch already shows its new state, so only the preference is written; no
                // redraw is needed.
                userSettings.msgBoard = checkState ? 1 : 0;

                saveSettings();
            }
        });

    }

    @Override
    protected void onDestroy() {
        uploadSettings();
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.private_message_layout:
                showPrivateMessagePicker();
                break;
            case R.id.blacklist_manage_layout:
                // Blacklist management needs an account; logged-out users are sent to login with
                // this screen's source label instead.
                if (MyApplication.getInstance().isLoggedIn()) {
                    startActivity(new Intent(this, BlacklistManage.class));
                } else {
                    CommonUtils.gotoLogin(this, null, "个人隐私设置系统设置");
                }
                break;
        }
    }

    private void showPrivateMessagePicker() {
        View view = LayoutInflater.from(this).inflate(R.layout.private_message_picker, null);
        final AlertDialog dialog = new AlertDialog.Builder(this).setView(view).show();
        dialog.setCanceledOnTouchOutside(true);

        RadioGroup radioGroup = (RadioGroup) view.findViewById(R.id.radio_group);

        // Preselects the option matching msgUnknown: 1 checks radio_everyone, and any other value
        // checks radio_myattend.
        if (userSettings.msgUnknown == 1) {
            radioGroup.check(R.id.radio_everyone);
        } else {
            radioGroup.check(R.id.radio_myattend);
        }

        // Listeners sit on each radio button rather than on the group, so tapping the option that
        // is already checked still saves, refreshes the tip and closes the dialog.
        view.findViewById(R.id.radio_everyone).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                userSettings.msgUnknown = 1;

                saveSettings();

                refreshViews();

                dialog.dismiss();
            }
        });

        view.findViewById(R.id.radio_myattend).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                userSettings.msgUnknown = 0;

                saveSettings();

                refreshViews();

                dialog.dismiss();
            }
        });
    }

    /**
     * Redraws both controls from userSettings, so it must run after any change that did not come
     * from the switch itself.
     */
    private void refreshViews() {
        privateMessageTip.setText(getResources().getString(userSettings.msgUnknown == 1 ? R.string.everyone_txt : R.string.my_attend_txt));

        messageBoardSwitch.setChecked(userSettings.msgBoard == 1);
    }

    private void loadSettings() {
        SharedPreferences preferences = LauncherUtil.getPrefs(MODE_PRIVATE);

        // Both options default to 1 when nothing is cached: everyone may send private messages and
        // the board is open.
        userSettings.msgUnknown = preferences.getInt("StrangerPrivateMessage", 1);
        userSettings.msgBoard = preferences.getInt("OpenMyMessageBoard", 1);

        refreshViews();
    }

    private void saveSettings() {
        LauncherUtil.getPrefs(MODE_PRIVATE).edit()
                .putInt("StrangerPrivateMessage", userSettings.msgUnknown)
                .putInt("OpenMyMessageBoard", userSettings.msgBoard)
                .apply();
    }

    private void fetchSettings() {
        long userId = MyApplication.getInstance().getLoginUserId();

        ApiHolder.getUserApi().getUserSettings(userId, new ApiCallback2<UserSettingsResult>() {

            @Override
            public void onApiSuccess(UserSettingsResult r) {
                handleResult(r);
            }

            @Override
            public boolean isCanceled() {
                // Counts as canceled once the activity is finishing, so a late reply is not
                // applied to a closing screen.
                return isFinishing();
            }

            public void handleResult(UserSettingsResult result) {
                // A null result keeps the local values. Otherwise the server copy replaces them,
                // is shown on screen and is cached.
                if (result != null) {
                    userSettings = result.userSetting;

                    refreshViews();

                    saveSettings();
                }
            }

            @Override
            public void onApiFailure(int errorCode, String message) {
                Toast.makeText(MyApplication.getInstance(), message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void uploadSettings() {
        long userId = MyApplication.getInstance().getLoginUserId();
        // Sends the full userSettings with the literal 2 as the third argument, where the
        // notification screen passes 1.
        ApiHolder.getUserApi().saveUserSettings(userId, userSettings, 2, new ApiCallback2<UserSettingsResult>() {

            @Override
            public void onApiSuccess(UserSettingsResult r) {
                handleResult(r);
            }

            @Override
            public boolean isCanceled() {
                // Never canceled, so the callback still runs although the request starts from
                // onDestroy.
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
