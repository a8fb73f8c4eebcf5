/*
 * Full-screen WebView screen that loads a URL taken from the intent, tags it with a timestamp
 * query parameter, and lets the page call into the app through a JavaScript bridge named
 * "mctools". onCreate configures the WebView and its clients, then initWeb loads murl only when
 * the network is available and otherwise shows the no_wifi view. The WebViewClient sends every
 * navigation through the same timestamp tagging, stores it in murl and shows a loading dialog
 * until the page finishes or fails. MyChromeClient swaps the WebView for HTML5 full-screen video
 * views in frameLayout, tracked by customView and isVideoFullscreen, which back-key handling reads
 * to choose between leaving video, going back in history, or finishing. JsToJava reports version
 * and cookies and dispatches page clicks to native screens on the UI thread.
 */
package com.dallevex.sylavio.activity.web;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.dallevex.sylavio.MyApplication;
import com.dallevex.sylavio.R;
import com.dallevex.sylavio.activity.baiduvideo.VideoPlayingActivity;
import com.dallevex.sylavio.activity.comment.CommentActivity;
import com.dallevex.sylavio.activity.web.service.VideoDownloadService;
import com.sylavio.app.util.CommonUtils;
import com.sylavio.app.util.GameUtils;
import com.sylavio.app.widget.LoadingDialog;
import com.sylavio.core.cache.LogCache;
import com.sylavio.model.entity.JsToJavaResponse;
import com.sylavio.model.entity.WebEntity;
import com.sylavio.util.LogUtil;
import com.sylavio.util.NetToolUtil;
import com.sylavio.util.ToastUtil;

import java.io.Serializable;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

public class WebFullScreenActivity extends Activity
{
    private LoadingDialog loadingDialog;
    /**
     * Current page URL including its t= parameter; updated on every intercepted navigation and
     * read by getAppVersionInfo to decide whether cookies are shared.
     */
    private String murl;
    private final String TAG = "WebNormalActivity";

