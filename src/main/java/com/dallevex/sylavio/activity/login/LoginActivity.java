package com.dallevex.sylavio.activity.login;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.dallevex.sylavio.MyApplication;
import com.dallevex.sylavio.R;
import com.google.gson.Gson;
import com.sylavio.model.Constant;
import com.sylavio.model.entity.QQInfoRespone;
import com.sylavio.util.ToastUtil;
import com.tencent.connect.UserInfo;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import org.json.JSONObject;

/**
 * The login screen that every login gate opens (CommonUtils.gotoLogin): the YY account login, and
 * the WeChat (type 12, finished by wxapi.WXEntryActivity) and QQ (type 13) sign-ins.
 */
public class LoginActivity extends LoginYYActivity {
	private Tencent tencent;

	/**
	 * WXEntryActivity sends Constant.LOGIN_WX_ACTION on every exit; the screen closes only when it
	 * has logged the user in.
	 */
	private BroadcastReceiver wxLoginReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (MyApplication.getInstance().isLoggedIn()) {
				finish();
			}
		}
	};

	@Override
	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		findViewById(R.id.login_third).setVisibility(View.VISIBLE);
		findViewById(R.id.login_wx).setOnClickListener(this);
		findViewById(R.id.login_qq).setOnClickListener(this);
		registerReceiver(wxLoginReceiver, new IntentFilter(Constant.LOGIN_WX_ACTION));
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(wxLoginReceiver);
		super.onDestroy();
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.login_wx:
			SendAuth.Req req = new SendAuth.Req();
			req.scope = "snsapi_userinfo";
			req.state = "sylavio_login";
			if (!MyApplication.getInstance().wxApi.sendReq(req)) {
				ToastUtil.showSingleToast(this, getString(R.string.wechat_uninstall));
			}
			break;
		case R.id.login_qq:
			if (tencent == null) {
				tencent = Tencent.createInstance("YOUR_QQ_APP_ID", getApplicationContext());
			}
			tencent.login(this, "all", qqLoginListener);
			break;
		default:
			super.onClick(view);
		}
	}

	/**
	 * QQ's reply carries the token and openid; the token goes where buildLoginParams reads it,
	 * and the QQ profile is fetched with them for the nickname.
	 */
	IUiListener qqLoginListener = new IUiListener() {
		@Override
		public void onComplete(Object o) {
			JSONObject response = (JSONObject) o;
			thirdPartyId = response.optString("openid");
			((MyApplication) getApplication()).setTicket(response.optString("access_token"));
			tencent.setAccessToken(response.optString("access_token"), response.optString("expires_in"));
			tencent.setOpenId(thirdPartyId);
			new UserInfo(LoginActivity.this, tencent.getQQToken()).getUserInfo(qqInfoListener);
		}

		@Override
		public void onError(UiError uiError) {
			Toast.makeText(getApplicationContext(), "QQ授权登录失败", Toast.LENGTH_SHORT).show();
		}

		@Override
		public void onCancel() {
			Toast.makeText(getApplicationContext(), "已取消QQ授权登录", Toast.LENGTH_SHORT).show();
		}
	};

	/**
	 * Receives the QQ profile, then logs in with its nickname.
	 */
	IUiListener qqInfoListener = new IUiListener() {
		@Override
		public void onComplete(Object o) {
			QQInfoRespone qqInfo = new Gson().fromJson(o.toString(), QQInfoRespone.class);
			if (qqInfo == null || qqInfo.getRet() != 0) {
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.get_qq_info_fail), Toast.LENGTH_SHORT).show();
				return;
			}
			thirdPartyName = qqInfo.getNickname();
			LoginManager.getInstance().login(LoginActivity.this, 13, buildLoginParams(13), LoginActivity.this);
		}

		@Override
		public void onError(UiError uiError) {
			Toast.makeText(getApplicationContext(), getResources().getString(R.string.get_qq_info_fail), Toast.LENGTH_SHORT).show();
		}

		@Override
		public void onCancel() {
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// request codes used by the QQ SDK for login results
		if (requestCode == 11101 || requestCode == 10102) {
			Tencent.onActivityResultData(requestCode, resultCode, data, qqLoginListener);
		}
	}
}
