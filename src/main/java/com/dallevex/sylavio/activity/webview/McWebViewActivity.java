/*
 * Shows a web page in a full-screen WebView whose address arrives as the "url" intent extra, with
 * buttons for back, forward, refresh, close and opening the page in another app. onCreate reads
 * the address, binds the views and then configures and loads the WebView, in that order because
 * the settings step needs both. The url field then follows each http or https navigation, and the
 * script bridge named mctools checks it before starting a download or handing out the user id.
 * onPause and onResume pause and resume the WebView through reflection, and onDestroy detaches and
 * destroys it.
 */
package com.dallevex.sylavio.activity.webview;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.dallevex.sylavio.MyApplication;
import com.dallevex.sylavio.R;
import com.dallevex.sylavio.activity.base.BaseActionBarActivity;
import com.dallevex.sylavio.activity.web.WebDownLoadApk;
import com.sylavio.app.util.CommonUtils;
import com.sylavio.util.CipherUtil;
import com.sylavio.util.NetToolUtil;
import com.sylavio.util.SecretHolder;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URLEncoder;

public class McWebViewActivity extends BaseActionBarActivity implements View.OnClickListener {
    /**
     * Address of the page being shown; it starts empty, is replaced by the intent extra (null if
     * the extra is absent), then by each http or https navigation, and gates the bridge calls in
     * JsToJava.
     */
    private String url = "";
    private WebView webView = null;
    private Button closeBtn = null;
    private Button moreBtn = null;
    private Button refreshBtn = null;
    private Button advanceBtn = null;
    private Button backBtn = null;
    private Button otherWebViewBtn = null;

    // 记录WebView是否处于暂停状态，恢复时需要调用其onResume
    private boolean needResume = false;

    /**
     * Grants more application cache whenever the page reaches its limit: the new quota is twice
     * the space asked for, so a request of 3 MB raises the quota to 6 MB.
     */
    private WebChromeClient webChromeClient = new WebChromeClient() {
        @Override
        public void onReachedMaxAppCacheSize(long requiredStorage, long quota, WebStorage.QuotaUpdater quotaUpdater) {
            quotaUpdater.updateQuota(requiredStorage * 2);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mc_web_view);
        //隐藏ActionBar
        ActionBar actionBar = getSupportActionBar();
        if(actionBar!=null){
            actionBar.hide();
        }
        // Order matters: initWebSettings configures webView and loads url, so both must already be
        // set by this call and initViews.
        readUrlFromIntent();
        initViews();
        initWebSettings();
    }

