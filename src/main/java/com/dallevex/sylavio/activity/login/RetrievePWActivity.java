/*
 * Shows the password-recovery web page in a full-screen WebView created in code, with JavaScript
 * enabled, instead of inflating a layout. The title text is set from a string resource before the
 * WebView becomes the content view.
 */
package com.dallevex.sylavio.activity.login;

import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.dallevex.sylavio.R;
import com.dallevex.sylavio.activity.base.BaseActionBarActivity;

public class RetrievePWActivity extends BaseActionBarActivity{


	WebView webView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		((TextView)findViewById(R.id.title)).setText(getResources().getString(R.string.user_retrieve_pw));
		webView = new WebView(this);
		
		webView.getSettings().setJavaScriptEnabled(true);
		// Returning the default result keeps link navigation inside this WebView rather than
		// handing it to another app.
		webView.setWebViewClient(new WebViewClient() {
			
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				
				return super.shouldOverrideUrlLoading(view, url);
			}
		});
		webView.loadUrl("https://aq.yy.com/p/pwd/fgt/m/index.do");
		setContentView(webView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}


}
