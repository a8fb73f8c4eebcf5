/*
 * Acts as the hub for system settings. It opens account settings, the about page, a group-join
 * flow and mini binding, and it logs the user out. onResume keeps the logout button and the mini
 * id label in line with the application's current login state, since both can change while other
 * screens are open. Logout first asks for confirmation in a dialog at the bottom of the screen,
 * then ends any Tencent session, clears the application login and closes this screen.
 */
package com.dallevex.sylavio.activity.setting;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.dallevex.sylavio.MyApplication;
import com.dallevex.sylavio.R;
import com.dallevex.sylavio.activity.about.AboutActivity;
import com.dallevex.sylavio.activity.base.BaseActionBarActivity;
import com.sylavio.app.util.CommonUtils;
import com.sylavio.util.StringUtil;
import com.tencent.tauth.Tencent;
import com.umeng.fb.FeedbackAgent;

/**
 * 系统设置
 */
public class SystemSettings extends BaseActionBarActivity implements View.OnClickListener {

    private FeedbackAgent feedbackAgent;
    private Button logoutButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.system_setting);
        setActionBarTitle(getResources().getString(R.string.system_setting));

        findViewById(R.id.about_layout).setOnClickListener(this);
        findViewById(R.id.user_setting_layout).setOnClickListener(this);
        findViewById(R.id.join_us_layout).setOnClickListener(this);
        findViewById(R.id.bind_mini_layout).setOnClickListener(this);
        logoutButton = (Button) findViewById(R.id.user_logout_btn);
        logoutButton.setOnClickListener(this);

        // Creates the feedback agent for this activity and starts its sync as soon as the screen
        // opens.
        feedbackAgent = new FeedbackAgent(this);
        feedbackAgent.sync();

    }

    @Override
    protected void onResume() {
        super.onResume();

        // Rechecked on every resume, so returning from login or logout updates the button;
        // logged-out users see no logout button.
        boolean logged = ((MyApplication) getApplication()).isLoggedIn();
        logoutButton.setVisibility(logged ? View.VISIBLE : View.GONE);
        ((TextView) findViewById(R.id.tv_mini)).setText(
                MyApplication.getInstance().getMiniId() > 0 ? String.valueOf(MyApplication.getInstance().getMiniId()) : ""
        );
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.user_setting_layout:
                // Account settings need a login; otherwise the login screen opens with this
                // screen's label as its source.
                if (MyApplication.getInstance().isLoggedIn()) {
                    startActivity(new Intent(this, com.dallevex.sylavio.activity.login.UserSettings.class));
                } else {
                    CommonUtils.gotoLogin(this, null, "系统设置");
                }
                break;
            case R.id.about_layout:
                Intent about = new Intent(this, AboutActivity.class);
                startActivity(about);
                break;
            case R.id.join_us_layout:
                joinUsGroup();
                break;
            case R.id.bind_mini_layout:
                startActivity(new Intent(this, BindMiniActivity.class));
                break;
            case R.id.user_logout_btn:
                showLogoutDialog();
                break;

        }

    }

    private void joinUsGroup() {
        joinQqGroup("YOUR_QQ_GROUP_KEY");
    }

    /****************
     * 发起手Q客户端申请加群流程
     *
     * @param key 群的key
     * @return 返回true表示呼起手Q成功，返回false表示呼起失败
     ******************/
    public boolean joinQqGroup(String key) {
        // The group key is appended to a fixed URI. startActivity throws when no installed app
        // handles that URI; the exception is caught and turned into a false result.
        Intent intent = new Intent();
        intent.setData(Uri.parse("mqqopensdkapi://bizAgent/qm/qr?url=http%3A%2F%2Fqm.qq.com%2Fcgi-bin%2Fqm%2Fqr%3Ffrom%3Dapp%26p%3Dandroid%26k%3D" + key));
        try {
            startActivity(intent);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    protected void showLogoutDialog() {
        View logoutView = LayoutInflater.from(this).inflate(R.layout.input_layout_logout, null);
        // Builds a custom dialog from the logout layout, anchored to the bottom of the screen
        // below.
        final Dialog dialog = new Dialog(this, R.style.loading_dialog);
        logoutView.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });


        logoutView.findViewById(R.id.confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logout();
                dialog.dismiss();
            }
        });

        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);
        dialog.setContentView(logoutView);
        Window window = dialog.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        window.setGravity(Gravity.BOTTOM);
        // With bottom gravity, y is an offset up from the bottom edge, so the dialog sits 80
        // pixels above it.
        lp.y = 80;

        lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(lp);

        dialog.show();
    }

    protected void logout() {
        MyApplication application = (MyApplication) getApplication();
        // The Tencent session is ended only when the application holds a non-empty QQ id. The
        // application's own logout always runs, and the screen then closes.
        if (!StringUtil.isEmpty(application.getQqId())) {
            Tencent mTencent = Tencent.createInstance("YOUR_TENCENT_APP_ID", this);
            mTencent.logout(this);
        }
        application.logout(this);
        finish();
    }

}
