/*
 * Shows an article page in a WebView under a native bar for likes, comments and favorites, and
 * lets the page's JavaScript drive native screens through a bridge object. onCreate takes the
 * target from intent extras or, when the url extra is empty, from query parameters of the
 * launching Uri, then sets up the WebView clients and registers JsToJava under the name "mctools".
 * Bridge calls arrive off the UI thread, so any that touch views go through runOnUiThread or
 * pageEventHandler. mUrl, mObjectId and mCoverImage are shared state that innerJump replaces
 * before message 5 reloads the page, the counts and the favorite state. Video play statistics, a
 * reward overlay and horizontal fling gestures (left opens comments, right finishes) are handled
 * alongside.
 */
package com.dallevex.sylavio.activity.web;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.baidu.cyberplayer.core.BVideoView;
import com.sylavio.app.widget.gifsupport.GifImageView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.dallevex.sylavio.MyApplication;
import com.dallevex.sylavio.R;
import com.dallevex.sylavio.activity.MainActivity;
import com.dallevex.sylavio.activity.baiduvideo.VideoPlayingActivity;
import com.dallevex.sylavio.activity.baiduvideo.VideoReadyHandler;
import com.dallevex.sylavio.activity.baiduvideo.VideoViewPlayingActivity;
import com.dallevex.sylavio.activity.base.BaseActionBarActivity;
import com.dallevex.sylavio.activity.caricature.CaricatureProgressManager;
import com.dallevex.sylavio.activity.caricature.CaricatureReadActivity;
import com.dallevex.sylavio.activity.comment.CommentActivity;
import com.dallevex.sylavio.activity.web.service.Utils;
import com.dallevex.sylavio.activity.web.service.VideoDownloadService;
import com.dallevex.sylavio.activity.web.service.VideoManagerActivity;
import com.dallevex.sylavio.mcfloat.FloatContext;
import com.dallevex.sylavio.share.SharePlaformActivity;
import com.sylavio.app.api.ApiHolder;
import com.sylavio.app.util.GameUtils;
import com.sylavio.app.util.ImageLoader;
import com.sylavio.app.util.CommonUtils;
import com.sylavio.base.AppExecutors;
import com.sylavio.core.api.ApiCallback2;
import com.sylavio.core.cache.LogCache;
import com.sylavio.model.entity.JsToJavaResponse;
import com.sylavio.model.entity.ShareEntity;
import com.sylavio.model.entity.ShareInfoRespone;
import com.sylavio.model.entity.WebEntity;
import com.sylavio.model.entity.loginentity.UserInfo;
import com.sylavio.model.entity.loginentity.UserSimple;
import com.sylavio.model.entity.reward.CanBeRewardResult;
import com.sylavio.model.enums.McResourceBaseObjectTypeEnums;
import com.sylavio.model.enums.McResourceBaseStartEnums;
import com.sylavio.model.enums.McResourceDeviceTypeEnums;
import com.sylavio.model.persistence.VideoDownLoadItem;
import com.sylavio.model.result.CommentLikeNumResult;
import com.sylavio.netapi.RewardApi;
import com.sylavio.netapi.response.ResponseCallback;
import com.sylavio.persistence.VideoDownLoadItemDao;
import com.sylavio.util.AnalyticsUtil;
import com.sylavio.util.DensityUtil;
import com.sylavio.util.FileUtil;
import com.sylavio.util.LogUtil;
import com.sylavio.util.NetToolUtil;
import com.sylavio.util.Preferences;
import com.sylavio.util.StringUtil;
import com.sylavio.util.ToastUtil;
import com.sylavio.util.network.HttpClientHolder;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the gesture listener itself so that flings on the WebView, fed in by the touch
 * listener set in onCreate, can open comments or leave the page.
 */
public class WebDirectionsActivity extends BaseActionBarActivity implements GestureDetector.OnGestureListener {
    private final String TAG = "WebDirectionsActivity";
    /**
     * Intent key whose value is read into mFavoriteType and passed unchanged to postFavSubmit when
     * the user adds a favorite.
     */
    public static final String EXTRA_FAVORITE_TYPE = "extra_favorite_type";
    private String mUrl, mTitle, mCoverImage, mObjectId, mFavoriteType;
    /**
     * Stays null until the first like/comment count response arrives; viewTuji passes it through
     * String.valueOf, which gives the text "null" before then.
     */
    private Integer comment_count = null;
    private WebView mWebView;
    private VideoReadyHandler mVHandler;
    /**
     * Set to true only by innerJump; while it is false, onResume and finish step the WebView back
     * through its history instead of staying on or leaving the page.
     */
    private boolean goBack;
    /**
     * Comes from the "news" extra or the Uri's news parameter; it gates the news analytics events
     * and skips the progTuji call in onResume.
     */
    private boolean isNews;
    private ImageView mFavoriteView;
    /**
     * Mirrors the server's favorite state for this object; it picks the menu label and icon and
     * decides whether a favorite click submits or cancels.
     */
    private boolean mHasFav;
    /**
     * Set to true before the like request returns so repeated taps show the already-liked toast;
     * likeHandler sets it back to false when the request fails.
     */
    private boolean hasLiked;
    private int mLikeCount;
    private TextView mLikeTextView;
    /**
     * Multiplied by screen density in onFling, so the pixel threshold grows with density: at
     * density 2.0 a fling must travel more than 270 pixels horizontally.
     */
    private static final int SWIPE_MIN_DISTANCE = 135;
    /**
     * Compared with the fling's horizontal velocity as GestureDetector reports it, in pixels per
     * second, without density scaling.
     */
    private static final int SWIPE_THRESHOLD_VELOCITY = 100;
    /**
     * Request code used when starting the live-stream player with startActivityForResult.
     */
    private int requestCode = 110;
    private GifImageView reward_enter_gif;
    private View dialog_root_view, reward_resdetail_packed_view, reward_resdetail_spread_view;

    /**
     * Alias of this activity, assigned at the start of onCreate; readHiidoUi and writeHiidoUi call
     * through it, so the assignment must come before them.
     */
    WebDirectionsActivity mContext;
    /**
     * Share data pushed by the page through actionShareEntity; it stays null until then and finish
     * clears it when stepping back to an earlier page, so the share option acts only while it is
     * set.
     */
    WebEntity entity = null;
    /**
     * True between onPause and onResume; onPageFinished starts the page's video only while this is
     * false, so a page finishing in the background does not begin playback.
     */
    private boolean isPause = false;

    private GestureDetector mGestureDetector;
    /**
     * Prefixes chosen by getArticleUrl depending on the network environment.
     */
    private static final String URL_HEAD_TEST = "http://web-test.example/box/article/app/";
    private static final String URL_HEAD = "http://web.example/box/article/app/";

    /**
     * Builds an article address from an id. With the test environment selected, id 42 gives
     * URL_HEAD_TEST + "42.html"; a null or any other environment uses URL_HEAD.
     */
    public static String getArticleUrl(long articleId) {
        if (NetToolUtil.environment != null && NetToolUtil.environment.equals(NetToolUtil.testEnvironment)) {
            return URL_HEAD_TEST + articleId + ".html";
        } else {
            return URL_HEAD + articleId + ".html";
        }
    }

