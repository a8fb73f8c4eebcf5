/*
 * Lets the user sign in with an account name and password through OpenUdbSdk, then binds the
 * resulting ids to the current app user through the user service. login() checks the input,
 * disables the login button and runs the SDK password login on a background executor.
 * loginListener reads the result code. Code 1 opens a picture-code dialog whose confirm button
 * logs in again through twiceLoginListener. Code 0 stores the ids and a ticket and posts a bind
 * message to the handler, which calls bindYy and finishes the activity on a 200 response. The
 * listeners, the dialog and the handler share account, password, loginAck, picId and
 * twiceConfirmDialog, and the login button's clickable flag marks a login in progress.
 */
package com.dallevex.sylavio.activity.login;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.dallevex.sylavio.MyApplication;
import com.dallevex.sylavio.R;
import com.sylavio.app.api.ServiceRegistry;
import com.sylavio.app.util.ClickThrottle;
import com.sylavio.base.AppExecutors;
import com.sylavio.core.api.ApiCallback2;
import com.sylavio.model.entity.loginentity.LoginRespone;
import com.sylavio.model.entity.loginentity.UserInfo;
import com.sylavio.util.StringUtil;
import com.umeng.message.PushAgent;
import com.yy.android.tools.ShowMsg;
import com.yy.android.udbopensdk.OpenUdbSdk;
import com.yy.android.udbopensdk.callback.IUdbResult;
import com.yy.android.udbopensdk.callback.OnResultListener;
import com.yy.android.udbopensdk.entity.GetPicCodeAck;
import com.yy.android.udbopensdk.entity.JumpCode;
import com.yy.android.udbopensdk.entity.LoginAck2;
import com.yy.android.udbopensdk.utils.Base64Tools;

import java.io.UnsupportedEncodingException;

/**
 * One onClick handles every button of the layout, choosing the action by view id.
 */