    private void readUrlFromIntent() {
        Intent intent = getIntent();
        if (intent != null) {
            url = intent.getStringExtra("url");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        try {
            // WebView.onResume is called only after onPause has paused the view; on the first
            // start the flag is still false, so only the page's script hook runs.
            if (needResume) {
                needResume = false;
                Method m = this.webView.getClass().getMethod("onResume");
                m.invoke(webView, (Object[]) null);
            }
            // Calls the page's own onResume script function on every resume, including the first
            // one after onCreate.
            webView.loadUrl("javascript:onResume()");
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        try {
            needResume = true;

            // WebView.onPause is looked up by reflection, so a missing method is only logged
            // instead of stopping the activity.
            Method m = webView.getClass().getMethod("onPause");
            m.invoke(webView, (Object[]) null);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        if (webView != null) {
            ((ViewGroup) webView.getParent()).removeView(webView);
            webView.removeAllViews();
            webView.destroy();
        }
        super.onDestroy();
    }

    private void initWebSettings() {
        try {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
            webView.getSettings().setJavaScriptEnabled(true);
            String dir = this.getApplicationContext().getDir("database", Context.MODE_PRIVATE).getPath();
            // 设置HTML5数据库的存储位置：data/data/应用包名/app_database/ 目录
            webView.getSettings().setDatabasePath(dir);
            webView.getSettings().setDomStorageEnabled(true);// 开启DOM storage API功能
            // 设置Application Caches缓存大小和目录
            webView.getSettings().setAppCacheMaxSize(1024L * 1024L * 8L);
            String appCacheDir = this.getApplicationContext().getDir("cache", Context.MODE_PRIVATE).getPath();
            webView.getSettings().setAppCachePath(appCacheDir);
            webView.getSettings().setAllowFileAccess(true);
            webView.getSettings().setAppCacheEnabled(true);
            webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                // From KitKat on, when no network is available the WebView serves cached copies
                // first and tries the network only after that; with a network, LOAD_DEFAULT stays.
                if(!NetToolUtil.isNetworkAvailable(this)) webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
            }
            webView.getSettings().setSupportZoom(false);
            webView.getSettings().setLoadWithOverviewMode(true);
            webView.getSettings().setUseWideViewPort(false);
            webView.loadUrl(url);
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    boolean b = false;
                    // http and https links stay in this WebView and update url, so the bridge
                    // checks see the new page; any other scheme falls through to the default
                    // handling.
                    if (url.startsWith("http://") || url.startsWith("https://")) {
                        McWebViewActivity.this.url = url;
                        view.loadUrl(url);
                        b = true;
                    } else {
                        b = super.shouldOverrideUrlLoading(view, url);
                    }
                    return b;
                }
            });
            webView.setWebChromeClient(webChromeClient);
            webView.setDownloadListener(new DownloadListener() {
                @Override
                public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                    // Downloads are not fetched here: the address is handed to whatever app
                    // handles ACTION_VIEW, and if none exists the failure is only logged.
                    Uri uri = Uri.parse(url);
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    try {
                        McWebViewActivity.this.startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    }
                }
            });
            // Exposes the JsToJava methods to page script as the object mctools.
            webView.addJavascriptInterface(new JsToJava(), "mctools");//添加JS调用接口
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initViews() {
        webView = (WebView) findViewById(R.id.web_view);
        closeBtn = (Button) this.findViewById(R.id.close_btn);
        moreBtn = (Button) this.findViewById(R.id.more_btn);
        refreshBtn = (Button) this.findViewById(R.id.wrefresh_btn);
        advanceBtn = (Button) this.findViewById(R.id.wadvance_btn);
        backBtn = (Button) this.findViewById(R.id.wback_btn);
        otherWebViewBtn = (Button) findViewById(R.id.other_webview_btn);
        closeBtn.setOnClickListener(this);
        moreBtn.setOnClickListener(this);
        refreshBtn.setOnClickListener(this);
        advanceBtn.setOnClickListener(this);
        backBtn.setOnClickListener(this);
        otherWebViewBtn.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.close_btn://关闭
                finish();
                break;
            case R.id.more_btn://点击更多选项
                // The more button toggles the extra button between shown and gone.
                if (otherWebViewBtn.getVisibility() == View.GONE) {
                    otherWebViewBtn.setVisibility(View.VISIBLE);
                } else {
                    otherWebViewBtn.setVisibility(View.GONE);
                }
                break;
            case R.id.wback_btn://返回
                webView.goBack();
                break;
            case R.id.wadvance_btn://前进
                webView.goForward();
                break;
            case R.id.wrefresh_btn://刷新
                webView.reload();
                break;
            // Hides the extra button again and opens the current page address in another app; if
            // no app accepts it, the click does nothing.
            case R.id.other_webview_btn:
                otherWebViewBtn.setVisibility(View.GONE);
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(webView.getUrl()));
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {

                }
                break;
        }
    }

    /**
     * Methods called from page script through the mctools object; the download and user id calls
     * act only while url passes CommonUtils.isAppPage.
     */
    private class JsToJava {

        @JavascriptInterface
        public void clickDownload(String url) {
            if (CommonUtils.isAppPage(McWebViewActivity.this.url))
                new WebDownLoadApk(McWebViewActivity.this).downloadApk(url);
        }

        @JavascriptInterface
        public void gotoProp() {
        }

        @JavascriptInterface
        public void login() {
            CommonUtils.gotoLogin(McWebViewActivity.this, "", "H5");
        }

        @JavascriptInterface
        public String getUserInfo() {
            // Returns the logged-in user id, encrypted with the secret from SecretHolder and then
            // URL-encoded as UTF-8; being logged out, a page that fails the check, or an encoding
            // failure each give null.
            if(MyApplication.getInstance().isLoggedIn() && CommonUtils.isAppPage(url)) {
                try {
                   return URLEncoder.encode(CipherUtil.encrypt(String.valueOf(MyApplication.getInstance().getLoginUserId()),
                            SecretHolder.getSecret()),"UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }
    }
}
