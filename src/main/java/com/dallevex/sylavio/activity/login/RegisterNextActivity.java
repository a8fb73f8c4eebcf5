/*
 * Second step of phone registration. It takes the phone number from the launching intent, lets the
 * user request an SMS code, and lets the user enter a password and submit. submitRegister checks
 * the password locally, then calls the UDB SDK. On a success ack, handleRegisterAck saves the new
 * account ids and an exchanged ticket on the application object, then posts message 1 to the
 * handler, which logs in with device details. The yyid and yyuid fields carry the registered ids
 * from the ack to that login step.
 */
package com.dallevex.sylavio.activity.login;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.dallevex.sylavio.MyApplication;
import com.dallevex.sylavio.R;
import com.dallevex.sylavio.activity.base.BaseActionBarActivity;
import com.sylavio.app.util.AppCommonUtil;
import com.yy.android.tools.ShowMsg;
import com.yy.android.udbopensdk.OpenUdbSdk;
import com.yy.android.udbopensdk.callback.IUdbResult;
import com.yy.android.udbopensdk.callback.OnResultListener;
import com.yy.android.udbopensdk.entity.JumpCode;
import com.yy.android.udbopensdk.entity.Register4PhoneAck;
import com.yy.android.udbopensdk.entity.SendSmsCode4RegAck;
import com.yy.android.udbopensdk.utils.Base64Tools;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RegisterNextActivity extends BaseActionBarActivity {

	/**
	 * Set from the success ack in handleRegisterAck and read by the handler's login step.
	 */
	String yyid;
	String yyuid;
	/**
	 * Comes from the "phone" intent extra; a null value blocks both the SMS request and the submit
	 * with a toast.
	 */
	String phone;


	EditText passwordEdit;
	EditText smsCodeEdit;

	/**
	 * Starts false, so the first toggle shows the password as plain text.
	 */
	boolean passwordVisible;
	ImageButton eyeButton;

	// Password text before the current edit, restored when the length limit is exceeded
	CharSequence lastPasswordText;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.yy_register_auth);

		((TextView)findViewById(R.id.title)).setText(getResources().getString(R.string.user_register_by_phone));

		phone = getIntent().getStringExtra("phone");

		passwordEdit = ((EditText)findViewById(R.id.register_pw));
		// Caps the password at 20 characters. beforeTextChanged saves the old text, and
		// afterTextChanged puts it back when the new text is longer. For example, pasting 5
		// characters into a 20-character field gives 25, so the 20 are restored. The restore
		// re-enters this watcher but then passes the length check.
		passwordEdit.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Moves the cursor to the end after every edit, including the restore below.
				passwordEdit.setSelection(s.length());
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

				lastPasswordText = s.toString();
			}

			@Override
			public void afterTextChanged(Editable s) {

				if (s.length() >20){
					passwordEdit.setText(lastPasswordText);
				}
			}
		});

		smsCodeEdit = (EditText)findViewById(R.id.register_SMS_code);
		View smsGetbtn = findViewById(R.id.get_SMS_code);
		smsGetbtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				requestSmsCode();
			}
		});

		eyeButton = (ImageButton) findViewById(R.id.register_eye);

		// Both the surrounding layout and the icon itself toggle visibility, so a tap on either
		// works.
		findViewById(R.id.register_eye_layout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				togglePasswordVisibility();
			}
		});
		eyeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				togglePasswordVisibility();
			}
		});

		View registerBtn = findViewById(R.id.register_btn);
		registerBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				submitRegister();
			}
		});
	}


	/**
	 * Swaps the icon and the input type together, then puts the cursor back at the end of the
	 * text.
	 */
	private void togglePasswordVisibility(){
		if (passwordVisible){
			eyeButton.setImageResource(R.drawable.eyes_closed);
			passwordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
			passwordVisible = false;

		} else{
			eyeButton.setImageResource(R.drawable.register_eye);
			passwordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
			passwordVisible = true;

		}
		passwordEdit.setSelection(passwordEdit.getText().length());
	}



	/**
	 * True only for an all-digit string shorter than 9. submitRegister already rejects anything
	 * under 8 characters, so the only digit password this blocks there has exactly 8 digits:
	 * "12345678" is rejected, while "123456789" passes.
	 */
	protected boolean isPureNumberPassword(String password) {

		Pattern pattern = Pattern.compile("^[0-9]*$");
		Matcher matcher = pattern.matcher(password);
		return matcher.matches() && password.length() < 9;


	}


	/**
	 * Asks the SDK to send a registration SMS to the stored phone. Results of any other type are
	 * ignored, and every failure shows one fixed message.
	 */
	protected  void requestSmsCode(){
		if (phone != null) {
			OpenUdbSdk.INSTANCE.registerGetSMSCode(phone, new OnResultListener() {
				@Override
				public void onResult(IUdbResult iUdbResult) {
					if (iUdbResult != null && iUdbResult instanceof SendSmsCode4RegAck) {
						Toast.makeText(getApplicationContext(), getResources().getString(R.string.user_register_has_send_msg), Toast.LENGTH_SHORT).show();
					}
				}

				@Override
				public void onFail(String s) {
					Toast.makeText(getApplicationContext(), getResources().getString(R.string.user_register_send_msg_fail), Toast.LENGTH_SHORT).show();
				}
			});
		} else {
			Toast.makeText(getApplicationContext(), getResources().getString(R.string.user_register_input_phone_number), Toast.LENGTH_SHORT).show();
		}
	}



	/**
	 * Checks run in order: at least 8 characters, at most 20, not an 8-digit number, then a phone
	 * present. The SDK is called only when all of them pass, and the SMS code is sent as typed
	 * without any local check.
	 */
	protected void submitRegister() {
		String password = passwordEdit.getText().toString();
		String smsCode = smsCodeEdit.getText().toString();

		if (password.length() < 8) {
			Toast.makeText(getApplicationContext(), getResources().getString(R.string.user_register_pw_more_than_8), Toast.LENGTH_SHORT).show();
		} else if (password.length() > 20) {
			Toast.makeText(getApplicationContext(), getResources().getString(R.string.user_register_pw_less_than_20), Toast.LENGTH_SHORT).show();
		} else if (isPureNumberPassword(password)) {
			Toast.makeText(getApplicationContext(), getResources().getString(R.string.user_register_pw_no_pure_number_less_9), Toast.LENGTH_SHORT).show();


		} else if (phone != null) {
			OpenUdbSdk.INSTANCE.registerByPhone(phone, password,
					smsCode, null, new OnResultListener() {

						@Override
						public void onResult(IUdbResult iUdbResult) {
							// Skips all UI work once the activity is closing.
							if (isFinishing()) return;
							if (iUdbResult != null && iUdbResult instanceof Register4PhoneAck) {
								Register4PhoneAck ack = (Register4PhoneAck) iUdbResult;
								// Code 0 means success and leads to handleRegisterAck. Code 11
								// shows the local auth-code-error text, and every other code shows
								// the reason sent in the ack.
								if (ack.resCode==0) {
									Toast.makeText(getApplicationContext(), getResources().getString(R.string.user_register_sucess),
											Toast.LENGTH_SHORT).show();
									handleRegisterAck(ack);
								} else if (ack.resCode == 11) { 
									Toast.makeText(getApplicationContext(),
											getResources().getString(R.string.user_register_msg_auth_code_error),
											Toast.LENGTH_SHORT).show();
								} else if (ack.resCode == 7) {
									Toast.makeText(getApplicationContext(), ack.reason, Toast.LENGTH_SHORT).show();
								}
								else{
									Toast.makeText(getApplicationContext(), ack.reason,
											Toast.LENGTH_SHORT).show();
								}
							}
						}

						@Override
						public void onFail(final String s) {
							if (!isFinishing()) {
								// This failure path posts its toast to the UI thread, while
								// onResult shows its toasts directly.
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										Toast.makeText(getApplicationContext(),
												s, Toast.LENGTH_SHORT)
												.show();
									}
								});
							}
						}
					});
		} else { 
			Toast.makeText(getApplicationContext(),
					getResources().getString(R.string.user_register_setting_incomplete), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Built while the activity is constructed, so its messages are handled on that thread's
	 * looper.
	 */
	private Handler handler = new Handler() {

		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			// Posted by handleRegisterAck after the ticket is saved. It builds alternating
			// key/value params from the new ids and the device details, then hands them to
			// LoginManager with this activity.
			case 1:
					MyApplication myApp = MyApplication.getInstance();
					TelephonyManager telephonyManager = (TelephonyManager) myApp
							.getSystemService(Context.TELEPHONY_SERVICE);
					String strImei= telephonyManager.getDeviceId();
					String strMac = AppCommonUtil.getMacAddress(myApp);

					Build build  = new Build();
					String deviceInfo = build.MODEL;
					
					Object[] params={"yyuid", yyuid, "yyid", yyid, "imei", strImei, "mac", strMac, "deviceInfo", deviceInfo, "deviceType", "1"};
					LoginManager.getInstance().login(RegisterNextActivity.this, 11, params, null);
				
				break;
			}
		}
	};

    /**
     * The ids are stored as strings before message 1 is sent, because the handler reads yyid and
     * yyuid. A null exchange result stops the flow with a message and no login.
     */
    protected void handleRegisterAck(Register4PhoneAck ack) {
        yyid = ack.yyid + "";
        yyuid = ack.yyuid + "";
        JumpCode jumpCode = OpenUdbSdk.INSTANCE.ExchangeTicketByte(ack.yyuid, "YOUR_UDB_APP_ID");

        if (jumpCode != null) {
            // The ticket bytes are Base64-encoded and saved on the application object together
            // with the ids and the passport.
            byte[] service_ticket = jumpCode.getOtps();
            String base64Ticket = Base64Tools.encode(service_ticket);
            ((MyApplication)getApplication()).setTicket(base64Ticket);
            ((MyApplication)getApplication()).setYyId(yyid);
            ((MyApplication)getApplication()).setYyUid(yyuid);
            ((MyApplication)getApplication()).setPassport(ack.passport);

            handler.sendEmptyMessage(1);
        } else {
            ShowMsg.showMsg(getApplicationContext(), "换取票据失败");
        }
    }


}
