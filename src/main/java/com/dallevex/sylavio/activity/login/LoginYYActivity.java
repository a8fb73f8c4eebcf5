/*
 * Implements a password login screen that first authenticates through OpenUdbSdk and then hands
 * off to LoginManager for the app-side login. login() checks the input and runs LoginWithPassword
 * on AppExecutors. The SDK reply arrives in passwordLoginListener. On success it exchanges a
 * ticket, stores the ids on MyApplication and posts message 0 to handler, which calls
 * LoginManager.login with buildLoginParams(11). A reply asking for a picture code opens the dialog
 * from getTwiceConfirmDialog, whose confirm button retries with the code and reports to
 * twiceConfirmListener, which follows the same success path.
 */
package com.dallevex.sylavio.activity.login;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dallevex.sylavio.MyApplication;
import com.dallevex.sylavio.R;
import com.dallevex.sylavio.activity.base.BaseActionBarActivity;
import android.text.TextUtils;
import com.sylavio.app.util.ClickThrottle;
import com.sylavio.app.util.AppCommonUtil;
import com.sylavio.base.AppExecutors;
import com.sylavio.core.cache.LogCache;
import com.sylavio.util.NetToolUtil;
import com.sylavio.util.AnalyticsUtil;
import com.yy.android.tools.ShowMsg;
import com.yy.android.udbopensdk.OpenUdbSdk;
import com.yy.android.udbopensdk.callback.IUdbResult;
import com.yy.android.udbopensdk.callback.OnResultListener;
import com.yy.android.udbopensdk.entity.AccountData;
import com.yy.android.udbopensdk.entity.GetPicCodeAck;
import com.yy.android.udbopensdk.entity.JumpCode;
import com.yy.android.udbopensdk.entity.LoginAck2;
import com.yy.android.udbopensdk.utils.Base64Tools;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Passed to LoginManager as the callback for the app-side login, and registered as a LoginManager
 * listener once the retrieve-password screen is opened, so that a login-state change closes this
 * screen.
 */