public class UserBindYYActivity extends Activity
        implements View.OnClickListener{
    private EditText loginNameEdit, passwordEdit;
    Button loginButton;

    String account, password;

    /**
     * Passed with timestamps as parallel one-element arrays to LoginWithPassword in login().
     */
    String[] appIds = {"<UDB_APP_ID>"};
    /**
     * Captured once when the activity object is built, so every login attempt from this instance
     * sends the same value.
     */
    String[] timestamps = {"" + System.currentTimeMillis()};

    /**
     * Configured in onCreate with a 500 ms interval and consulted first in login(), which returns
     * without doing anything when shouldThrottle reports true.
     */
    ClickThrottle clickGuard;
    /**
     * Decimal strings filled from a successful login ack and read by the handler when it builds
     * the bindYy arguments.
     */
    String yyId, yyUid;
    String passport;

    @Override
    protected void onCreate(Bundle bundle){
        super.onCreate(bundle);
        this.setContentView(R.layout.user_bind_yy);
        clickGuard = new ClickThrottle();
        clickGuard.setIntervalMs(500L);

        // Both close views go through the same onBackPressed path.
        findViewById(R.id.btn_close).setOnClickListener(this);
        findViewById(R.id.btn_close_layout).setOnClickListener(this);
        loginButton = (Button) findViewById(R.id.login_btn);
        loginButton.setOnClickListener(this);
        findViewById(R.id.retrieve_btn).setOnClickListener(this);
        findViewById(R.id.register_btn).setOnClickListener(this);
        loginNameEdit = (EditText)findViewById(R.id.login_name);
        loginNameEdit.setFocusable(true);
        loginNameEdit.requestFocus();
        passwordEdit = (EditText)findViewById(R.id.login_pw);
        // The push agent is notified that the app has started each time this screen is created.
        PushAgent mPushAgent = PushAgent.getInstance(this);
        mPushAgent.onAppStart();
    }

    @Override
    public void onClick(View v){
        switch (v.getId()){
            case R.id.register_btn:
                openRegister();
                break;
            case R.id.login_btn:
                login();
                break;
            case R.id.btn_close_layout:
            case R.id.btn_close:
                // Calls the superclass Back handling directly, which closes this screen as the
                // Back key would.
                super.onBackPressed();
                break;
            case R.id.retrieve_btn:
                openRetrievePassword();
                break;
        }
    }

    private void openRegister() {
        Intent intent = new Intent(UserBindYYActivity.this, RegisterActivity.class);
        startActivity(intent);
    }

    private void openRetrievePassword() {
        Intent intent = new Intent(UserBindYYActivity.this, RetrievePWActivity.class);
        startActivity(intent);
    }

    public void login() {
        if(clickGuard.shouldThrottle()){
            return;
        }

        // toString on the editable text never yields null, so the null checks below only guard
        // empty or blank text.
        account = loginNameEdit.getText().toString();
        password = passwordEdit.getText().toString();

        // Whitespace-only input such as "   " trims to length 0 and is rejected with a toast, and
        // focus moves back to the field.
        if (account == null || account.trim().length() <= 0) {
            Toast.makeText(getApplicationContext(),
                    getResources().getString(R.string.udb_login_input_name),
                    Toast.LENGTH_SHORT).show();
            loginNameEdit.setFocusable(true);
            loginNameEdit.requestFocus();
            return;
        }
        if (password == null || password.trim().length() <= 0) {
            Toast.makeText(getApplicationContext(),
                    getResources().getString(R.string.udb_login_input_pw),
                    Toast.LENGTH_SHORT).show();
            passwordEdit.setFocusable(true);
            passwordEdit.requestFocus();
            return;
        }
        // Blocks further taps until a result path re-enables the button. Code 1, code 3, the
        // default branch, the non-ack branch, a failed ticket exchange, the handler's error
        // message and the bind outcome all set it clickable again.
        loginButton.setClickable(false);
        // The SDK login runs off the main thread. Its result arrives in loginListener with the
        // account and password values held in the fields at this point.
        AppExecutors.getInstance().getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                OpenUdbSdk.INSTANCE.LoginWithPassword(account, password, appIds, timestamps, null, loginListener);
            }
        });
    }

    /**
     * Latest ack from either login listener. createTwiceConfirmDialog reads its picture bytes and
     * picId, so it must be set before that dialog is built.
     */
    LoginAck2 loginAck;
    ImageView picCodeView;
    String picId;
    EditText smsCodeEdit;
    Dialog twiceConfirmDialog;

    OnResultListener loginListener = new OnResultListener() {
        @Override
        public void onResult(IUdbResult arg0) {
            // Drops results that arrive after the activity has started finishing, so no toast or
            // dialog is shown for a closed screen.
            if(UserBindYYActivity.this.isFinishing()){
                return;
            }
            // A null result or any other result type goes to the generic error message, with the
            // result's text appended when present.
            if (arg0 != null && arg0 instanceof LoginAck2) {
                LoginAck2 ack = (LoginAck2) arg0;
                loginAck = ack;
                LoginAck2.LoginDataAck loginData = ack.loginData;
                switch (ack.resCode){
                    // The server wants a picture code. The dialog shows the picture from loginAck,
                    // and the button is re-enabled because the next attempt is submitted from the
                    // dialog.
                    case 1:
                        Log.i("UserBindYYActivity", "NEED_PICCODE_VERIFY");
                        twiceConfirmDialog = createTwiceConfirmDialog();
                        twiceConfirmDialog.show();
                        loginButton.setClickable(true);
                        break;

                    case 3:
                        Toast.makeText(getApplicationContext(),
                                getResources().getString(R.string.udb_login_account_error),
                                Toast.LENGTH_SHORT).show();
                        loginButton.setClickable(true);
                        break;
                    // Success. The numeric ids are turned into strings by concatenation with "".
                    // The SDK is then asked for a ticket for the uid, and it is Base64-encoded and
                    // stored on the application.
                    case 0:
                        if (loginData != null) {
                            yyId = "" + loginData.yyid;
                            yyUid = "" + ack.yyuid;
                            passport = loginData.passport;
                            JumpCode jumpCode = OpenUdbSdk.INSTANCE.ExchangeTicketByte(ack.yyuid, "<TICKET_APP_ID>");
                            if (jumpCode == null) {
                                ShowMsg.showMsg(getApplicationContext(), "换取票据失败");
                                loginButton.setClickable(true);
                                // Leaves the switch without posting WHAT_BIND, so no bind is
                                // attempted when no ticket was obtained.
                                break;
                            }
                            byte[] sbTicket = jumpCode.getOtps();
                            String ticket = Base64Tools.encode(sbTicket);
                            ((MyApplication) getApplication()).setTicket(ticket);
                        }
                        // Also reached when loginData is null. The bind then uses whatever yyId
                        // and yyUid already hold.
                        handler.sendEmptyMessage(WHAT_BIND);
                        break;
                    // Any other code shows the SDK's own text for that code.
                    default:
                        ShowMsg.showMsg(getApplicationContext(), ack.getResCodeInfo());
                        loginButton.setClickable(true);
                        break;
                }
            }else{
                ShowMsg.showMsg(getApplicationContext(), getResources().getString(
                        R.string.udb_login_error_unknown)
                        + (arg0 == null ? "" : arg0.toString()));
                loginButton.setClickable(true);

            }
        }

        @Override
        public void onFail(String failMsg) {
            if(UserBindYYActivity.this.isFinishing()){
                return;
            }
            // Sends the failure through the handler, which shows the bind-failed toast and
            // re-enables the button.
            handler.sendEmptyMessage(WHAT_ERROR);
            Log.e("UserBindYYActivity", " failMsg = " + failMsg);
        }
    };

    private static final int WHAT_BIND = 0;
    /**
     * twiceLoginListener posts the literal 0, which is WHAT_BIND.
     */
    private static final int WHAT_ERROR = 4;
    /**
     * Built in a field initializer with no Looper argument, so it is tied to the looper of the
     * thread that constructs the activity. For an activity started by the system that is the main
     * thread, where the bind request and its toasts are issued.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case WHAT_BIND:
                        // Bind arguments laid out as name, value, name, value: "yy" with yyId,
                        // then "yyuid" with yyUid.
                        Object[] objects = new Object[]{"yy", yyId, "yyuid", yyUid};
                        ServiceRegistry.getUserService().bindYy(new ApiCallback2() {
                            @Override
                            public void onApiSuccess(Object data) {
                                handleLoginResponse((LoginRespone) data);
                            }

                            @Override
                            public boolean isCanceled() {
                                // Reports the call as cancelled once the activity is finishing.
                                if(UserBindYYActivity.this.isFinishing()){
                                    return true;
                                }
                                return false;
                            }

                            @Override
                            public void onApiFailure(int errorCode, String message) {
                                if(UserBindYYActivity.this.isFinishing()){
                                    return;
                                }
                                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                                loginButton.setClickable(true);
                            }

                            public void handleLoginResponse(LoginRespone response) {
                                if(UserBindYYActivity.this.isFinishing()){
                                    return;
                                }
                                // Only code 200 counts as bound. The yy value from the returned
                                // simple user info is stored on the application and the screen
                                // finishes. Otherwise the server message is shown, or the fixed
                                // bind-failed string when that message is empty or the response is
                                // null.
                                if(response!=null && response.getCode()==200){
                                    UserInfo userInfo = response.getResult().getUserSimple();
                                    final MyApplication applicationContext = (MyApplication) UserBindYYActivity.this.getApplication();
                                    applicationContext.setYyId(userInfo.getYy());
                                    finish();
                                }else if (response != null && !StringUtil.isEmpty(response.getMsg())) {
                                    Toast.makeText(getApplicationContext(), response.getMsg(), Toast.LENGTH_SHORT).show();
                                } else {
                                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.user_account_bind_fail), Toast.LENGTH_SHORT).show();
                                }
                                // Runs in all three branches, including right after finish().
                                loginButton.setClickable(true);
                            }
                        }, objects);
                    break;
                case WHAT_ERROR:
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.user_account_bind_fail), Toast.LENGTH_SHORT).show();
                    loginButton.setClickable(true);
                    break;
                default:
                    break;
            }
        }
    };

    public Dialog createTwiceConfirmDialog(){
        // Returns the dialog already held. Cancel, confirm and the cancel listener clear the
        // field, so the next call builds a fresh dialog from the current loginAck picture.
        if(twiceConfirmDialog != null){
            return twiceConfirmDialog;
        }

        View contentView = LayoutInflater.from(this)
                .inflate(R.layout.login_twice_confirm, null);
        if(contentView == null){
            return null;
        }

        smsCodeEdit = (EditText) contentView.findViewById(R.id.twice_sms_code_edit);
        picCodeView = (ImageView) contentView.findViewById(R.id.twice_pic);
        // Requires loginAck to be non-null and to carry picture bytes, as it does when this is
        // reached from a code 1 or picture-code result.
        Bitmap bitmap = BitmapFactory.decodeByteArray(loginAck.picData,
                0, loginAck.picData.length);
        picCodeView.setImageBitmap(bitmap);

        // Identifies which picture the typed code answers. It is replaced whenever a refresh
        // succeeds.
        picId = loginAck.picId;

        // Tapping the picture asks the SDK for a new one. On success the image, its background and
        // picId are replaced. A failure leaves the old picture and picId in place.
        picCodeView.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View view) {
                OpenUdbSdk.INSTANCE.refreshIdentifyCode(new OnResultListener() {

                    @Override
                    public void onResult(IUdbResult arg0) {
                        if (arg0 != null && arg0 instanceof GetPicCodeAck) {
                            GetPicCodeAck ack = (GetPicCodeAck) arg0;
                            Bitmap bitmap = BitmapFactory.decodeByteArray(
                                    ack.imgByte, 0, ack.imgByte.length);
                            picCodeView.setImageBitmap(bitmap);
                            // Alpha 0x00 makes the background fully transparent behind the new
                            // image.
                            picCodeView.setBackgroundColor(0x00FFFFFF);
                            picId = ack.strInternalId;
                        }
                    }

                    @Override
                    public void onFail(String arg0) {

                    }
                });
            }
        });

        // The change button performs the same refresh as tapping the picture.
        contentView.findViewById(R.id.twice_change).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                OpenUdbSdk.INSTANCE.refreshIdentifyCode(new OnResultListener() {

                    @Override
                    public void onResult(IUdbResult arg0) {
                        if (arg0 != null && arg0 instanceof GetPicCodeAck) {
                            GetPicCodeAck ack = (GetPicCodeAck) arg0;
                            Bitmap bitmap = BitmapFactory.decodeByteArray(
                                    ack.imgByte, 0, ack.imgByte.length);
                            picCodeView.setImageBitmap(bitmap);
                            picCodeView.setBackgroundColor(0x00FFFFFF);
                            picId = ack.strInternalId;
                        }
                    }

                    @Override
                    public void onFail(String arg0) {

                    }
                });
            }
        });

        // Assigned before the listeners below are wired. They read the field when clicked, not
        // when created.
        twiceConfirmDialog = new Dialog(this, R.style.loading_dialog);

        contentView.findViewById(R.id.twice_cancle).setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View view) {
                // Clearing the field after dismiss makes the next createTwiceConfirmDialog call
                // rebuild the dialog.
                twiceConfirmDialog.dismiss();
                twiceConfirmDialog = null;
            }

        });

        contentView.findViewById(R.id.twice_confirm).setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View view) {

                final String smsCode = smsCodeEdit
                        .getText().toString();
                // An empty code keeps the dialog open and returns focus to the code field.
                if (smsCode.length() == 0) {
                    ShowMsg.showMsg(getApplicationContext(),
                            getResources().getString(
                                    R.string.udb_login_input_auth_code));
                    smsCodeEdit.setFocusable(true);
                    smsCodeEdit.requestFocus();
                } else {
                    // These locals shadow the fields. Unlike login(), this call is made directly
                    // from the click handler rather than on the executor.
                    String[] appIds = {"<UDB_APP_ID>"};
                    String[] timestamps = {"hello"};
                    // Sends the original account and password with the current picId and typed
                    // code. The outcome goes to twiceLoginListener.
                    OpenUdbSdk.INSTANCE.LoginWithPassword(account,
                            password, picId, smsCode, appIds, timestamps, null,
                            twiceLoginListener);
                    twiceConfirmDialog.dismiss();
                    twiceConfirmDialog = null;
                }
            }

        });

        // Back or an outside touch cancels the dialog. The listener below clears the field only if
        // it still holds this dialog, so a newer dialog stays referenced.
        twiceConfirmDialog.setCanceledOnTouchOutside(true);
        twiceConfirmDialog.setCancelable(true);
        twiceConfirmDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (twiceConfirmDialog == dialog) {
                    twiceConfirmDialog = null;
                }
            }
        });
        // The content view fills the dialog window in both directions.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                android.widget.LinearLayout.LayoutParams.FILL_PARENT,
                android.widget.LinearLayout.LayoutParams.FILL_PARENT);
        twiceConfirmDialog.setContentView(contentView, params);
        return twiceConfirmDialog;
    }

    OnResultListener twiceLoginListener = new OnResultListener() {

        @Override
        public void onResult(IUdbResult arg0) {
            if(UserBindYYActivity.this.isFinishing()){
                return;
            }
            // Results that are not a LoginAck2 are ignored here without a message.
            if (arg0 != null && arg0 instanceof LoginAck2) {
                LoginAck2 ack = (LoginAck2) arg0;
                loginAck = ack;
                if (ack.resCode == 0) {
                    LoginAck2.LoginDataAck loginData = ack.loginData;
                    if (loginData != null) {
                        yyId = ""+loginData.yyid;
                        yyUid = ""+ack.yyuid;

                        // ISO-8859-1 maps each character up to U+00FF to one byte, for example
                        // "AB" to 0x41 0x42. Those bytes are Base64-encoded as the ticket.
                        byte[] nameBytes = null;
                        try {
                            nameBytes = ack.loginData.accessToken
                                    .getBytes("ISO8859-1");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }


                        // The if guards only setTicket. If encoding fails, the ids and passport
                        // are still stored and the bind still proceeds.
                        if(nameBytes != null)
                        ((MyApplication)getApplication()).setTicket(Base64Tools.encode(nameBytes));
                        ((MyApplication)getApplication()).setYyId(yyId);
                        ((MyApplication)getApplication()).setYyUid(yyUid);
                        ((MyApplication)getApplication()).setPassport(ack.loginData.passport);
                        // Message 0 is WHAT_BIND, so the same bindYy path as the first login runs.
                        handler.sendEmptyMessage(0);
                    }

                } else if (ack.resCode == 1) {
                    twiceConfirmDialog = createTwiceConfirmDialog();
                    twiceConfirmDialog.show();
                } else if (ack.resCode == 3) {
                    Toast toast = Toast.makeText(getApplicationContext(),
                            getResources().getString(R.string.udb_login_account_error),
                            Toast.LENGTH_SHORT);
                    toast.show();
                } else if (ack.resCode == 10
                        || ack.resCode == 8
                        || ack.resCode == 9
                        || ack.resCode == 12
                        || ack.resCode == 11){
                    // these codes need the picture code entered again
                    Toast toast = Toast.makeText(getApplicationContext(),
                            ack.getResCodeInfo(), Toast.LENGTH_SHORT);
                    toast.show();
                    // Reopens the dialog so the user can enter the picture code again after the
                    // message.
                    twiceConfirmDialog = createTwiceConfirmDialog();
                    twiceConfirmDialog.show();
                } else {
                    Toast toast = Toast.makeText(getApplicationContext(),
                            ack.getResCodeInfo(), Toast.LENGTH_SHORT);
                    toast.show();
                }
            }
        }

        @Override
        public void onFail(String arg0) {
            if(UserBindYYActivity.this.isFinishing()){
                return;
            }
            // Shows the SDK failure text directly, without going through the handler.
            ShowMsg.showMsg(getApplicationContext(), arg0);

        }
    };

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only a finger lift is checked. Events that views already consumed never reach this
        // method.
        if ((event.getAction() == MotionEvent.ACTION_UP)) {
            float touch_y = event.getY();

            int[] location1 = new int[2];
            // Compares the touch Y with the name field's top in window coordinates. With the
            // field's top at 300 px, a lift at y=120 hides the keyboard and consumes the event,
            // while a lift at y=450 falls through to the default handling.
            loginNameEdit.getLocationInWindow(location1);
            if (touch_y < location1[1]) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                View view = getCurrentFocus();
                if (view != null) {
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
                return true;
            }

        }
        return super.onTouchEvent(event);
    }

}