    private WebView mWebView;
    /**
     * Video view handed over by onShowCustomView; it is non-null only while a video is full
     * screen, and a non-null value makes a second full-screen request get rejected.
     */
    private View customView = null;
    private FrameLayout frameLayout = null;
    private WebChromeClient chromeClient = null;
    /**
     * Callback that must be told when the full-screen view is dismissed, called from
     * onHideCustomView.
     */
    private WebChromeClient.CustomViewCallback customViewCallback = null;
    private boolean isVideoFullscreen = false; // Indica si el vídeo se muestra a pantalla completa
    /**
     * Read from the isSupportZoom intent extra, false when absent.
     */
    private boolean isSupportZoom;

    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.web_nomarl);
        String url = getIntent().getStringExtra("url");
        // Adds t=<current millis>, using & when the URL already has a query; for example
        // "page?id=3" becomes "page?id=3&t=<millis>" and "page" becomes "page?t=<millis>".
        murl = url + ((url != null && url.indexOf("?") != -1) ? "&t=" : "?t=") + System.currentTimeMillis();
        // A null or empty url falls back to the contribute_url extra, used as is without a
        // timestamp; the string built above for that case is discarded.
        if(null == url || "".equals(url))
        {
            murl = getIntent().getStringExtra("contribute_url");
        }
        isSupportZoom = getIntent().getBooleanExtra("isSupportZoom",false);

        mWebView = (WebView)findViewById(R.id.web);
        frameLayout = (FrameLayout)findViewById(R.id.framelayout);

        mWebView.getSettings().setJavaScriptEnabled(true);

        chromeClient = new MyChromeClient();
        mWebView.setWebChromeClient(chromeClient);
        WebSettings webSetting = mWebView.getSettings();
        // Together with setJavaScriptCanOpenWindowsAutomatically below, this lets window.open
        // calls from the page reach MyChromeClient.onCreateWindow.
        webSetting.setSupportMultipleWindows(true);

        mWebView.setHorizontalScrollBarEnabled(false);// 水平不显示
        mWebView.setVerticalScrollBarEnabled(false); // 垂直不显示

        mWebView.getSettings().setSupportZoom(isSupportZoom);

        // Wide-viewport mode lays the page out at its declared viewport width, and overview mode
        // zooms it out to fit the screen width.
        webSetting.setLoadWithOverviewMode(true);
        webSetting.setUseWideViewPort(true);
        webSetting.setJavaScriptCanOpenWindowsAutomatically(true);

        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setWebViewClient(new WebViewClient()
        {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {

                // Each intercepted navigation shows the loading dialog; onPageFinished or
                // onReceivedError dismisses it.
                progressDialog("正在加载中，请稍等。。。");
                // URLs that already carry ?t= or &t= are left alone, so a timestamp is added at
                // most once per URL.
                if(url.indexOf("?t=") == -1 && url.indexOf("&t=") == -1)
                {
                    url = url + (url.indexOf("?") == -1 ? "?t=" : "&t=") + System.currentTimeMillis();
                }
                // Keeping murl in step with the loaded page matters because getAppVersionInfo
                // checks it before exposing cookies.
                murl = url;
                view.loadUrl(url);
                // Returning true tells WebView the navigation is handled, since the tagged URL was
                // already loaded above.
                return true;

            }

            @Override
            public void onPageFinished(WebView view, String url)
            {
                super.onPageFinished(view, url);
                dimissDialog();
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
            {
                super.onReceivedError(view, errorCode, description, failingUrl);
                dimissDialog();
            }

        });
        /*
         * 监听返回键，点击返回键时，如果可以返回的话，让webView返回上一页，否则返回false，走系统默认的返回
         * 这里请注意是监听webView而不是监听整个activity
         */
        mWebView.setOnKeyListener(new View.OnKeyListener()
        {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent event)
            {

                // Only acts when the WebView has history; with full-screen video open it hides the
                // video and falls through to return false, so the event is not consumed here.
                if((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_BACK)
                        && mWebView.canGoBack())
                {
                    // 返回前一个页面
                    if(!isVideoFullscreen)
                    {
                        mWebView.goBack();
                        return true;
                    }
                    else
                        chromeClient.onHideCustomView();
                }

                return false;
            }
        });

        initWeb();
        // App交互接口
        mWebView.addJavascriptInterface(new JsToJava(), "mctools");
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        LogUtil.d(TAG, "come into onPause");
        // WebView.onPause and onResume exist from API 11, hence the version check in both
        // lifecycle methods.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            mWebView.onPause();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            mWebView.onResume();
    }

    @Override
    protected void onDestroy()
    {
        // The WebView is detached from its parent and stripped of child views before destroy, so
        // the destroyed instance is no longer in the view hierarchy.
        if(mWebView != null)
        {
            ViewGroup parent = (ViewGroup)mWebView.getParent();
            if(parent != null)
            {
                parent.removeView(mWebView);
            }
            mWebView.removeAllViews();
            mWebView.destroy();
        }
        LogUtil.d(TAG, "come into onDestroy");
        super.onDestroy();
    }

    // 加载中对话框
    public void progressDialog(String msg)
    {
        try
        {
            // The dialog is created on first use and reused afterwards; any exception while
            // showing or dismissing it is printed and swallowed.
            if(loadingDialog == null)
            {
                loadingDialog = new LoadingDialog(WebFullScreenActivity.this);
            }
            loadingDialog.showMessage(msg);

        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

    }

    public void dimissDialog()
    {
        try
        {
            if(loadingDialog != null)
            {
                loadingDialog.dismiss();
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

    }

    public void initWeb()
    {
        // Only the no_wifi view's visibility changes when offline; nothing retries the load later
        // within this class.
        if(NetToolUtil.isNetworkAvailable(WebFullScreenActivity.this))
        {
            mWebView.loadUrl(murl);
            findViewById(R.id.no_wifi).setVisibility(View.GONE);
        }
        else
        {
            findViewById(R.id.no_wifi).setVisibility(View.VISIBLE);
        }
    }

    WebEntity entity = null;

    @Override
    public void finish()
    {
        // Every finish call, including the one from onKeyDown, first steps back through WebView
        // history, and the activity only closes once no history remains.
        if(mWebView.canGoBack())
        {
            mWebView.goBack();
            entity = null;
        }
        else
        {
            super.finish();
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Back with full-screen video leaves the video; otherwise finish runs, which may only go
        // back a page. Every key, back or not, returns false.
        if(keyCode == KeyEvent.KEYCODE_BACK)
        {
            if(isVideoFullscreen)
            {
                chromeClient.onHideCustomView();
            }
            else
            {
                finish();
            }
        }
        return false;
    }

    public class MyChromeClient extends WebChromeClient implements MediaPlayer.OnCompletionListener,
            MediaPlayer.OnErrorListener
    {
        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture,
                Message resultMsg)
        {
            // The popup gets a new WebView with JavaScript and this same chrome client, delivered
            // through the WebViewTransport in resultMsg; it is not added to any layout here.
            WebView newWebView = new WebView(WebFullScreenActivity.this);
            WebSettings settings = newWebView.getSettings();
            settings.setJavaScriptEnabled(true);
            newWebView.setWebChromeClient(this);
            ((WebView.WebViewTransport)resultMsg.obj).setWebView(newWebView);
            resultMsg.sendToTarget();
            return true;
        }

        /**
         * Indica que el vídeo se muestra a pantalla completa.
         */
        @Override
        public void onShowCustomView(View view, CustomViewCallback callback)
        {
            try
            {
                // 已有全屏视图时直接结束新的视图
                if(customView != null)
                {
                    callback.onCustomViewHidden();
                }else{
                    // Swaps the WebView out of frameLayout for the video view and forces
                    // landscape; onHideCustomView undoes each step.
                    isVideoFullscreen = true;
                    frameLayout.removeView(mWebView);
                    frameLayout.addView(view);
                    customView = view;
                    customViewCallback = callback;
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                }
            }catch(Exception e){

            }

        }

        @Override
        public void onHideCustomView()
        {
            try{
                // With no custom view this does nothing, so repeated calls from the key listener,
                // onKeyDown and onCompletion are harmless.
                if(null != customView)
                {
                    isVideoFullscreen = false;
                    frameLayout.removeView(customView);
                    customView = null;
                    frameLayout.addView(mWebView);
                    // The callback is notified after the WebView is back in frameLayout, and
                    // orientation is set to portrait rather than to what it was before.
                    customViewCallback.onCustomViewHidden();
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }
            }catch(Exception e){

            }

        }

        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage)
        {
            return super.onConsoleMessage(consoleMessage);
        }

        @Override
        public boolean onError(MediaPlayer mp, int what, int extra)
        {
            // Returning false tells MediaPlayer the error is unhandled, which makes it call
            // onCompletion when this object is its completion listener.
            return false;
        }

        @Override
        public void onCompletion(MediaPlayer mp)
        {
            LogUtil.d(TAG, "Video completo");
            // A finished video leaves full screen the same way the back key does.
            chromeClient.onHideCustomView();
        }

        @Override
        public View getVideoLoadingProgressView()
        {
            // An empty frame filling its parent is shown while a video loads, so no progress
            // indicator appears.
            FrameLayout frameLayout = new FrameLayout(WebFullScreenActivity.this);
            frameLayout.setLayoutParams(new ActionBar.LayoutParams(ActionBar.LayoutParams.FILL_PARENT,
                    ActionBar.LayoutParams.FILL_PARENT));
            return frameLayout;
        }
    }

    private class JsToJava
    {
        @JavascriptInterface
        public void showSource(String html)
        {
        }

        @JavascriptInterface
        public String getAppVersionInfo()
        {
            // Stays null, and so null is returned to the page, when anything in the try block
            // throws.
            String resultState = null;
            try
            {
                PackageInfo packInfo =
                        getPackageManager().getPackageInfo(WebFullScreenActivity.this.getPackageName(), 0);
                String versionName = packInfo.versionName;
                int versionCode = packInfo.versionCode;
                // send app cookies, to the app's own pages only.
                StringBuffer buffer = new StringBuffer();
                Map<String, String> appCookies =
                        ((MyApplication)WebFullScreenActivity.this.getApplicationContext()).getCookies();
                // Cookies are only sent when murl is recognised by CommonUtils.isAppPage;
                // otherwise appCookies becomes the JSON empty string "".
                if(appCookies != null && appCookies.size() > 0 && CommonUtils.isAppPage(murl))
                {
                    buffer.append("{");
                    for(Iterator<Entry<String, String>> it = appCookies.entrySet().iterator(); it.hasNext();)
                    {
                        Entry<String, String> entry = it.next();
                        // Each entry becomes "key":"value", followed by a comma that is stripped
                        // after the loop; cookies {a=1, b=2} give {"a":"1","b":"2"}.
                        buffer.append("\"" + entry.getKey() + "\":\"" + entry.getValue() + "\",");
                    }
                    buffer.deleteCharAt(buffer.length() - 1);
                    buffer.append("}");
                }
                else
                {
                    buffer.append("\"\"");
                }

                LogCache.getInstance().append("web view", " getAppVersionInfo versionName = " + versionName);
                LogCache.getInstance().flush();
                // Builds JSON such as {"versionName":"1.2","versionCode":"12","appCookies":""},
                // with versionCode written as a string.
                resultState =
                        "{\"versionName\":\"" + versionName + "\"," + "\"versionCode\":\"" + versionCode + "\","
                                + "\"appCookies\":" + buffer.toString() + "}";

            }
            catch(Exception e)
            {
                LogCache.getInstance().append("web view", "exception = " + e.getMessage());
                LogCache.getInstance().flush();
                e.printStackTrace();
            }
            return resultState;
        }

        /**
         * Parses the page's JSON into JsToJavaResponse here, then switches on its type inside a
         * Runnable on the UI thread, since bridge calls arrive off the main thread; a parse
         * failure is printed and ignored.
         */
        @JavascriptInterface
        public void clickContent(String params)
        {

            try
            {
                Gson g = new Gson();
                final JsToJavaResponse jsResponse =
                        g.fromJson(params, new TypeToken<JsToJavaResponse>()
                        {
                        }.getType());
                final String objectId = jsResponse.getObjectId();
                final String type = jsResponse.getType();
                final String src = jsResponse.getSrc();
                final String text = jsResponse.getText();
                final String imageUrl = jsResponse.getImage();
                final long size = jsResponse.getFileSize();

                // Starting activities and services and showing toasts all happen inside this
                // Runnable on the main thread.
                WebFullScreenActivity.this.runOnUiThread(new Runnable()
                {

                    @Override
                    public void run()
                    {
                        if("image".equals(type))
                        {
                            Intent intent = new Intent(WebFullScreenActivity.this, WebBigImageActivity.class);
                            intent.putExtra("position", jsResponse.getPosition());
                            intent.putExtra("count", jsResponse.getCount());
                            Bundle bundle = new Bundle();
                            bundle.putSerializable("images", (Serializable)jsResponse.getImages());
                            intent.putExtras(bundle);
                            startActivity(intent);
                        }
                        else if("video".equals(type))
                        {
                            // vid stays empty when the page sends no vars object.
                            String vid = "";
                            if(jsResponse.getVars() != null)
                            {
                                vid = jsResponse.getVars().getVid();
                            }
                            VideoPlayingActivity.launch(WebFullScreenActivity.this, vid, src, text, 0,
                                    jsResponse.getItems());
                        }
                        else if("download".equals(type))
                        {
                            // download source video
                            Intent intent = new Intent(WebFullScreenActivity.this, VideoDownloadService.class);
                            intent.putExtra("uri", src);
                            intent.putExtra("title", text);
                            // The image path from the page is appended to a fixed base URL before
                            // being handed to the download service.
                            intent.putExtra("image", "http://images.example" + imageUrl);
                            intent.putExtra("size", size);
                            if(jsResponse.getVars() != null)
                            {
                                intent.putExtra("vid", jsResponse.getVars().getVid());
                            }
                            startService(intent);
                        }
                        else if("comment".equals(type))
                        {
                            startCommentActivity(false, objectId);
                        }
                        else if("outerLink".equals(type)
                                || "innerLink".equals(type))
                        {
                            CommonUtils.handleLink(WebFullScreenActivity.this, src);
                        }
                        else if("qq2pc".equals(type))
                        {
                            // Sharing only happens when the checked package is installed,
                            // otherwise a toast appears; the shared text is src, a newline and
                            // tab, then text.
                            if(!CommonUtils.isAppInstalled(WebFullScreenActivity.this, "com.tencent.mobileqq"))
                            {
                                ToastUtil.showSingleToast(WebFullScreenActivity.this, getResources().getString(
                                        R.string.uninstall_qq));
                            }
                            else
                            {
                                String toText = src + "\n\t" + text;
                                GameUtils.shareToQq(WebFullScreenActivity.this, "", "", toText, null);
                            }
                        }
                        else
                        {
                            // Any type not matched above, including a missing one, shows the
                            // invalid-link toast.
                            ToastUtil.showSingleToast(WebFullScreenActivity.this, getResources().getString(
                                    R.string.invalid_link));
                        }
                    }
                });
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }

        }
    }

    /**
     * Opens the comment screen for objectId; the only caller here passes focus as false.
     */
    private void startCommentActivity(boolean focus, String objectId)
    {
        Intent intent = new Intent(WebFullScreenActivity.this, CommentActivity.class);
        intent.putExtra("resourceType", 1);
        intent.putExtra("objectId", objectId);
        intent.putExtra("focus", focus);
        startActivity(intent);
    }

    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        // Only logs the new orientation; nothing in the layout is changed here.
        if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
        {
            // 横屏
            LogUtil.d(TAG, " onConfigurationChanged ->" + "ORIENTATION_LANDSCAPE");
        }
        else
        {
            LogUtil.d(TAG, " onConfigurationChanged ->" + "ORIENTATION_PORTRAIT");
        }
    }
}