public class LoginYYActivity extends BaseActionBarActivity implements View.OnClickListener, LoginManager.LoginCallback, LoginManager.LoginListener {
	private EditText accountEdit, passwordEdit, captchaEdit;
	private TextView loginButton;
	private Dialog twiceConfirmDialog;
	private ImageView captchaImage;
	private ClickThrottle clickFilter;
	private View loadingView;
	private View accountClearButton, passwordClearButton;
	private ImageView loadingImage;
	private Context context;
	/**
	 * account and password hold the values captured by the last login() call and are reused by the
	 * picture-code retry; yyId and yyUid are filled from a successful SDK reply, and yyUid is sent
	 * by buildLoginParams(11); captchaId tracks the id of the picture currently shown.
	 */
	protected String account, password, thirdPartyId, thirdPartyName,
			thirdPartyToken, captchaId, yyId, yyUid;
	/**
	 * Latest SDK login reply; getTwiceConfirmDialog decodes its picData and copies its picId, so
	 * it must be set before that dialog is first built.
	 */
	private LoginAck2 loginAck;
	private String[] appIds = {"YOUR_UDB_APP_ID"};
	/**
	 * Evaluated once when the activity is constructed, so every password login from this instance
	 * sends the same timestamp string.
	 */
	private String[] requestIds = { System.currentTimeMillis() + "" };
	/**
	 * Receives the reply to the first password login and ignores it once the activity is
	 * finishing; a null or non-LoginAck2 result only shows the unknown-error text followed by the
	 * result's toString().
	 */
	OnResultListener passwordLoginListener = new OnResultListener() {
		/**
		 * 1.处理OnResultListener监听事件
		 * 2.根据返回值处理相关事件
		 */

		@Override
		public void onResult(IUdbResult result) {
			if (!isFinishing()) {
				LogCache.getInstance().append("login", "udb onResultListener onResult");
				LogCache.getInstance().flush();
				if (result != null && result instanceof LoginAck2) {
					LoginAck2 loginAck = (LoginAck2) result;
					LoginYYActivity.this.loginAck = loginAck;
					LoginAck2.LoginDataAck loginData = loginAck.loginData;
					Map<String, String> pros = new HashMap<String, String>();
					// The same result code and reason line goes both to analytics and to the login
					// log, so the two can be matched up.
					pros.put("yy", String.format(
							"yy-onResultListener-onResult - ret:%d, reason:%s",
							loginAck.resCode, loginAck.reason));
					AnalyticsUtil.logEventWithParams(LoginYYActivity.this, "login", pros);
					LogCache.getInstance().append(
							"login",
							String.format(
									"yy-onResultListener-onResult - ret:%d, reason:%s",
									loginAck.resCode, loginAck.reason));
					LogCache.getInstance().flush();

					// Code 0 continues to the app-side login, code 1 opens the picture-code
					// dialog, 3 shows the account error text, 13 offers the security-settings
					// dialog, and 18 and any other code show the SDK's getResCodeInfo() text;
					// every branch except 0 puts the login button back.
					switch (loginAck.resCode) {
					case 0:
						if (loginData != null) {
							yyId = loginData.yyid + "";
							yyUid = loginAck.yyuid + "";
							// The SDK exchanges the uid for a JumpCode; a null result shows a
							// message and restores the button, and the early return means message
							// 0 is not sent.
							JumpCode code = OpenUdbSdk.INSTANCE
									.ExchangeTicketByte(loginAck.yyuid, "5060");
							if (null == code) {
								ShowMsg.showMsg(getApplicationContext(),
										"换取票据失败");
								loginButton.setEnabled(true);
								loginButton.setText(getResources().getString(
										R.string.user_login));
								return;
							} else {
								// The OTP bytes are Base64-encoded and saved, together with both
								// ids and the passport, on the MyApplication instance, where they
								// outlive this activity.
								String ticket = Base64Tools
										.encode(code.getOtps());
								((MyApplication) getApplication())
										.setTicket(ticket);

								((MyApplication) getApplication())
										.setYyId(yyId);

								((MyApplication) getApplication())
										.setYyUid(yyUid);

								((MyApplication) getApplication())
										.setPassport(loginData.passport);
							}
						}
						// Reached whenever the exchange did not return null, and also when
						// loginData is null.
						handler.sendEmptyMessage(0);
						break;
					case 1:
						Log.i("LoginYYActivity", "NEED_PICCODE_VERIFY");
						// getTwiceConfirmDialog returns the cached dialog if one is still set,
						// otherwise it builds one from the reply just stored in loginAck.
						twiceConfirmDialog = getTwiceConfirmDialog();
						twiceConfirmDialog.show();
						loginButton.setEnabled(true);
						loginButton.setText(getResources().getString(
								R.string.user_login));
						break;
					case 3:
						Toast.makeText(
								getApplicationContext(),
								getResources().getString(
										R.string.udb_login_account_error), Toast.LENGTH_SHORT)
								.show();
						loginButton.setEnabled(true);
						loginButton
								.setText(getResources().getString(
										R.string.user_login));
						break;
					case 13:
						showSecurityTipDialog();
						loginButton.setEnabled(true);
						loginButton.setText(getResources().getString(
								R.string.user_login));
						break;
					case 18:
						LogCache
								.getInstance()
								.append("login",
										"udb onResultListener onResult default-getResCodeInfo:"
												+ loginAck.getResCodeInfo());
						LogCache.getInstance().flush();
						// Same handling as the default branch, but with a fixed suffix asking the
						// user to contact official support.
						ShowMsg.showMsg(getApplicationContext(),
								loginAck.getResCodeInfo() + ", 请联系官方客服。");
						loginButton.setEnabled(true);
						loginButton.setText(getResources().getString(
								R.string.user_login));
						break;
					default:
						LogCache
								.getInstance()
								.append("login",
										"udb onResultListener onResult default-getResCodeInfo:"
												+ loginAck.getResCodeInfo());
						LogCache.getInstance().flush();
						ShowMsg.showMsg(getApplicationContext(),
								loginAck.getResCodeInfo());
						loginButton.setEnabled(true);
						loginButton.setText(getResources().getString(
								R.string.user_login));
					}
				} else {
					LogCache.getInstance().append("login", "udb onResultListener onResult error");
					LogCache.getInstance().flush();
					ShowMsg.showMsg(
							getApplicationContext(),
							getResources().getString(
									R.string.udb_login_error_unknown)
									+ (result != null ? result.toString() : ""));
				}
			}
		}

		// Failure without a reply: the message is logged, and message 4 is posted so that the
		// error toast and the button reset run through handler.
		@Override
		public void onFail(String msg) {
			if (!isFinishing()) {
				Map<String, String> pros = new HashMap<String, String>();
				pros.put("yy", String.format(
						"yy-onResultListener-onFail - failMsg:%s", msg));
				AnalyticsUtil.logEventWithParams(LoginYYActivity.this, "login", pros);
				LogCache.getInstance().append("login", "udb onResultListener onFail failMsg:"+msg);
				LogCache.getInstance().flush();
				handler.sendEmptyMessage(4);
				Log.e("LoginYYActivity", " failMsg = " + msg);
			}
		}

	};

