package com.dallevex.sylavio.activity.appwall;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.dallevex.sylavio.R;
import com.dallevex.sylavio.activity.base.BaseActionBarActivity;
import com.sylavio.pesdk.mcfloat.util.LauncherUtil;
import com.sylavio.util.NetToolUtil;
import com.sylavio.util.ToastUtil;

public class AliAppWallActivity extends BaseActionBarActivity {
	private WebView mWebView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setActionBarTitle(getResources().getString(R.string.app_wall_title_ali));
		mWebView = new WebView(this);
		setContentView(mWebView);
		mWebView.getSettings().setPluginState(WebSettings.PluginState.ON);
		mWebView.getSettings().setJavaScriptEnabled(true);
		String dir = this.getApplicationContext().getDir("database", Context.MODE_PRIVATE).getPath();
		mWebView.getSettings().setDatabasePath(dir);
		mWebView.getSettings().setDomStorageEnabled(true);
		// 1024 * 1024 * 8 = 8,388,608 bytes, an 8 MB cap for the app cache.
		mWebView.getSettings().setAppCacheMaxSize(1024 * 1024 * 8);
		String appCachePath = this.getApplicationContext().getDir("cache", Context.MODE_PRIVATE).getPath();
		mWebView.getSettings().setAppCachePath(appCachePath);
		mWebView.getSettings().setAllowFileAccess(true);
		mWebView.getSettings().setAppCacheEnabled(true);
		mWebView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
		// When offline on KitKat or later, cached content is used even if stale, and the network
		// is tried only when nothing is cached.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && !NetToolUtil.isNetworkAvailable(this)){
			mWebView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
		}
		mWebView.getSettings().setSupportZoom(false);
		mWebView.getSettings().setLoadWithOverviewMode(true);
		mWebView.getSettings().setUseWideViewPort(false);
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (url.startsWith("http://") || url.startsWith("https://")) {
					view.loadUrl(url);
					return true;
				}
				return super.shouldOverrideUrlLoading(view, url);
			}
		});
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Store links become an ACTION_VIEW intent. If no app takes it, the exception is
				// only logged, and returning true still keeps the WebView from loading the link.
				if (url.startsWith("alimarket://")) {
					try {
						Uri uri = Uri.parse(url);
						Intent intent = new Intent(Intent.ACTION_VIEW, uri);
						startActivity(intent);
					} catch (Exception e) {
						e.printStackTrace();
					}
					return true;
				}
				return super.shouldOverrideUrlLoading(view, url);
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
				hideLoading();
			}

			@Override
			public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
				super.onReceivedSslError(view, handler, error);
				hideLoading();
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				hideLoading();
			}
		});
		setContentView(mWebView);
		showLoading();
		mWebView.loadUrl("http://apps.yunos.com/app/double11.html?key=/rgn/ems/storecenter/store/wodeshijiehezi&appKey=YOUR_APP_KEY&sign=YOUR_SIGN");
		// If the prefs come back null, no tip is shown and nothing is stored.
		SharedPreferences pref = LauncherUtil.getPrefs(Context.MODE_PRIVATE);
		if (pref != null) {
			final boolean showed = pref.getBoolean("yunos_appwall_first_tip", false);
			if (!showed) {
				ToastUtil.showSingleToastWithDuration(this, "应用推荐来自YunOS应用商店", Toast.LENGTH_LONG);
				// commit writes at once, so the flag is saved before onCreate returns.
				pref.edit().putBoolean("yunos_appwall_first_tip", true).commit();
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Destroys the WebView to free its resources and drops the field so it is not used after
		// destroy.
		mWebView.destroy();
		mWebView = null;
	}
}
