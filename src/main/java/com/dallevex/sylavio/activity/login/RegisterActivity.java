/*
 * Runs the first step of phone-number registration: the user types a number, asks for an SMS code,
 * and moves on to RegisterNextActivity once the SDK reports the code was sent. Each edit is
 * checked and can be rolled back, and a clear button appears only while the field has text. An SMS
 * reply saying the number is already registered opens a dialog that offers a return to
 * LoginYYActivity. After the next step starts, the activity listens to LoginManager and closes on
 * any login change, then unregisters in onDestroy.
 */
package com.dallevex.sylavio.activity.login;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dallevex.sylavio.R;
import com.dallevex.sylavio.activity.base.BaseActionBarActivity;
import com.sylavio.util.BitmapUtil;
import com.yy.android.udbopensdk.OpenUdbSdk;
import com.yy.android.udbopensdk.callback.IUdbResult;
import com.yy.android.udbopensdk.callback.OnResultListener;
import com.yy.android.udbopensdk.entity.SendSmsCode4RegAck;

/**
 * 手机号注册第一步界面
 */
public class RegisterActivity extends BaseActionBarActivity implements View.OnClickListener, LoginManager.LoginListener {
    EditText phoneEdit;
    /**
     * Set in onCreate and cleared in onDestroy; the SMS callbacks test it for null to tell whether
     * the activity is still alive.
     */
    Context context;
    View clearButton;
    /**
     * Text as it was before the most recent edit, used to roll back an edit that fails the input
     * check.
     */
    CharSequence lastPhone;