	/**
	 * Built during activity construction on the main thread, so its messages are handled there
	 * even when posted from the executor or from SDK callbacks. Message 0 starts the app-side
	 * login, 4 shows a generic error and restores the button, 5 hides the loading view, and 1
	 * fills the account field.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				LogCache.getInstance().append("login", "LOGIN_BY_UDB begin loginSuccessRequest");
				LogCache.getInstance().flush();
				// Type 11 must match the case in buildLoginParams; this activity is passed as the
				// callback, which is how onLoginSuccess and onLoginFailure relate to this call.
				LoginManager.getInstance().login(LoginYYActivity.this,
						11,
						buildLoginParams(11),
						LoginYYActivity.this);
				break;
			case 4:

				Toast.makeText(getApplicationContext(),
						getResources().getString(R.string.login_error), Toast.LENGTH_SHORT)
						.show();
				loginButton.setEnabled(true);
				loginButton.setText(getResources().getString(
						R.string.user_login));
				break;
			case 5:
				hideLoading();
				break;
			case 1:
				// Message 1 must carry an AccountData in obj, as posted by the saved-account
				// lookup in onCreate.
				AccountData account = (AccountData) msg.obj;

				accountEdit.setText(account.accountName);
				break;
			}
		}
	};

	/**
	 * Wires the buttons and text fields, sets up the click throttle, and starts a background read
	 * of the SDK's saved accounts to prefill the account field.
	 */
	@Override
	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		setContentView(R.layout.login_yy);
		context = this;