    @Override
    protected void onCreate(Bundle arg0) {
        // Startup reads the target, validates the object id, configures the WebView, starts the
        // first load through initWeb, and finally binds the JS bridge and video library handler.
        super.onCreate(arg0);
        setContentView(R.layout.web_direction_acitivity);
        mContext = WebDirectionsActivity.this;

        // getString returns the default when nothing has been stored yet, so on first launch a
        // random double is turned into text and saved; later launches reuse it, keeping the id
        // stable for the statistics URLs.
        String uid_str = readHiidoUi();
        if (uid_str.equals("")) {
            mHiidoUi = Double.toString(Math.random());
            writeHiidoUi();
        } else {
            mHiidoUi = uid_str;
        }

        // 手势监听
        mGestureDetector = new GestureDetector(this);
        // Extras supplied when another screen of the app opens this page.
        mTitle = getIntent().getStringExtra("title");
        Intent intent = getIntent();
        mFavoriteType = intent.getStringExtra(EXTRA_FAVORITE_TYPE);
        mUrl = intent.getStringExtra("url");
        mObjectId = intent.getStringExtra("objectId");
        mCoverImage = intent.getStringExtra("image");
        isNews = intent.getBooleanExtra("news", false);

        // The Uri path uses its own parameter names (mctoolsurl, mctoolimage) for the url and
        // cover, while title and objectId keep the extra names.
        if (StringUtil.isEmpty(mUrl)) {  //从外部打开
            Uri uri = getIntent().getData();
            if (uri != null) {
                mTitle = uri.getQueryParameter("title");
                mUrl = uri.getQueryParameter("mctoolsurl");
                mObjectId = uri.getQueryParameter("objectId");
                mCoverImage = uri.getQueryParameter("mctoolimage");

                // When the Uri carries news=0 (parsed with 0 as the default), isNews becomes true;
                // any other number leaves the value read from the extras.
                String news = uri.getQueryParameter("news");
                if (!StringUtil.isEmpty(news)) {
                    Integer isNew = StringUtil.parseIntOrDefault(news, 0);
                    if (isNew != null && isNew == 0) {
                        isNews = true;
                    }
                }
            }
        }

        // The object id must be numeric because later steps call Integer.valueOf on it; for
        // example " 123 " is trimmed to "123" and passes, while "abc" shows an error toast and
        // closes the screen. A missing id skips this check.
        if (mObjectId != null) {
            try {
                mObjectId = mObjectId.trim();
                Integer.parseInt(mObjectId);
            } catch (Exception e) {
                ToastUtil.showToast(getApplicationContext(), ":-O出错了~");
                finish();
                return;
            }
        }

        setActionBarTitle("");
        setStopBack(true);

        // The top-right icon opens the one-row option menu built in showOptionMenu.
        showRightIcon(0, R.drawable.ic_video_more_press, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showOptionMenu(view);
            }
        });

        mWebView = (WebView) findViewById(R.id.web);
        mWebView.getSettings().setJavaScriptEnabled(true);
        // Every listener callback in this class returns false, so the detector reports touches as
        // unconsumed and the WebView still scrolls and taps normally; only onFling acts on the
        // events.
        mWebView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return mGestureDetector.onTouchEvent(event);
            }
        });

        // favorite_layout gets no listener here; the option menu reaches the favorite branch by
        // calling clickListener directly with that view.
        mFavoriteView = (ImageView) findViewById(R.id.favorite_view);
        mLikeTextView = (TextView) findViewById(R.id.like_tv);
        View likeLayout = findViewById(R.id.like_layout);
        TextView bt_comment = (TextView) findViewById(R.id.comment_bt);
        bt_comment.setOnClickListener(clickListener);
        likeLayout.setOnClickListener(clickListener);

        mWebView.getSettings().setSupportMultipleWindows(true);
        mWebView.setHorizontalScrollBarEnabled(false);
        mWebView.setVerticalScrollBarEnabled(true);
        mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        mWebView.getSettings().setSupportZoom(false);

        // Together these lay the page out at its declared viewport width and zoom out so the whole
        // width fits the screen.
        mWebView.getSettings().setLoadWithOverviewMode(true);
        mWebView.getSettings().setUseWideViewPort(true);

        // The chrome client hides the loading indicator early and swaps in the page's fullscreen
        // view when a video asks for it.
        mWebView.setWebChromeClient(new WebChromeClient() {
            // The fullscreen view currently shown in the WebView's place and the callback that
            // must be told when it goes away.
            private View customView = null;
            private CustomViewCallback customViewCallback = null;

            @Override
            public void onProgressChanged(WebView webView, int newProgress) {
                super.onProgressChanged(webView, newProgress);
                LogCache.getInstance().append("loading", "web Directions - onProgressChanged- newProgress:" + newProgress);
                LogCache.getInstance().flush();
                // The loading indicator is hidden once progress passes 50 percent rather than
                // waiting for onPageFinished, so a page whose tail is slow still becomes usable.
                if (newProgress > 50) {
                    if (isLoadingShow()) {
                        LogCache.getInstance().append("loading", "web Directions - onProgressChanged- hide loading");
                        LogCache.getInstance().flush();
                        hideLoading();
                    }
                }
            }

            @Override
            public void onShowCustomView(View view, CustomViewCallback viewCallback) {
                // If a fullscreen view is already being tracked, a new request only hides the old
                // one and returns without showing the new view.
                if (customViewCallback != null) {
                    customViewCallback.onCustomViewHidden();
                    customViewCallback = null;
                    return;
                }

                // The WebView is removed from its parent and the custom view takes its place in
                // the same container; onHideCustomView reverses the swap.
                ViewGroup parent = (ViewGroup) mWebView.getParent();
                parent.removeView(mWebView);
                parent.addView(view);
                customView = view;
                customViewCallback = viewCallback;
            }

            @Override
            public void onHideCustomView() {
                // Nothing is restored unless a custom view was actually shown, so an unmatched
                // hide call does nothing.
                if (customView != null) {
                    if (customViewCallback != null) {
                        customViewCallback.onCustomViewHidden();
                        customViewCallback = null;
                    }

                    ViewGroup parent = (ViewGroup) customView.getParent();
                    parent.removeView(customView);
                    parent.addView(mWebView);
                    customView = null;
                }
            }
        });

        mWebView.setWebViewClient(new WebViewClient() {
            // Returning true for every URL means the WebView follows none of the links the user
            // taps; pages change only through loadUrl calls made by this class and the bridge.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return true;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Each failure path hides the loading indicator so the spinner does not stay up
                // when the page cannot load.
                super.onReceivedError(view, errorCode, description, failingUrl);

                LogCache.getInstance().append("loading", "web Directions - onReceivedError- hide loading");
                LogCache.getInstance().flush();
                hideLoading();
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // The base WebViewClient cancels the load on an SSL error, so the page stops and
                // only the indicator is cleared here.
                super.onReceivedSslError(view, handler, error);

                LogCache.getInstance().append("loading", "web Directions - onReceivedSslError- hide loading");
                LogCache.getInstance().flush();
                hideLoading();
            }

            @Override
            public void onPageFinished(WebView webView, String arg1) {
                super.onPageFinished(webView, arg1);
                LogCache.getInstance().append("loading", "web Directions - onPageFinished- hide loading");
                LogCache.getInstance().flush();
                // Once loaded, script is injected that plays the first video element on the page;
                // when the page has no video the script fails inside the page only.
                hideLoading();
                if (isPause == false) {
                    mWebView.loadUrl("javascript: var v=document.getElementsByTagName('video')[0]; v.play(); ");
                }
            }
        });
        // Starts the first load of mUrl, or shows the offline view when there is no network.
        initWeb();

        // The page reaches the bridge under the global name "mctools".
        mWebView.addJavascriptInterface(new JsToJava(), "mctools");

        // The handler receives downloadVideoSoHandler, which shows progress and results for the
        // native video library download.
        mVHandler = new VideoReadyHandler(mContext, downloadVideoSoHandler);
    }

    /**
     * Builds a popup list anchored under the action bar; its rows are generated from mHasFav each
     * time, so the label matches the current favorite state.
     */
    private void showOptionMenu(View view) {
        ListView listView = new ListView(view.getContext());
        listView.setDividerHeight(0);
        listView.setDivider(null);
        final Activity activity = this;
        listView.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                // A count of one means only position 0, the favorite row, is created.
                return 1;
            }

            @Override
            public Object getItem(int position) {
                return null;
            }

            @Override
            public long getItemId(int position) {
                return 0;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    convertView = activity.getLayoutInflater().inflate(R.layout.option_menu_item, null);
                }
                // Single-element arrays indexed by position, which is 0 for the only row.
                String[] text = new String[1];

                text[0] = mHasFav ? "取消收藏" : "收藏";

                int[] resId = new int[1];

                resId[0] = mHasFav ? R.drawable.ic_collect : R.drawable.ic_uncollect;

                TextView textView = (TextView) convertView.findViewById(R.id.text_title);
                textView.setText(text[position]);

                // setCompoundDrawables draws nothing unless the drawable has bounds, so they are
                // set from its minimum size first.
                Drawable rightImg = ContextCompat.getDrawable(activity, resId[position]);
                rightImg.setBounds(0, 0, rightImg.getMinimumWidth(), rightImg.getMinimumHeight());
                textView.setCompoundDrawablePadding(DensityUtil.dpToPx(activity, 4));
                textView.setCompoundDrawables(rightImg, null, null, null);
                return convertView;
            }
        });
        //popupwindow
        int popWidth = DensityUtil.dpToPx(WebDirectionsActivity.this, 150);
        // -2 is WRAP_CONTENT, so the popup is 150dp wide and as tall as its list.
        final PopupWindow pop = new PopupWindow(listView, popWidth, -2);
        pop.setContentView(listView);
        pop.setOutsideTouchable(true);
        pop.setBackgroundDrawable(getResources().getDrawable(R.drawable.ic_pop_background));

        int[] loc = new int[2];
        view.getLocationInWindow(loc);

        View parent = (View) view.getParent();
        // Offsets the popup so its right edge sits 10dp past the parent's right edge. At density 3
        // with a 1080px parent: popWidth 450, xoff = 1080 - 450 + 30 = 660, so the popup spans 660
        // to 1110.
        int xoff = parent.getWidth() - popWidth + DensityUtil.dpToPx(this, 10);
        pop.showAsDropDown(parent, xoff, 0);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long arg3) {
                pop.dismiss();
                // The favorite row requires login; logged-in users go through the same
                // favorite_layout branch as a tap on the bar, others are sent to the login screen.
                switch (position) {
                    case 0:
                        if (((MyApplication) getApplicationContext()).isLoggedIn()) {
                            clickListener.onClick(findViewById(R.id.favorite_layout));
                        } else {
                            CommonUtils.gotoLogin(WebDirectionsActivity.this, getResources().getString(R.string.comment_need_login_tips), "资源详情页");
                        }
                        break;
                    default:
                        if (entity != null) {
                            shareWithOthers();
                        }
                        break;
                }

            }

        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        LogUtil.d(TAG, "come into onPause");
        // Marks the screen as paused so onPageFinished does not start video, then pauses the
        // WebView's own timers and media on API 11 and up.
        isPause = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            if (mWebView != null) {
                mWebView.onPause();
            }
        }
    }

    @Override
    protected void onResume() {
        // Every return to the screen refetches counts and favorite state, so changes made in the
        // comment screen show up here.
        super.onResume();
        isPause = false;
        try {
            refreshData();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                mWebView.onResume();
            }
            // Steps back one history entry on each resume while innerJump has not been called.
            if (mWebView.canGoBack() && !goBack) {
                mWebView.goBack();
            }
            if (!isNews) {
                // Sends the stored reading progress for this object to the page's progTuji
                // function. A null or non-numeric id throws here and the catch below swallows it,
                // leaving the rest of resume done.
                mWebView.loadUrl("javascript:progTuji('" + CaricatureProgressManager.getInstance().getProgress(Integer.valueOf(mObjectId.trim())) + "')");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Refetches like and comment counts for every user, and favorite state only for a logged-in
     * user.
     */
    private void refreshData() {
        // 获取点赞和收藏信息
        postGetLikeCommentCount(mObjectId);
        if (((MyApplication) mContext.getApplicationContext()).isLoggedIn()) {
            if (((MyApplication) mContext.getApplicationContext()).isLoggedIn()) {
                // The check's callback sets mHasFav and the icon together; it is ignored once the
                // activity is finishing so no views are touched after close.
                FavoriteController favoriteController = new FavoriteController();
                favoriteController.postFavCheck(mObjectId, String.valueOf(McResourceBaseObjectTypeEnums.artical.getCode()), new FavoriteController.FavoriteCheckListener() {
                    @Override
                    public boolean isCanceled() {
                        return isFinishing();
                    }

                    @Override
                    public void onFavorited(boolean isFavorited) {
                        if (isFinishing()) {
                            return;
                        }
                        if (isFavorited) {
                            mHasFav = true;
                            mFavoriteView.setImageResource(R.drawable.ic_fav_press);
                        } else {
                            mHasFav = false;
                            mFavoriteView.setImageResource(R.drawable.ic_fav);
                        }
                    }
                });
            }
        }
    }

    @Override
    protected void onDestroy() {
        // The WebView is destroyed after the base class runs, releasing its page, scripts and
        // bridge.
        super.onDestroy();
        if (mWebView != null) {
            mWebView.destroy();
        }
        LogUtil.d(TAG, "come into onDestroy");
    }

    public void showShareIcon(boolean needShare) {
    }

    /**
     * Called from the bridge thread, so the action bar button is added on the UI thread; it opens
     * the video manager screen.
     */
    private void showVideoIcon() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showVideoButton(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(WebDirectionsActivity.this.mContext, VideoManagerActivity.class);
                        startActivity(intent);
                    }
                });
            }
        });
    }


    //3、分享
    public void shareWithOthers() {
        // Copies title, description, target URL and image from the page-supplied share info into a
        // ShareEntity for the share screen; entity must be non-null, which the menu checks before
        // calling.
        ShareEntity shareEntity = new ShareEntity();
        shareEntity.setTitle(entity.getTitle());
        shareEntity.setContent(entity.getDescn());
        shareEntity.setTagUrl(entity.getShareUrl());
        shareEntity.setImgUrl(entity.getImageUrl());

        Intent intent = new Intent(mContext, SharePlaformActivity.class);
        intent.putExtra("ShareEntity", shareEntity);
        startActivity(intent);
    }

    /**
     * When online, hides the offline view, shows the indicator and loads mUrl; when offline, shows
     * the offline view and loads nothing.
     */
    public void initWeb() {
        //判断网络是否连通
        if (NetToolUtil.isNetworkAvailable(this)) {
            findViewById(R.id.connet_view).setVisibility(View.GONE);
            showLoading();
            mWebView.loadUrl(mUrl);
        } else {
            findViewById(R.id.connet_view).setVisibility(View.VISIBLE);
        }
        // The retry button's listener is attached whether or not the network is up, so it works
        // once the offline view is shown.
        View v = findViewById(R.id.connet_view).findViewById(R.id.reflash);
        v.setOnClickListener(clickListener);
    }

    /**
     * One listener handles retry, favorite, comment and like; it dispatches on the clicked view's
     * id.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.reflash://出错后的重新加载按钮
                    // Retry refetches the counts as well as reloading, since both failed while
                    // offline.
                    postGetLikeCommentCount(mObjectId);
                    initWeb();
                    break;
                case R.id.favorite_layout:
                    if (((MyApplication) WebDirectionsActivity.this.mContext.getApplicationContext()).isLoggedIn()) {
                        // mHasFav picks cancel or submit; the flag and icon change only in the
                        // success callback, so a failed request leaves the previous state shown.
                        if (mHasFav) {
                            // 取消收藏
                            FavoriteController favoriteController = new FavoriteController();
                            favoriteController.postFavCancel(mObjectId, String.valueOf(McResourceBaseObjectTypeEnums.artical.getCode()), new FavoriteController.FavoriteCancelListener() {
                                @Override
                                public boolean isCanceled() {
                                    return isFinishing();
                                }

                                @Override
                                public void onSuccess() {
                                    if (isFinishing()) {
                                        return;
                                    }
                                    mFavoriteView.setImageResource(R.drawable.ic_fav);
                                    mHasFav = false;
                                }
                            });
                        } else {
                            // 收藏
                            FavoriteController favoriteController = new FavoriteController();
                            favoriteController.postFavSubmit(mObjectId, String.valueOf(McResourceBaseObjectTypeEnums.artical.getCode()), mFavoriteType, new FavoriteController.FavoriteListener() {
                                @Override
                                public boolean isCanceled() {
                                    return isFinishing();
                                }

                                @Override
                                public void onSuccess() {
                                    if (isFinishing()) {
                                        return;
                                    }
                                    mFavoriteView.setImageResource(R.drawable.ic_fav_press);
                                    mHasFav = true;
                                }
                            });

                            // The news analytics event is logged when the submit is sent, whatever
                            // its outcome.
                            if (isNews) {
                                AnalyticsUtil.logEvent(mContext, "news_collection_click", null);
                            }
                        }
                    } else {
                        showLoginTip();
                    }
                    break;
                case R.id.comment_bt:
                    // Analytics for the comment tap are sent through pageEventHandler message 1,
                    // which drops them if the screen is finishing.
                    startCommentActivity(false);
                    if (isNews) {
                        pageEventHandler.sendEmptyMessage(1);
                    }
                    break;
                case R.id.like_layout:
                    if (((MyApplication) WebDirectionsActivity.this.mContext.getApplicationContext()).isLoggedIn()) {
                        // Only one like is sent per screen: the flag is set right away and
                        // likeHandler resets it only on failure. The id is converted with
                        // Integer.valueOf, so it must be numeric.
                        if (!hasLiked) {
                            //赞
                            GameUtils.recordUserStat(
                                    mContext,
                                    McResourceBaseStartEnums.light.getCode(),
                                    Integer.valueOf(mObjectId),
                                    2,
                                    McResourceDeviceTypeEnums.all.getCode(),
                                    likeHandler);
                            hasLiked = true;
                        } else {
                            ToastUtil.showSingleToast(mContext, getResources().getString(R.string.haded_zambia));
                        }
                    } else {
                        showLoginTip();
                    }
                    break;
            }

        }

    };

    @Override
    public void finish() {
        // Back first walks the WebView history until innerJump sets goBack; entity is cleared
        // because share info belongs to the page being left.
        if (mWebView != null && mWebView.canGoBack() && !goBack) {
            mWebView.goBack();
            entity = null;
        } else {
            // When this screen is the task root, the main screen is started before finishing so
            // the task does not end empty.
            if (isTaskRoot()) {
                startActivity(new Intent(this, MainActivity.class));
            }
            super.finish();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is routed to finish so it follows the history rule above; false is returned for
        // every key.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
        }
        return false;
    }

    /**
     * msg.what carries the library download state: 0 to 100 shows that percent in the dialog, 200
     * shows success and closes it, and any other value shows its name from DownloadResultType,
     * closes the dialog and reopens it in its -2 state.
     */
    Handler downloadVideoSoHandler = new Handler() {
        public void handleMessage(Message msg) {
            int progress = msg.what;
            if (progress >= 0 && progress <= 100) {
                mVHandler.showDownloadDialog(mContext, progress);
            } else if (progress == 200) {
                ToastUtil.showSingleToastResId(mContext.getApplicationContext(), R.string.videoso_download_success);
                mVHandler.dismissDialog();
            } else {
                ToastUtil.showSingleToast(mContext.getApplicationContext(), VideoReadyHandler.DownloadResultType.getName(progress));
                mVHandler.dismissDialog();
                mVHandler.showDownloadDialog(mContext, -2);
            }
        }
    };

    /**
     * Created on the main thread during construction, so messages posted from the bridge thread
     * run their work on the UI thread; handling stops once the activity is finishing.
     */
    Handler pageEventHandler = new Handler() {
        public void handleMessage(Message msg) {
            if (isFinishing()) {
                return;
            }

            switch (msg.what) {
                case 1:
                    AnalyticsUtil.logEvent(mContext, "news_comments_click", null);
                    break;
                case 2:
                    AnalyticsUtil.logEvent(mContext, "news_related_click", null);
                    break;
                case 3:
                    refreshWebPageData();
                    break;
                case 4:
                    Intent intent = new Intent(mContext, VideoManagerActivity.class);
                    startActivity(intent);
                    break;
                // After innerJump has replaced the target fields, this reloads the page, refetches
                // counts and favorite state, and resends download info.
                case 5://页面跳转
                    initWeb();
                    refreshData();
                    refreshWebPageData();
                    break;
            }

        }


    };
    /**
     * Created lazily by refreshWebPageData or the video click path, whichever runs first.
     */
    private VideoDownLoadItemDao mVideoDownloadDao;
    /**
     * Scratch result of the cover-image match; cleared at the end of refreshWebPageData so each
     * call starts without a match.
     */
    private VideoDownLoadItem mNativeVideoItem;

    /**
     * Tells the page which definition the current video was downloaded in, if any, and which
     * definition the user prefers for downloads, by calling the page's downloadInfo function.
     */
    private void refreshWebPageData() {
        if (mVideoDownloadDao == null) {
            mVideoDownloadDao = new VideoDownLoadItemDao(mContext);
        }

        List<VideoDownLoadItem> allVideoDownloadedList = mVideoDownloadDao.findAll();

        // A downloaded item matches when its image URL equals this page's cover image; the first
        // match wins and none is possible without a cover image.
        if (mCoverImage != null && allVideoDownloadedList != null && allVideoDownloadedList.size() > 0) {
            for (VideoDownLoadItem item : allVideoDownloadedList) {
                if (item.getImageUrl() != null && item.getImageUrl().equals(mCoverImage)) {
                    mNativeVideoItem = item;
                    break;
                }
            }
        }

        // The stored download definition preference, with the given label as default when none was
        // saved.
        String downloadValue = Preferences.VideoPrefs.getDownloadDefinition(mContext, "流畅");
        if (mNativeVideoItem == null) {
            // With no matching download, dlInfo's definition is empty; for a preference that maps
            // to X the page gets {"dlInfo":{"definition":""},"dlSetting":{"definition":"X"}}
            // inside single quotes as a JS string.
            String downloadedStr = "{\"dlInfo\":{\"definition\":\"\"},\"dlSetting\":{\"definition\":\"" + Utils.getCurrentDefinition(downloadValue) + "\"}}";

            try {
                mWebView.loadUrl("javascript:downloadInfo('" + downloadedStr + "')");
            } catch (NullPointerException e) {
            }
        } else {
            // With a match, dlInfo carries the mapped definition of the downloaded item, so the
            // page can mark that quality as already saved.
            String downloadedStr = "{\"dlInfo\":{\"definition\":\"" + Utils.getCurrentDefinition(mNativeVideoItem.definitionType) + "\"},\"dlSetting\":{\"definition\":\"" + Utils.getCurrentDefinition(downloadValue) + "\"}}";
            try {
                mWebView.loadUrl("javascript:downloadInfo('" + downloadedStr + "')");
            } catch (NullPointerException e) {
            }
        }
        mNativeVideoItem = null;
    }

    private class JsToJava {
        /**
         * 判断是否为WiFi
         */
        @JavascriptInterface
        public boolean isWifi() {
            // Lets the page ask whether the device is on WiFi before choosing what to offer.
            return NetToolUtil.isWifi(WebDirectionsActivity.this);
        }

        //2、获取分享信息
        @JavascriptInterface
        public void actionShareEntity(String infoStr) {
            // Parses the page's share JSON; its shareInfo becomes entity for the share action, and
            // a videoInfo part adds the video manager button. Null or empty input is ignored and
            // parse errors are only printed.
            try {
                if (infoStr != null && infoStr.length() > 0) {
                    Gson gson = new Gson();
                    ShareInfoRespone shareInfoRespone = gson.fromJson(infoStr, new TypeToken<ShareInfoRespone>() {
                    }.getType());

                    if (shareInfoRespone != null) {
                        entity = shareInfoRespone.getShareInfo();
                        showShareIcon(true);
                        if (shareInfoRespone.getVideoInfo() != null) {
                            showVideoIcon();
                        }
                    } else {
                        showShareIcon(false);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @JavascriptInterface
        public String getAppVersionInfo() {
            String result = null;

            try {
                PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                String appversionName = pinfo.versionName;
                int versionCode = pinfo.versionCode;
                // Cookies {a=b} give "appCookies":{"a":"b"}; with no cookies the value is the JSON
                // empty string "".
                StringBuffer appCookies = new StringBuffer();
                Map<String, String> cookies = ((MyApplication) mContext.getApplicationContext()).getCookies();
                if (cookies != null && cookies.size() > 0) {
                    appCookies.append("{");
                    Set<Map.Entry<String, String>> set = cookies.entrySet();
                    for (Map.Entry<String, String> entry : set) {
                        String key = entry.getKey();
                        String value = entry.getValue();
                        appCookies.append("\"" + key + "\":\"" + value + "\",");
                    }
                    // Removes the comma left after the last cookie entry before closing the
                    // object.
                    appCookies.deleteCharAt(appCookies.length() - 1);
                    appCookies.append("}");
                } else {
                    appCookies.append("\"\"");
                }
                LogCache.getInstance().append("web view", " getAppVersionInfo versionName = " + appversionName);
                LogCache.getInstance().flush();
                result = "{\"versionName\":\"" + appversionName + "\",\"versionCode\":\"" + versionCode + "\",\"appCookies\":" + appCookies.toString() + "}";
            } catch (Exception e) {
                LogCache.getInstance().append("web view", "exception = " + e.getMessage());
                LogCache.getInstance().flush();
                e.printStackTrace();
            }

            return result;
        }


        //视频播放统计
        @JavascriptInterface
        public void statisticVideoPlay(boolean isLoad, String vid) {
            // Looks up the video's metadata first, because both statistic reports need its title
            // and channel; isLoad selects the load report over the play report.
            getVideoBaseInfo(isLoad, vid);
        }


        //按钮加载完毕通知
        @JavascriptInterface
        public void buttonReady() {
            // Page buttons are ready, so download info is sent through message 3 to run loadUrl on
            // the UI thread.
            pageEventHandler.sendEmptyMessage(3);
        }

        @JavascriptInterface
        public void innerJump(String url, String objectId, String image) {
            // All three values are required; a jump missing any of them is ignored.
            if (StringUtil.isEmpty(url) || StringUtil.isEmpty(objectId) || StringUtil.isEmpty(image)) {
                return;
            }
            // The fields are written before message 5 is posted so the handler's reload and
            // refetch see the new target. goBack stays true from here on, so resume and back no
            // longer step through history.
            mUrl = url;
            mObjectId = objectId;
            mCoverImage = image;
            pageEventHandler.sendEmptyMessage(5);
            goBack = true;
        }

        //网页点击
        @JavascriptInterface
        public void clickContent(String info) {
            // The page describes a tap as JSON with a type plus source, text, image, size and
            // extra vars; parsing happens here and the action runs on the UI thread. Invalid or
            // null JSON throws and is caught below.
            LogCache.getInstance().append("web view", " clickContent infostr = " + info);
            LogCache.getInstance().flush();
            try {
                Gson gson = new Gson();
                final JsToJavaResponse jsToJavaResponse = gson.fromJson(info, new TypeToken<JsToJavaResponse>() {
                }.getType());

                final String type = jsToJavaResponse.getType();

                final String src = jsToJavaResponse.getSrc();
                final String text = jsToJavaResponse.getText();
                final String imageUrl = jsToJavaResponse.getImage();
                final long fileSize = jsToJavaResponse.getFileSize();
                if (mContext != null) {
                    mContext.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            if ("activity".equals(type)) {
                            } else if ("image".equals(type)) {
                                // Opens the image viewer at the tapped position with the count and
                                // the page's image list as a Serializable extra.
                                Intent intent = new Intent(mContext, WebBigImageActivity.class);
                                intent.putExtra("position", jsToJavaResponse.getPosition());
                                intent.putExtra("count", jsToJavaResponse.getCount());

                                Bundle bundle = new Bundle();
                                bundle.putSerializable("images", (Serializable) jsToJavaResponse.getImages());
                                intent.putExtras(bundle);

                                startActivity(intent);
                            } else if ("video".equals(type)) {
                                LogCache.getInstance().append("web view", " clickContent video click= ");
                                LogCache.getInstance().flush();
                                // The DAO may not exist yet if refreshWebPageData has not run.
                                if (mVideoDownloadDao == null) {
                                    mVideoDownloadDao = new VideoDownLoadItemDao(mContext);
                                }
                                // Off WiFi the user must confirm before playback; both paths then
                                // choose the same source.
                                if (!NetToolUtil.isWifi(mContext)) {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                                    builder.setTitle("提示");
                                    builder.setMessage("你当前不是WiFi网络,是否要继续播放?");
                                    builder.setNegativeButton("取消", null);
                                    builder.setPositiveButton("播放", new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            String vid = "";
                                            if (jsToJavaResponse.getVars() != null) {
                                                vid = jsToJavaResponse.getVars().getVid();
                                            }
                                            String videoUrl = src;
                                            VideoDownLoadItem videoDownloadItem = mVideoDownloadDao.findByVid(vid);
                                            // A finished download (progress 100) whose file still
                                            // exists is played from disk instead of streaming from
                                            // src.
                                            if (videoDownloadItem != null && videoDownloadItem.getProgress() == 100) {
                                                File file = new File(videoDownloadItem.getAddress());
                                                if (file != null && file.exists()) {
                                                    videoUrl = videoDownloadItem.getAddress();// 优先播放本地文件
                                                }
                                            }

                                            // Playback starts at 0 with the page's item list and
                                            // the page title.
                                            VideoPlayingActivity.launch(WebDirectionsActivity.this, vid, videoUrl, mTitle, 0, jsToJavaResponse.getItems());
                                        }
                                    }).show();
                                } else {
                                    String vid = "";
                                    if (jsToJavaResponse.getVars() != null) {
                                        vid = jsToJavaResponse.getVars().getVid();
                                    }
                                    String videoUrl = src;
                                    VideoDownLoadItem videoDownloadItem = mVideoDownloadDao.findByVid(vid);
                                    if (videoDownloadItem != null && videoDownloadItem.getProgress() == 100) {
                                        File file = new File(videoDownloadItem.getAddress());
                                        if (file != null && file.exists()) {
                                            videoUrl = videoDownloadItem.getAddress();// 优先播放本地文件
                                        }
                                    }
                                    VideoPlayingActivity.launch(WebDirectionsActivity.this, vid, videoUrl, mTitle, 0, jsToJavaResponse.getItems());
                                }
                            } else if ("download".equals(type)) {
                                // Any stored record for this vid, finished or not, opens the video
                                // manager instead of starting a second download.
                                boolean isWifi = NetToolUtil.isWifi(mContext);
                                VideoDownLoadItem videoDownloadItem = null;
                                if (jsToJavaResponse.getVars() != null) {
                                    videoDownloadItem = mVideoDownloadDao.findByVid(jsToJavaResponse.getVars().getVid());
                                }
                                if (videoDownloadItem != null) {
                                    Intent intent = new Intent(mContext, VideoManagerActivity.class);
                                    startActivity(intent);
                                } else {
                                    if (!isWifi) {
                                        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                                        builder.setTitle("提示");
                                        builder.setMessage("你当前不是WiFi网络,是否要继续下载?");
                                        builder.setNegativeButton("取消", null);
                                        builder.setPositiveButton("下载", new DialogInterface.OnClickListener() {

                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // The link text, when present, replaces the page
                                                // title as the download's title.
                                                String videoTitle = mTitle;
                                                if (text != null && !"".equals(text)) {
                                                    videoTitle = text;
                                                }
                                                Intent intent = new Intent(mContext, VideoDownloadService.class);
                                                intent.putExtra("uri", src);
                                                intent.putExtra("title", videoTitle);
                                                // The page sends an image path, so the image host is
                                                // prefixed before passing it to the download
                                                // service.
                                                intent.putExtra("image", "http://video-images.example" + imageUrl);
                                                intent.putExtra("size", fileSize);
                                                if (jsToJavaResponse.getVars() != null) {
                                                    intent.putExtra("vid", jsToJavaResponse.getVars().getVid());
                                                    intent.putExtra("definition", Utils.putExtraDefinition(jsToJavaResponse.getVars().curDefinition));
                                                }
                                                startService(intent);
                                            }
                                        }).show();
                                    } else {
                                        String videoTitle = mTitle;
                                        if (text != null && !"".equals(text)) {
                                            videoTitle = text;
                                        }

                                        Intent intent = new Intent(mContext, VideoDownloadService.class);
                                        intent.putExtra("uri", src);
                                        intent.putExtra("title", videoTitle);
                                        intent.putExtra("image", "http://video-images.example" + imageUrl);
                                        intent.putExtra("size", fileSize);
                                        if (jsToJavaResponse.getVars() != null) {
                                            intent.putExtra("vid", jsToJavaResponse.getVars().getVid());
                                            intent.putExtra("definition", Utils.putExtraDefinition(jsToJavaResponse.getVars().curDefinition));
                                        }
                                        startService(intent);

                                        // After a download starts on WiFi the WebView steps back
                                        // 200 ms later; the non-WiFi dialog path does not do this.
                                        mWebView.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                mWebView.goBack();
                                            }
                                        }, 200);
                                    }

                                    // Logged as soon as this branch runs, before the user answers
                                    // any confirmation dialog.
                                    AnalyticsUtil.logEvent(mContext, "headline_vedio_download", null);
                                }
                            } else if ("comment".equals(type)) {
                                startCommentActivity(false);
                                if (isNews) {
                                    pageEventHandler.sendEmptyMessage(1);
                                }
                            } else if ("outerLink".equals(type) || "innerLink".equals(type)) {
                                // Inner and outer links are both handed to CommonUtils.handleLink
                                // with the link source.
                                CommonUtils.handleLink(mContext, src);
                            } else if ("qq2pc".equals(type)) {
                                // Shares the source followed by a newline, a tab and the text
                                // through GameUtils.shareToQq when the checked package is
                                // installed, otherwise shows a toast.
                                if (CommonUtils.isAppInstalled(mContext, "com.tencent.mobileqq")) {
                                    GameUtils.shareToQq(mContext, "", "", src + "\n\t"+text, null);
                                } else {
                                    ToastUtil.showSingleToast(mContext, getResources().getString(R.string.uninstall_qq));
                                }
                            } else if ("zhibo".equals(type)) {
                                // Live streams need the native player libraries; the directory is
                                // set once per process through the static libsLoaded flag, and
                                // without the libraries the download dialog is shown in its -1
                                // state.
                                if (mVHandler.areLibsInstalled()) {
                                    if (!VideoReadyHandler.libsLoaded) {
                                        VideoReadyHandler.libsLoaded = true;
                                        BVideoView.setNativeLibsDirectory(VideoReadyHandler.filesDir);
                                    }
                                    if (!NetToolUtil.isWifi(mContext)) {
                                        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                                        builder.setTitle("提示");
                                        builder.setMessage("你当前不是WiFi网络,是否要继续播放?");
                                        builder.setNegativeButton("取消", null);
                                        builder.setPositiveButton("播放", new DialogInterface.OnClickListener() {

                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                Intent intent = new Intent(mContext, VideoViewPlayingActivity.class);
                                                intent.putExtra("isZhiBo", true);
                                                intent.setData(Uri.parse(src));
                                                startActivityForResult(intent, requestCode);
                                            }
                                        }).show();
                                    } else {
                                        Intent intent = new Intent(mContext, VideoViewPlayingActivity.class);
                                        intent.putExtra("isZhiBo", true);
                                        intent.setData(Uri.parse(src));
                                        startActivityForResult(intent, requestCode);
                                    }
                                } else {
                                    mVHandler.showDownloadDialog(mContext, -1);
                                }
                            } else {
                                // Any type not matched above, including a missing one, shows the
                                // invalid-link toast.
                                ToastUtil.showSingleToast(mContext, getResources().getString(R.string.invalid_link));
                            }
                        }

                    });
                }
            } catch (Exception e) {
                e.printStackTrace();
                LogCache.getInstance().append("web view", " clickContent Exception = " + e.getMessage());
                LogCache.getInstance().flush();
            }
        }

        // 查看图集
        @JavascriptInterface
        public void viewTuji(String tupianStr) {
            // The page's picture-set JSON overwrites caricature_json in the app's files directory
            // before the reader opens, passing the comment count as text.
            FileUtil.writeToFile(getFilesDir().getPath() + File.separator + "caricature_json", tupianStr, false);
            LogCache.getInstance().append("WebDirectionsActivity", "enter viewTuji");
            Intent intent = new Intent(mContext, CaricatureReadActivity.class);
            intent.putExtra("comment_count", String.valueOf(comment_count));
            startActivity(intent);
        }


        @JavascriptInterface
        public String getProgTuji() {
            // Returns the stored reading progress for the current object; unlike onResume the id
            // is not trimmed here.
            return CaricatureProgressManager.getInstance().getProgress(Integer.valueOf(mObjectId));
        }


        @JavascriptInterface
        public void setContributeUserId(String id) {

            // A non-empty contributor id is parsed as a long and starts the reward check.
            if (!TextUtils.isEmpty(id)) {
                canBeReward(Long.parseLong(id));
            }
        }

    }

    /**
     * Random per-install id stored in SharedPreferences and sent as the ui parameter of the play
     * statistics.
     */
    private String mHiidoUi;
    private static final String PREFERENCES_NAME = "com_duowan_melvator_playvideo_hiido_ui";
    private static final String KEY_UID = "userid";
    /**
     * commit writes synchronously, so the id is on disk before onCreate continues.
     */
    private void writeHiidoUi() {
        SharedPreferences sp = mContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_APPEND);
        SharedPreferences.Editor spe = sp.edit();
        spe.putString(KEY_UID, mHiidoUi);
        spe.commit();
    }

    /**
     * Returns the stored id, or the default when none has been saved.
     */
    private String readHiidoUi() {
        SharedPreferences sp = mContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_APPEND);
        return sp.getString(KEY_UID, "");
    }


    /**
     * Runs on the shared executor: fetches the video's base info, keeps title, channel and source
     * name in fields, then sends the reports. A null response sends nothing, and a missing key
     * throws JSONException, which is printed and also stops the reports.
     */
    private void getVideoBaseInfo(final boolean isLoad, final String vid) {
        AppExecutors.getInstance().getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                String url = "http://video-api.example/index.php?r=play/baseinfo&vid=" + vid;

                String json = HttpClientHolder.get(mContext, url);

                if (json != null) {
                    try {
                        JSONObject result = new JSONObject(json);

                        mVideoTitle = result.getString("title");
                        mChannelId = result.getString("channel_id");
                        mSourceName = result.getString("source_name");

                        reportLoadHiddoAndPlatform(isLoad, vid);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }


    /**
     * Written on an executor thread in getVideoBaseInfo and read by the report tasks queued
     * afterwards.
     */
    private String mVideoTitle;// 从视频平台获取
    private String mChannelId;// 从视频平台获取
    private String mSourceName;// 从视频平台获取
    /**
     * Sends two fire-and-forget GET requests whose responses are ignored; isLoad picks the load or
     * play action and route. Title and channel are URL-encoded with Uri.encode, and the timestamp
     * is the current time in milliseconds.
     */
    private void reportLoadHiddoAndPlatform(boolean isLoad, final String vid) {
        final String action;
        final String route;

        if (isLoad) {
            action = "webduowanvideoload";
            route = "play/load";
        } else {
            action = "webduowanvideo";
            route = "play/do";
        }

        AppExecutors.getInstance().getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                String url = "http://stats.example/c.gif?act=" + action + "&vid=" + vid + "&vname=" + Uri.encode(mVideoTitle) + "&time=" + System.currentTimeMillis() + "&ui=" + mHiidoUi + "&channel=" + Uri.encode(mChannelId) + "&lp=&laiyuanv3=mcandroid&prevurl=";
                HttpClientHolder.get(mContext, url);
            }
        });
        // The second report goes to the video statistics service with the route chosen above and
        // the channel id.
        AppExecutors.getInstance().getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                String url = "http://video-stats.example/index.php?r=" + route + "&vid=" + vid + "&type=web&laiyuanv3=vhuyamcandroid&channelId=" + Uri.encode(mChannelId) + "&source_url=";
                HttpClientHolder.get(mContext, url);
            }
        });

    }


    /**
     * Inflates the reward overlay and adds it above the content; it starts collapsed, and tapping
     * the collapsed tab or the background slides between the collapsed and expanded panels.
     */
    private void addRewardView(CanBeRewardResult baseRewardResult) {
        FrameLayout.LayoutParams baseParam = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        baseParam.gravity = Gravity.BOTTOM | Gravity.RIGHT;
        LayoutInflater mLayoutInflater = LayoutInflater.from(this);
        View view = mLayoutInflater.inflate(R.layout.reward_resdetail_layout, null);

        reward_resdetail_packed_view = view.findViewById(R.id.reward_resdetail_packed_view);
        reward_enter_gif = (GifImageView) view.findViewById(R.id.reward_enter_gif);
        // The GIF is read off the main thread and handed back through runOnUiThread; if reading
        // fails the bytes stay null and are still passed to setBytes, and nothing is set once
        // finishing.
        AppExecutors.getInstance().getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                new Thread() {
                    @Override
                    public void run() {

                        InputStream inputStream = getResources().openRawResource(R.raw.reward_enter_gif);
                        byte[] bytes = null;
                        try {
                            bytes = CommonUtils.readStream(inputStream);
                            inputStream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        final byte[] finalBytes = bytes;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (!isFinishing()) {
                                    reward_enter_gif.setBytes(finalBytes);
                                    reward_enter_gif.startAnimation();
                                }
                            }
                        });

                    }
                }.start();
            }
        });
        dialog_root_view = view.findViewById(R.id.dialog_root_view);
        dialog_root_view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the backdrop collapses the panel and makes the backdrop non-clickable
                // again, so touches on it fall through to the views beneath.
                dialog_root_view.setClickable(false);
                AnimationHandler.disappear(reward_resdetail_spread_view, AnimationHandler.LEFT_TO_RIGHT);
                AnimationHandler.display(reward_resdetail_packed_view, AnimationHandler.RIGHT_TO_LEFT);
            }
        });

        // The panel starts collapsed, so the backdrop begins non-clickable.
        dialog_root_view.setClickable(false);
        reward_resdetail_spread_view = view.findViewById(R.id.reward_resdetail_spread_view);

        reward_resdetail_packed_view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Expanding makes the backdrop clickable so a tap anywhere outside collapses it.
                dialog_root_view.setClickable(true);

                AnimationHandler.disappear(reward_resdetail_packed_view, AnimationHandler.LEFT_TO_RIGHT);
                AnimationHandler.display(reward_resdetail_spread_view, AnimationHandler.RIGHT_TO_LEFT);
            }
        });

        view.findViewById(R.id.res_reward_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        View rewardBillBoardLayout = view.findViewById(R.id.goto_rank_layout);
        View headIconLayout = view.findViewById(R.id.reward_resdetail_user_layout);

        TextView tvNoReward = (TextView) view.findViewById(R.id.no_reward_txt);

        rewardBillBoardLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        // Avatars and the count show only when there is at least one paying user; otherwise the
        // no-reward text replaces them.
        if (baseRewardResult != null && baseRewardResult.item != null && baseRewardResult.item.orderUsers != null && baseRewardResult.item.orderUsers.size() > 0) {
            List<ImageView> imageViewList = new ArrayList<>();
            imageViewList.add((ImageView) view.findViewById(R.id.reward_resdetail_user1));
            imageViewList.add((ImageView) view.findViewById(R.id.reward_resdetail_user2));
            imageViewList.add((ImageView) view.findViewById(R.id.reward_resdetail_user3));
            imageViewList.add((ImageView) view.findViewById(R.id.reward_resdetail_user4));
            int len = baseRewardResult.item.orderUsers.size();
            // At most four avatars are loaded: six users fill all four views, two users fill the
            // first two and the rest keep their layout default. Null entries or empty avatar URLs
            // are skipped.
            for (int index = 0; index < 4 && index < len; index++) {
                CanBeRewardResult.OrderUsers orderUsers = baseRewardResult.item.orderUsers.get(index);
                if (orderUsers != null && !TextUtils.isEmpty(orderUsers.avatarUrl)) {
                    ImageLoader.loadProfile(this, orderUsers.avatarUrl, imageViewList.get(index));
                }
            }

            TextView tvRewardNum = (TextView) view.findViewById(R.id.reward_num);
            tvRewardNum.setText(String.format("%d人为TA投币", baseRewardResult.item.orderCount));

            tvNoReward.setVisibility(View.GONE);
            rewardBillBoardLayout.setVisibility(View.VISIBLE);
            headIconLayout.setVisibility(View.VISIBLE);
        } else {
            tvNoReward.setVisibility(View.VISIBLE);
            rewardBillBoardLayout.setVisibility(View.GONE);
            headIconLayout.setVisibility(View.GONE);
        }
        // addContentView places the overlay over the existing layout; each call adds another
        // overlay.
        addContentView(view, baseParam);
    }


    /**
     * Profile of the contributor from the simple-user lookup, kept once the lookup returns one.
     */
    private UserInfo mUserInfo;
    /**
     * The logged-in user's own content gets no reward panel. Otherwise the reward data is
     * requested, and only when it names a tip user is the contributor's profile fetched, after
     * which the overlay is built. Errors from either request show nothing.
     */
    private void canBeReward(final long contributorId) {
        if (MyApplication.getInstance().getLoginUserId() == contributorId) {
            return;
        }
        RewardApi.getInstance().requestReward(MyApplication.getInstance().getCookies(), contributorId, new ResponseCallback<CanBeRewardResult>() {
            @Override
            public boolean isCanceled() {
                return isFinishing();
            }

            @Override
            public void onSuccess(final CanBeRewardResult data) {
                if (isFinishing() || data == null || data.item == null || data.item.tipUser == null) {
                    return;
                }

                ApiHolder.getUserApi().getSimpleUser(contributorId, new ApiCallback2<UserSimple>() {
                    @Override
                    public void onApiSuccess(UserSimple usersimple) {
                        if (usersimple != null && usersimple.getUserSimple() != null) {
                            mUserInfo = usersimple.getUserSimple();
                        }
                        // The overlay is built even when the lookup returns no profile, as long as
                        // this success callback runs.
                        addRewardView(data);
                    }

                    @Override
                    public void onApiFailure(int i, String s) {

                    }

                    @Override
                    public boolean isCanceled() {
                        return false;
                    }
                });
            }

            @Override
            public void onError(int i, String s) {

            }
        });
    }


    @Override
    public boolean onDown(MotionEvent arg0) {
        // Returning false here keeps the detector from claiming the touch, so the WebView still
        // receives it.
        return false;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // At density 3 a leftward fling over 405 pixels with horizontal speed above 100 opens
        // comments, and the same rightward fling runs finish, which may only step back in history.
        if (e1 != null && e2 != null) {
            if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE * FloatContext.getDensityWithContext(mContext) && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                startCommentActivity(false);

            } else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE * FloatContext.getDensityWithContext(mContext) && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                finish();
            }
        }
        return false;
    }

    private void showLoginTip() {
        CommonUtils.gotoLogin(this, getResources().getString(R.string.comment_need_login_tips), "文章详情");
    }


    /**
     * Opens comments for this object; focus controls the input focus flag, and every caller in
     * this class passes false.
     */
    private void startCommentActivity(boolean needFocus) {
        Intent intent = new Intent(mContext, CommentActivity.class);
        intent.putExtra("resourceType", 1);
        intent.putExtra("objectId", mObjectId);
        intent.putExtra("focus", needFocus);
        mContext.startActivity(intent);
    }

    @Override
    public void onLongPress(MotionEvent arg0) {
    }

    @Override
    public boolean onScroll(MotionEvent arg0, MotionEvent arg1, float arg2, float arg3) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent arg0) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent arg0) {
        return false;
    }

    /**
     * Fetches like and comment counts with the user's cookies, token and id; on success both
     * labels are updated, and failures show the server's message.
     */
    private void postGetLikeCommentCount(String resourceId) {
        Map<String, String> cookies = ((MyApplication) mContext.getApplicationContext()).getCookies();
        String token = ((MyApplication) mContext.getApplicationContext()).getToken();
        long uid = ((MyApplication) mContext.getApplicationContext()).getLoginUserId();
        ApiCallback2<CommentLikeNumResult> apiCallback2 = new ApiCallback2<CommentLikeNumResult>() {
            @Override
            public void onApiSuccess(CommentLikeNumResult result) {
                if (isFinishing()) {
                    return;
                }
                comment_count = result.getComment();
                mLikeCount = result.getLight();
                mLikeTextView.setText(String.valueOf(mLikeCount));

                String text = "评论";
                // For 12 comments the text is "评论   12", seven characters; the span from index 4
                // to the end covers the last space and "12", which are drawn grey at 70 percent
                // size.
                if (comment_count > 0) {
                    text = String.format(Locale.ENGLISH, "评论   %d", comment_count);
                }
                TextView tv = (TextView) findViewById(R.id.comment_bt);
                assert tv != null;
                // Zero comments leave the plain label with no count.
                if (comment_count <= 0) {
                    tv.setText(text);
                } else {
                    SpannableStringBuilder builder = new SpannableStringBuilder(text);

                    ForegroundColorSpan colorSpan = new ForegroundColorSpan(Color.parseColor("#b7b7b7"));

                    RelativeSizeSpan sizeSpan = new RelativeSizeSpan(0.7f);
                    builder.setSpan(colorSpan, 4, text.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);

                    builder.setSpan(sizeSpan, 4, text.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);

                    tv.setText(builder);
                }
            }

            @Override
            public boolean isCanceled() {
                return isFinishing();
            }

            @Override
            public void onApiFailure(int i, String s) {
                ToastUtil.showSingleToast(mContext, s);
            }
        };
        ApiHolder.getFriendApi().getLikeCount(cookies, token, uid, resourceId, "2", apiCallback2);
    }


    /**
     * arg1 200 means the like was stored: the icon animates and the count is raised locally, 7
     * becoming 8, without refetching. Any other result shows the message in obj and clears
     * hasLiked so the user can try again.
     */
    private Handler likeHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            if (msg.arg1 != 200) {
                ToastUtil.showSingleToast(mContext, msg.obj + "");
                hasLiked = false;
            } else {
                hasLiked = true;
                findViewById(R.id.like_iv).startAnimation(AnimationUtils.loadAnimation(mContext, R.anim.scale_out));
                mLikeTextView.setText(String.valueOf(++mLikeCount));
            }
        }
    };

}