    /* 加载框 */
    View loadingView;
    /**
     * Looked up lazily by showLoading together with loadingView; both stay null until the first
     * call.
     */
    ImageView loadingImage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.yy_register);

        findViewById(R.id.back).setOnClickListener(this);
        context = this;

        ((TextView)findViewById(R.id.title)).setText(getResources().getString(R.string.user_register_by_phone));

        View nextStep = findViewById(R.id.register_next);
        nextStep.setOnClickListener(this);

        clearButton = findViewById(R.id.register_clear);
        clearButton.setOnClickListener(this);

        phoneEdit = (EditText) findViewById(R.id.phone_number);
        // Changing the text from code, as the rollback and the clear button do, fires this watcher
        // again.
        phoneEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Keeps the cursor at the end after every change, including a rollback that
                // restores older text.
                phoneEdit.setSelection(s.length());
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
                // Saved before each change so that afterTextChanged can put the previous text
                // back.
                lastPhone = s.toString();
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Any non-empty text shows the clear button; empty text hides it.
                if (null != s && !s.toString().equals("")) {
                    clearButton.setVisibility(View.VISIBLE);
                } else {
                    clearButton.setVisibility(View.GONE);
                }

                // When BitmapUtil.isValidInput rejects the new text, the saved text is restored,
                // which triggers the watcher once more with that older text.
                if (!BitmapUtil.isValidInput(s.toString()))
                    phoneEdit.setText(lastPhone);
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId())
        {
            case R.id.back:
                this.onBackPressed();
                break;

            case R.id.register_clear:
                phoneEdit.setText("");
                break;

            case R.id.register_next:
                // Only the length is checked after trimming the ends, so " 13800138000 " passes as
                // 11 characters, while inner spaces still count toward the length.
                String phone = phoneEdit.getText().toString().trim();
                // phone number has 11 digits, request the SMS code
                if(phone.length() == 11)
                    requestSmsCode(phone);
                else {
                    Toast.makeText(
                            getApplicationContext(),
                            getResources().getString(R.string.user_register_input_correct),
                            Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    /**
     * 请求短信验证码
     *
     */
    protected void requestSmsCode(String telNo) {
        OpenUdbSdk.INSTANCE.registerGetSMSCode(telNo, new OnResultListener() {

            @Override
            public void onResult(IUdbResult result) {
                // Skips the reply once onDestroy has cleared context or the activity is finishing,
                // so no toast or navigation follows a closed screen.
                if (context != null && !isFinishing()) {
                    // Replies of any other type, or null, are dropped without feedback.
                    if (null != result &&  result instanceof SendSmsCode4RegAck) {
                        SendSmsCode4RegAck data = (SendSmsCode4RegAck) result;
                        // 14: the phone number is already registered; 0: the code was sent
                        if (data.resCode == 14) {
                            showAlreadyRegisteredDialog();
                        } else if (data.resCode == 0) {
                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.user_register_has_send_msg),Toast.LENGTH_SHORT).show();
                            goToNextStep();
                        } else {
                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.user_register_send_msg_fail), Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }

            @Override
            public void onFail(String s) {
                if (context != null && !isFinishing()) {
                    // The failure toast is posted to the UI thread, and isFinishing is checked
                    // again because the activity may start finishing before the runnable runs.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (!isFinishing())
                                Toast.makeText(
                                        getApplicationContext(),
                                        getResources().getString(R.string.user_register_send_msg_fail),
                                        Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        });
    }

    protected void showAlreadyRegisteredDialog() {
        LayoutInflater inflater = LayoutInflater.from(this);
        View dialogView = inflater.inflate(R.layout.register_dialog_login, null);
        // The dialog can be dismissed with the cancel button, a touch outside it, or the back key,
        // since both cancel flags are set below.
        final Dialog dd = new Dialog(this, R.style.loading_dialog);

        TextView instruction = (TextView)dialogView.findViewById(R.id.instruction_txt);
        // Inserts the trimmed number from the field into the string resource, so the text shows
        // what the field holds when the reply arrives.
        instruction.setText(String.format(getResources().getString(R.string.user_register_has_reg), phoneEdit.getText().toString().trim()));

        View cancelButton = dialogView.findViewById(R.id.twice_cancle);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dd.dismiss();
            }
        });

        View confirmButton = dialogView.findViewById(R.id.twice_confirm);
        confirmButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Starts the login screen first; this activity then closes itself after a short
                // delay.
                RegisterActivity.this.returnToLogin();
                dd.dismiss();
            }
        });

        dd.setCanceledOnTouchOutside(true);
        dd.setCancelable(true);
        dd.setContentView(dialogView,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        dd.show();
    }

    /**
     * 跳转到下一步注册界面
     *
     */
    protected void goToNextStep()
    {
        Intent registerNextIntent = new Intent(this, RegisterNextActivity.class);
        // The next step receives the trimmed number under the "phone" extra.
        registerNextIntent.putExtra("phone", phoneEdit.getText().toString().trim());
        startActivity(registerNextIntent);

        //注册登录监听
        LoginManager.getInstance().addListener(this);
    }

    @Override
    public void showLoading() {
        this.hideActionBar();
        // The first call finds and caches the overlay views and sets a tap on the overlay to hide
        // it again.
        if(loadingView==null) {
            loadingView = this.findViewById(R.id.loading);
            loadingImage = (ImageView) this.findViewById(R.id.img);
            TextView loadingText = (TextView) this.findViewById(R.id.loading_txt);
            if (loadingText != null) {
                loadingText.setText(this.getResources().getString(R.string.common_tip_processing));
            }
            loadingView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    RegisterActivity.this.hideLoading();
                }
            });
        }
        // Starts the rotating animation only when the overlay is hidden, so repeated calls don't
        // restart it.
        if(loadingView!=null && loadingView.getVisibility() == View.GONE) {
            loadingView.setVisibility(View.VISIBLE);
            Animation roundAnimation = AnimationUtils.loadAnimation(this, R.anim.round_loading);
            LinearInterpolator interpolator = new LinearInterpolator();
            roundAnimation.setInterpolator(interpolator);
            loadingImage.startAnimation(roundAnimation);
        }
    }

    @Override
    public void hideLoading() {
        this.showActionBar();
        // If showLoading never ran, loadingView is null and only the action bar is shown again.
        if(loadingView != null) {
            loadingView.setVisibility(View.GONE);
            loadingImage.clearAnimation();
        }
    }

    protected void returnToLogin() {
        Intent intent = new Intent(this, LoginYYActivity.class);
        startActivity(intent);

        // Finishes 200 ms after starting the login activity; the Handler posts to the looper of
        // the thread that calls this.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                RegisterActivity.this.finish();
            }
        }, 200);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Removes the listener added in goToNextStep so LoginManager stops calling a destroyed
        // activity.
        LoginManager.getInstance().removeListener(this);
        // Cleared so that SMS replies arriving later fail the context check and are ignored.
        context = null;
    }

    /**
     * 登录状态变化通知
     */
    @Override
    public void onLoginChanged() {
        //关闭RegisterActivity
        this.finish();
    }
}