		findViewById(R.id.back).setOnClickListener(this);
		clickFilter = new ClickThrottle();
		// login() calls shouldThrottle() on this filter before acting on a tap, using this 500 ms
		// interval.
		clickFilter.setIntervalMs(500L);
		setActionBarTitle("登录");
		accountClearButton = findViewById(R.id.login_accout_clear);
		accountClearButton.setOnClickListener(this);
		passwordClearButton = findViewById(R.id.login_pw_clear);
		passwordClearButton.setOnClickListener(this);
		findViewById(R.id.login_pw_clear).setOnClickListener(this);
		loginButton = (TextView) findViewById(R.id.login_btn);
		loginButton.setOnClickListener(this);
		findViewById(R.id.register_btn).setOnClickListener(this);
		accountEdit = (EditText) findViewById(R.id.login_name);
		accountEdit.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// The account clear button is shown only while the field has text; null and empty
				// both hide it.
				if (s == null || s.toString().equals("")) {
					accountClearButton.setVisibility(View.GONE);
				} else {
					accountClearButton.setVisibility(View.VISIBLE);
				}
			}
		});
		passwordEdit = (EditText) findViewById(R.id.login_pw);

		passwordEdit.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// TextUtils.isEmpty treats null and "" alike, so the password clear button hides
				// for either.
				if (TextUtils.isEmpty(s.toString())) {
					passwordClearButton.setVisibility(View.GONE);
				} else {
					passwordClearButton.setVisibility(View.VISIBLE);
				}
			}
		});
		// The saved-account list is read off the UI thread, and the first entry, if any, goes to
		// handler as message 1. A null list throws and is caught with the other exceptions,
		// leaving the field empty.
		AppExecutors.getInstance().getExecutor().execute(new Runnable() {

			@Override
			public void run() {
				try {
					List<AccountData> listAccounts = OpenUdbSdk.INSTANCE
							.getSelfLoginList();
					if (listAccounts.size() > 0) {
						AccountData account = listAccounts.get(0);
						Message msg = new Message();
						msg.what = 1;
						msg.obj = account;
						handler.sendMessage(msg);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		AnalyticsUtil.logEvent(context, "show_login_activity", (String) null);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Drops the registration made in onClick when the retrieve-password screen was opened.
		LoginManager.getInstance().removeListener(this);
	}

	/**
	 * Looks the overlay views up once and caches them; later calls only show the overlay. The spin
	 * animation starts only when the overlay was GONE, so a second call while it is visible does
	 * not restart it. Tapping the overlay hides it.
	 */
	@Override
	public void showLoading() {
		if (loadingView == null) {
			loadingView = findViewById(R.id.loading);

			loadingImage = (ImageView) findViewById(R.id.img);
			TextView txt = (TextView) findViewById(R.id.loading_txt);
			if (txt != null) {
				txt.setText(getResources().getString(
						R.string.common_tip_processing));
			}
			loadingView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					hideLoading();
				}
			});
		}
		if (loadingView != null && loadingView.getVisibility() == View.GONE) {
			loadingView.setVisibility(View.VISIBLE);
			Animation rotate = AnimationUtils.loadAnimation(this,
					R.anim.round_loading);
			LinearInterpolator lin = new LinearInterpolator();
			rotate.setInterpolator(lin);
			loadingImage.startAnimation(rotate);
		}
	}

	/**
	 * Does nothing before the first showLoading call, because the views are only looked up there.
	 */
	@Override
	public void hideLoading() {
		if (loadingView != null) {
			loadingView.setVisibility(View.GONE);
			loadingImage.clearAnimation();
		}
	}

	/**
	 * Only touches that no view consumed reach here. A release above the account field's top edge,
	 * in window coordinates, hides the soft keyboard and consumes the event. For example, a
	 * release at y=120 with the field's top at 300 closes the keyboard, while y=450 falls through
	 * to the default handling.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_UP) {
			float y = ev.getY();

			int[] location = new int[2];
			accountEdit.getLocationInWindow(location);

			if (y < location[1]) {
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				View view = getCurrentFocus();
				if (view != null) {
					imm.hideSoftInputFromWindow(
							view.getWindowToken(), 0);
				}

				return true;
			}
		}
		return super.onTouchEvent(ev);
	}

	@Override
	public void onClick(View arg0) {
		switch (arg0.getId()) {
		case R.id.back:
			onBackPressed();
			break;
		case R.id.login_accout_clear:
			accountEdit.setText("");
			break;
		case R.id.login_pw_clear:
			passwordEdit.setText("");
			break;
		// This tap logs an analytics event and opens RetrievePWActivity.
		case R.id.register_btn:
			AnalyticsUtil.logEvent(context, "login_register_click", (String)null);
			openRetrievePassword();
			// Registering as a LoginListener lets onLoginChanged close this screen when the
			// login state changes on the opened screen.
			LoginManager.getInstance().addListener(this);
			break;
		case R.id.login_btn:
			login();
			break;
		}
	}

	// 找回密码
	private void openRetrievePassword() {
		Intent intent = new Intent(this, RetrievePWActivity.class);
		startActivity(intent);
	}

	/**
	 * Used for result code 13: the tip says login by this account number is not enabled, and it
	 * offers to open the account security centre.
	 */
	private void showSecurityTipDialog() {
		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// show() comes before setLayout so that the width set on the window applies to the dialog
		// as shown.
		dialog.show();

		// 根据屏幕大小定义Dialog宽度
		WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		// The width is the display width minus 40 pixels, so 1080 becomes 1040; the height wraps
		// the content.
		int width = display.getWidth();
		width -= 40;

		dialog.getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);

		View dialogView = LayoutInflater.from(this).inflate(
				R.layout.clean_cache_dialog, null);

		TextView tipTextView = (TextView) dialogView.findViewById(R.id.tip_txt);
		tipTextView
				.setText("检测到您使用了YY号登录，但是您的YY账号没有开通YY号登录功能，是否到“YY安全中心”设置");
		dialog.setContentView(dialogView);
		// The layout's confirm button is relabelled as the grey cancel button, and its cancle
		// button becomes the green go-to-settings action.
		Button cancelBtn = (Button) dialogView.findViewById(R.id.confirm);
		cancelBtn.setText("取消");
		cancelBtn.setBackgroundResource(R.drawable.grey_dark_btn_style);
		Button confirmBtn = (Button) dialogView.findViewById(R.id.cancle);
		confirmBtn.setText("去设置");
		confirmBtn.setBackgroundResource(R.drawable.green_btn_style);
		confirmBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// An ACTION_VIEW intent opens the security page in whatever app handles the URI,
				// and then the dialog closes.
				Intent intent = new Intent();
				intent.setAction("android.intent.action.VIEW");
				Uri url = Uri.parse("https://aq.yy.com/acct/index.do");
				intent.setData(url);
				startActivity(intent);
				dialog.dismiss();
			}
		});
		cancelBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
	}

	/**
	 * Clears the third-party fields, then ignores the tap if the throttle says so. A
	 * whitespace-only account or password counts as empty and moves focus to that field; the
	 * password is only checked once the account passes.
	 */
	public void login() {
		thirdPartyId = null;
		thirdPartyName = null;
		thirdPartyToken = null;

		if (!clickFilter.shouldThrottle()) {
			account = accountEdit.getText().toString();
			password = passwordEdit.getText().toString();
			if (account != null && account.trim().length() > 0) {
				if (password == null || password.trim().length() <= 0) {
					Toast.makeText(
							getApplicationContext(),
							getResources().getString(
									R.string.udb_login_input_pw), Toast.LENGTH_SHORT).show();
					passwordEdit.setFocusable(true);
					passwordEdit.requestFocus();
				} else {
					// The button stays disabled, showing the in-progress text, until a result path
					// re-enables it, which keeps repeat taps from starting a second request.
					loginButton.setEnabled(false);
					loginButton.setText(getResources().getString(
							R.string.user_logining));
					if (NetToolUtil.isNetworkAvailable(this)) {
						Map<String, String> pros = new HashMap<String, String>();
						pros.put("loginType", "YY");
						AnalyticsUtil.logEventWithParams(LoginYYActivity.this, "user_login", pros);
						// LoginWithPassword runs on the executor, not the UI thread; it reads the
						// account and password fields captured just above, and its reply goes to
						// passwordLoginListener.
						AppExecutors.getInstance().getExecutor().execute(new Runnable() {
									@Override
									public void run() {
										LogCache
												.getInstance()
												.append("login", "LoginWithPassword by yy udb");
										LogCache.getInstance().flush();
										OpenUdbSdk.INSTANCE
												.LoginWithPassword(
														account,
														password,
														appIds,
														requestIds,
														null,
														passwordLoginListener);
									}
								});
					} else {
						// With no network, the button is restored straight away and the user is
						// asked to connect; no request is made.
						loginButton.setEnabled(true);
						loginButton.setText(getResources().getString(
								R.string.user_login));
						Toast.makeText(
								getApplicationContext(),
								getResources().getString(
										R.string.connect_net), Toast.LENGTH_SHORT)
								.show();
					}
				}
			} else {
				Toast.makeText(
						getApplicationContext(),
						getResources()
								.getString(R.string.udb_login_input_name),
						Toast.LENGTH_SHORT).show();
				accountEdit.setFocusable(true);
				accountEdit.requestFocus();
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		LogCache
				.getInstance()
				.append("login", "-->onActivityResult "
								+ requestCode
								+ " resultCode="
								+ resultCode
								+ ", intent:"
								+ (data == null ? "null" : data.getAction()));
		LogCache.getInstance().flush();
	}

	// 按登录类型组装键值交替的登录参数
	protected Object[] buildLoginParams(int type) {
		// Every type gathers the same device details: the telephony device id, the MAC from
		// AppCommonUtil and Build.MODEL; the value sent as the access token comes from
		// MyApplication.getToken().
		MyApplication myApplication = (MyApplication) getApplication();
		TelephonyManager tm = (TelephonyManager) myApplication
				.getSystemService(Context.TELEPHONY_SERVICE);
		String imeiStr = tm.getDeviceId();

		String mac = AppCommonUtil.getMacAddress(myApplication);
		Build bd = new Build();
		String model = Build.MODEL;
		String yyTicket = myApplication.getToken();
		Object[] params;
		// Each array alternates key and value. Type 11 gives 8 pairs (16 entries), types 12 and 14
		// give 7 pairs, type 13 gives 8 pairs, and any other type returns null. Types 12 to 14
		// read thirdPartyId and thirdPartyName, which login() sets to null.
		switch (type) {
		case 11: {
			String deviceId = AppCommonUtil.getUniqueId(myApplication);
			// Type 11 sends two device ids: the telephony device id under "imei" and
			// AppCommonUtil.getUniqueId() under "deviceId".
			params = new Object[] { "ms1", yyTicket, "yyuid", yyUid,
					"imei", imeiStr, "mac", mac, "deviceInfo", model,
					"deviceType", "1", "deviceId", deviceId, "appId",
					"YOUR_UDB_APP_ID" };
			break;
		}
		case 12:
			params = new Object[] { "accessToken", yyTicket, "weixinId",
					thirdPartyId, "weixin", thirdPartyName, "imei", imeiStr,
					"mac", mac, "deviceInfo", model, "deviceType", "1" };
			break;
		case 13:
			params = new Object[] { "appId", "YOUR_QQ_APP_ID",
					"accessToken", yyTicket, "qqId", thirdPartyId, "qq",
					thirdPartyName, "imei", imeiStr, "mac", mac,
					"deviceInfo", model, "deviceType", "1" };
			break;
		case 14:
			params = new Object[] { "accessToken", yyTicket, "weiboId",
					thirdPartyId, "weibo", thirdPartyName, "imei", imeiStr,
					"mac", mac, "deviceInfo", model, "deviceType", "1" };
			break;
		default:
			params = null;
			break;
		}
		return params;
	}

	/**
	 * Builds the picture-code dialog once and returns the cached one until a cancel or confirm
	 * clears twiceConfirmDialog. Building it decodes loginAck.picData, so loginAck must hold a
	 * reply that carries picture data, and its picId becomes captchaId.
	 */
	public Dialog getTwiceConfirmDialog() {
		if (twiceConfirmDialog == null) {
			View twiceConfirmDialogView = LayoutInflater.from(this).inflate(
					R.layout.login_twice_confirm, null);
			captchaEdit = (EditText) twiceConfirmDialogView
					.findViewById(R.id.twice_sms_code_edit);
			captchaImage = (ImageView) twiceConfirmDialogView
					.findViewById(R.id.twice_pic);
			Bitmap bitmap = BitmapFactory.decodeByteArray(loginAck.picData, 0,
					loginAck.picData.length);
			captchaImage.setImageBitmap(bitmap);
			captchaId = loginAck.picId;
			// Tapping the image asks the SDK for a new picture. On a GetPicCodeAck the bitmap, a
			// fully transparent background and captchaId are all replaced; failures are ignored
			// and the old picture stays.
			captchaImage.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					OpenUdbSdk.INSTANCE
							.refreshIdentifyCode(new OnResultListener() {
								@Override
								public void onResult(IUdbResult result) {
									if (result != null
											&& result instanceof GetPicCodeAck) {
										GetPicCodeAck getPicCodeAck = (GetPicCodeAck) result;
										Bitmap bitmap = BitmapFactory
												.decodeByteArray(
														getPicCodeAck.imgByte,
														0,
														getPicCodeAck.imgByte.length);
										captchaImage.setImageBitmap(bitmap);
										captchaImage
												.setBackgroundColor(0x00FFFFFF);
										captchaId = getPicCodeAck.strInternalId;
									}
								}

								@Override
								public void onFail(String reason) {
								}

							});
				}

			});
			// Same refresh as tapping the image, so both controls keep captchaId in step with the
			// picture shown.
			twiceConfirmDialogView.findViewById(R.id.twice_change)
					.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							OpenUdbSdk.INSTANCE
									.refreshIdentifyCode(new OnResultListener() {
										@Override
										public void onResult(IUdbResult result) {
											if (result != null
													&& result instanceof GetPicCodeAck) {
												GetPicCodeAck getPicCodeAck = (GetPicCodeAck) result;
												Bitmap bitmap = BitmapFactory
														.decodeByteArray(
																getPicCodeAck.imgByte,
																0,
																getPicCodeAck.imgByte.length);
												captchaImage
														.setImageBitmap(bitmap);
												captchaImage
														.setBackgroundColor(0x00FFFFFF);
												captchaId = getPicCodeAck.strInternalId;
											}
										}

										@Override
										public void onFail(String reason) {
										}

									});
						}
					});
			twiceConfirmDialog = new Dialog(this, R.style.loading_dialog);
			twiceConfirmDialogView.findViewById(R.id.twice_cancle)
					.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Clearing the field after dismissing makes the next
							// getTwiceConfirmDialog call build a new dialog from the latest
							// loginAck picture.
							twiceConfirmDialog.dismiss();
							twiceConfirmDialog = null;
						}
					});
			twiceConfirmDialogView.findViewById(R.id.twice_confirm)
					.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							String captchaString = captchaEdit.getText()
									.toString();
							// An empty code shows a prompt and keeps the dialog open.
							if (captchaString.length() == 0) {
								ShowMsg.showMsg(
										getApplicationContext(),
										getResources()
												.getString(
														R.string.udb_login_input_auth_code));
								captchaEdit.setFocusable(true);
								captchaEdit.requestFocus();
							} else {
								String appId = "YOUR_UDB_APP_ID";
								String[] appIds = { appId };
								String[] userLoginInfo = { "hello" };
								// Retries with the account and password from the last login() call
								// plus captchaId and the typed code. This call is made directly
								// from the click handler, and the reply goes to
								// twiceConfirmListener.
								OpenUdbSdk.INSTANCE.LoginWithPassword(account,
										password, captchaId, captchaString,
										appIds, userLoginInfo, null,
										twiceConfirmListener);
								twiceConfirmDialog.dismiss();
								twiceConfirmDialog = null;
							}
						}
					});
			// Touching outside or pressing back cancels the dialog, and the cancel listener clears
			// the cached field just as the two buttons do.
			twiceConfirmDialog.setCanceledOnTouchOutside(true);
			twiceConfirmDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					twiceConfirmDialog = null;
				}
			});
			twiceConfirmDialog.setCancelable(true);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.MATCH_PARENT);
			// MATCH_PARENT layout params let the inflated content fill the window of the dialog
			// created with the loading_dialog style.
			twiceConfirmDialog.setContentView(twiceConfirmDialogView, params);
		}
		return twiceConfirmDialog;
	}

	/**
	 * Handles the reply to the picture-code retry; unlike passwordLoginListener, it writes nothing
	 * to the log and ignores a null or non-LoginAck2 result.
	 */
	OnResultListener twiceConfirmListener = new OnResultListener() {
		/**
		 * 1.处理OnResultListener监听事件
		 * 2.根据返回值处理相关事件
		 */
		@Override
		public void onResult(IUdbResult result) {
			if (!isFinishing() && result != null && result instanceof LoginAck2) {
				LoginAck2 loginAck = (LoginAck2) result;
				LoginYYActivity.this.loginAck = loginAck;
				if (loginAck.resCode == 0) {// 成功登录
					if (loginAck.loginData != null) {
						yyId = loginAck.loginData.yyid + "";
						yyUid = loginAck.yyuid + "";
						// Same ticket exchange as the first login, but message 0 is sent only when
						// the exchange returns a code.
						JumpCode code = OpenUdbSdk.INSTANCE
								.ExchangeTicketByte(loginAck.yyuid, "5060");
						if (null == code) {
							ShowMsg.showMsg(getApplicationContext(), "换取票据失败");
						} else {
							String ticket = Base64Tools.encode(code.getOtps());
							((MyApplication) getApplication()).setTicket(ticket);
							((MyApplication) getApplication()).setYyId(yyId);
							((MyApplication) getApplication()).setYyUid(yyUid);
							((MyApplication) getApplication())
									.setPassport(loginAck.loginData.passport);
							handler.sendEmptyMessage(0);
						}
					}
				} else if (loginAck.resCode == 1) {// 需要验证码认证
					// Since confirming cleared the cached dialog, this rebuilds it from the
					// picture in the reply just stored.
					twiceConfirmDialog = getTwiceConfirmDialog();
					twiceConfirmDialog.show();
					loginButton.setEnabled(true);
					loginButton.setText(getResources().getString(
							R.string.user_login));
				} else if (loginAck.resCode == 3) {
					Toast.makeText(
							getApplicationContext(),
							getResources().getString(
									R.string.udb_login_account_error), Toast.LENGTH_SHORT)
							.show();
					loginButton.setEnabled(true);
					loginButton.setText(getResources().getString(
							R.string.user_login));
				} else if (loginAck.resCode == 10
						|| loginAck.resCode == 8
						|| loginAck.resCode == 9
						|| loginAck.resCode == 12 || loginAck.resCode == 11) {
					// For codes 8 through 12, the SDK's text is shown and the dialog reopens so
					// the user can try another code.
					Toast.makeText(getApplicationContext(),
							loginAck.getResCodeInfo(), Toast.LENGTH_SHORT).show();
					twiceConfirmDialog = getTwiceConfirmDialog();
					twiceConfirmDialog.show();
					loginButton.setEnabled(true);
					loginButton.setText(getResources().getString(
							R.string.user_login));
				} else {
					loginButton.setEnabled(true);
					loginButton.setText(getResources().getString(
							R.string.user_login));
					Toast.makeText(getApplicationContext(),
							loginAck.getResCodeInfo(), Toast.LENGTH_SHORT).show();
				}
			}
		}

		@Override
		public void onFail(String msg) {
			if (!isFinishing()) {
				// Shows the SDK's failure message as it stands.
				ShowMsg.showMsg(getApplicationContext(), msg);
			}
		}

	};


	/**
	 * LoginCallback result for the login started by message 0; it only hides the loading view and
	 * restores the button.
	 */
	@Override
	public void onLoginSuccess() {
		hideLoading();
		loginButton.setEnabled(true);
		loginButton.setText(getResources().getString(R.string.user_login));
	}

	@Override
	public void onLoginFailure() {
		// Restores the same UI state as success, so the user can try again.
		hideLoading();
		loginButton.setEnabled(true);
		loginButton.setText(getResources().getString(R.string.user_login));
	}

	@Override
	public void onLoginChanged() {
		if (!isFinishing()) {
			finish();
		}
	}
}
