/*
 * Dialog-style activity that lets the user share one ShareEntity to QQ, QQ Zone, WeChat chat,
 * WeChat Moments or Weibo, or copy its link. onCreate reads the entity from the intent, or builds
 * it from separate extras, and starts preloading a remote image into an off-screen ImageView that
 * the Weibo path later reads. Each button click shows a loading dialog and hands off to the
 * matching SDK. Results come back through onActivityResult (QQ), onNewIntent to onResponse (Weibo)
 * or the WeChat send. Every finishing path schedules a message on the shared handler, which closes
 * the activity.
 */
package com.dallevex.sylavio.share;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dallevex.sylavio.MyApplication;
import com.dallevex.sylavio.R;
import com.sylavio.app.util.CommonUtils;
import com.sylavio.app.util.ImageLoader;
import com.sylavio.app.widget.LoadingDialog;
import com.sylavio.base.AppExecutors;
import com.sylavio.model.entity.ShareEntity;
import com.sylavio.util.AnalyticsUtil;
import com.sylavio.util.DensityUtil;
import com.sylavio.util.LogUtil;
import com.sylavio.util.StringUtil;
import com.sylavio.util.ToastUtil;
import com.sylavio.util.network.HttpClientHolder;
import com.sina.weibo.sdk.api.ImageObject;
import com.sina.weibo.sdk.api.TextObject;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.api.share.BaseResponse;
import com.sina.weibo.sdk.api.share.IWeiboHandler;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.SendMultiMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.umeng.message.PushAgent;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.sso.UMSsoHandler;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;

public class SharePlaformActivity extends Activity implements IWeiboHandler.Response {
    private final String TAG = "ShareActivity";
    private IWeiboShareAPI weiboShareApi;
    private ShareEntity shareEntity;
    /**
     * Self-reference used by the anonymous listeners where an Activity context is needed.
     */
    private SharePlaformActivity activity;
    /**
     * Created on the first QQ or QQ Zone click and then reused by both.
     */
    private Tencent tencent;
    private UMSocialService socialService;
    private LoadingDialog loadingDialog;
    private int reqType;
    private TextView qqButton;
    private TextView sinaButton;
    /**
     * Never attached to the layout; it only holds the downloaded share image so shareToSina can
     * read its bitmap.
     */
    private ImageView imageView;
    private TextView qqZoneButton;
    private TextView wechatButton;
    private TextView wechatCircleButton;
    private TextView copyLinkButton;

    /**
     * Any message finishes the activity; callers send what=500 with a 1 ms delay, and the message
     * code itself is not examined.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            finish();
        }
    };

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.share_platform_dialog);
        activity = this;
        // An entity passed whole under "ShareEntity" takes priority; the individual extras below
        // are read only when it is absent.
        shareEntity = (ShareEntity) getIntent().getSerializableExtra("ShareEntity");
        Window window = getWindow();
        window.setGravity(Gravity.BOTTOM);
        WindowManager.LayoutParams wl = window.getAttributes();
        int width = DensityUtil.getScreenWidth(this);
        // Window width is the screen width minus 30 dp, keeping a margin on both sides of the
        // bottom-aligned dialog.
        wl.width = width - DensityUtil.dpToPx(this, 30);

        if (shareEntity == null) {
            shareEntity = new ShareEntity();
            Bundle bundle = getIntent().getExtras();
            // With no extras at all the entity stays empty with null fields, and the toast says
            // the input parameters must not be empty; the activity still proceeds.
            if (bundle != null) {
                String title = bundle.getString("title");
                String content = bundle.getString("content");
                String url = bundle.getString("url");
                String iconUrl = bundle.getString("icon_url");

                shareEntity.setTitle(title);
                shareEntity.setContent(content);
                shareEntity.setTagUrl(url);
                shareEntity.setImgUrl(iconUrl);
                Log.e("mctools share","title:"+title+"content:"+content+"url:"+url);
            } else {
                Toast.makeText(this, "传入参数不能为空", Toast.LENGTH_SHORT).show();
            }
        }

        qqButton = (TextView) findViewById(R.id.share_qq);
        sinaButton = (TextView) findViewById(R.id.share_sina);
        qqZoneButton = (TextView) findViewById(R.id.share_qqzone);
        wechatButton = (TextView) findViewById(R.id.share_wechat);
        wechatCircleButton = (TextView) findViewById(R.id.share_wxcircle);
        copyLinkButton = (TextView) findViewById(R.id.share_copy_link);
        sinaButton.setOnClickListener(clickListener);
        qqButton.setOnClickListener(clickListener);
        qqZoneButton.setOnClickListener(clickListener);
        wechatButton.setOnClickListener(clickListener);
        wechatCircleButton.setOnClickListener(clickListener);
        copyLinkButton.setOnClickListener(clickListener);
        imageView = new ImageView(this);

        // Only http(s) images are preloaded here; local paths are decoded from file when a share
        // needs them.
        if (shareEntity != null && shareEntity.getImgUrl() != null) {
            if (shareEntity.getImgUrl().startsWith("http")) {
                ImageLoader.loadImage(this, shareEntity.getImgUrl(), imageView);
            }
        }


        socialService = UMServiceFactory.getUMSocialService("com.umeng.share");
        weiboShareApi = WeiboShareSDK.createWeiboAPI(this, "YOUR_WEIBO_APP_KEY");
        weiboShareApi.registerApp();
        // Defaults to 1 when the caller passes no "reqType" extra.
        reqType = getIntent().getIntExtra("reqType", 1);
        PushAgent.getInstance(this).onAppStart();

    }


    @Override protected void onPause() {
        super.onPause();
        // The loading dialog shown on click is dismissed whenever the screen leaves or regains the
        // foreground, so it is gone when the user returns from the third-party app.
        hideLoading();
    }

    @Override protected void onResume() {
        super.onResume();
        hideLoading();
    }

    @Override protected void onNewIntent(android.content.Intent intent) {
        super.onNewIntent(intent);
        LogUtil.d(TAG, "come into onNewIntent");
        // Weibo returns its result in a new intent; passing this activity as the handler routes it
        // to onResponse.
        weiboShareApi.handleWeiboResponse(intent, this);
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // QQ 与 QQ 空间分享的回调
        if (requestCode == 10103 || requestCode == 10104) {
            Tencent.onActivityResultData(requestCode, resultCode, data, qqListener);
        }

        /** 使用SSO授权必须添加如下代码 */
        UMSsoHandler ssoHandler =
                socialService.getConfig().getSsoHandler(requestCode);
        // Only a request code registered with the social service has an SSO handler; other codes
        // return null and are skipped.
        if (ssoHandler != null) {
            ssoHandler.authorizeCallBack(requestCode, resultCode, data);
        }
    }

    @Override public void onResponse(BaseResponse c) {
        LogUtil.d(TAG, "come into MapDetailResourceActivity->onResponse error:" + c.errCode);
        // Codes 0, 1 and 2 get success, cancel and failure toasts, and only success and failure
        // are logged to analytics; any other code shows nothing but still closes the activity
        // below.
        switch (c.errCode) {
            case 0: {
                ToastUtil.showSingleToast(this, getResources().getString(R.string.weibosdk_share_success));
                AnalyticsUtil.logEvent(activity, "share_success", null);
                break;
            }
            case 1:
                ToastUtil.showSingleToast(this, getResources().getString(R.string.weibosdk_share_canceled));
                break;
            case 2: {
                ToastUtil.showSingleToast(this, getResources().getString(R.string.weibosdk_share_failed));
                AnalyticsUtil.logEvent(activity, "share_faild", null);
                break;
            }
        }
        handler.sendEmptyMessageDelayed(500, 1);
    }

    /**
     * Shared by the QQ and QQ Zone shares; each of its three outcomes schedules the finishing
     * message, so the dialog closes after any result.
     */
    IUiListener qqListener = new IUiListener() {
        @Override public void onCancel() {
            handler.sendEmptyMessageDelayed(500, 1);
        }

        @Override public void onComplete(Object o) {
            AnalyticsUtil.logEvent(activity, "share_success", null);
            ToastUtil.showSingleToast(activity,
                    activity.getResources().getString(R.string.weibosdk_share_success));
            handler.sendEmptyMessageDelayed(500, 1);
        }

        @Override public void onError(UiError uiError) {
            ToastUtil.showSingleToast(activity,
                    activity.getResources().getString(R.string.weibosdk_share_failed));
            AnalyticsUtil.logEvent(activity, "share_faild", null);
            handler.sendEmptyMessageDelayed(500, 1);
        }
    };

    /**
     * Reuses one LoadingDialog per activity; exceptions from showing it are only printed, so a
     * failed dialog never stops the share.
     */
    public void showLoading() {
        try {
            if (loadingDialog == null) {
                loadingDialog = new LoadingDialog(this);
            }
            loadingDialog.showMessage("");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override protected void onDestroy() {
        super.onDestroy();
        hideLoading();
    }

    /**
     * Safe to call when no dialog exists; pause, resume and destroy all call it.
     */
    public void hideLoading() {
        try {
            if (loadingDialog != null) {
                loadingDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    View.OnClickListener clickListener = new View.OnClickListener() {
        @SuppressWarnings("deprecation") public void onClick(View v) {
            // Shown before dispatch; paths that stay in this activity, such as the missing-WeChat
            // branch, must hide it themselves.
            showLoading();
            switch (v.getId()) {
                case R.id.share_qq: {
                    if (tencent == null) {
                        tencent = Tencent.createInstance("YOUR_QQ_APP_ID", getApplicationContext());
                    }
                    Bundle params = new Bundle();
                    // The image URL must be non-null here; an "http" prefix selects the remote
                    // key, and anything else is sent as a local file path.
                    String shareKey =
                            shareEntity.getImgUrl().startsWith("http") ? "imageUrl"
                                    : "imageLocalUrl";
                    params.putString(shareKey, shareEntity.getImgUrl());
                    params.putString("title", shareEntity.getTitle());
                    params.putString("summary", shareEntity.getContent());
                    params.putString("targetUrl", shareEntity.getTagUrl());
                    tencent.shareToQQ(SharePlaformActivity.this, params, qqListener);
                    break;
                }
                case R.id.share_qqzone: {
                    if (tencent == null) {
                        tencent = Tencent.createInstance("YOUR_QQ_APP_ID", getApplicationContext());
                    }
                    Bundle params = new Bundle();
                    params.putInt("req_type", 1);
                    params.putString("title", shareEntity.getTitle());
                    params.putString("summary", shareEntity.getContent());
                    params.putString("targetUrl", shareEntity.getTagUrl());
                    // Image URLs go as a list; an empty URL yields an empty list rather than a
                    // list with an empty entry.
                    ArrayList<String> imgList = new ArrayList<String>();
                    if (!StringUtil.isEmpty(shareEntity.getImgUrl())) {
                        imgList.add(shareEntity.getImgUrl());
                    }
                    params.putStringArrayList("imageUrl", imgList);
                    tencent.shareToQzone(SharePlaformActivity.this, params, qqListener);
                    break;
                }
                case R.id.share_wxcircle:
                    // WeChat shares need the com.tencent.mm package; without it the dialog is
                    // hidden and a "not installed" toast is shown instead.
                    if (CommonUtils.isAppInstalled(SharePlaformActivity.this.activity, "com.tencent.mm")) {
                        shareToWechat(SendMessageToWX.Req.WXSceneTimeline);
                    } else {
                        hideLoading();
                        ToastUtil.showSingleToast(SharePlaformActivity.this.activity, activity.getResources().getString(R.string.wechat_uninstall));
                    }
                    break;
                case R.id.share_wechat:
                    if (CommonUtils.isAppInstalled(SharePlaformActivity.this.activity, "com.tencent.mm")) {
                        shareToWechat(SendMessageToWX.Req.WXSceneSession);
                    } else {
                        hideLoading();
                        ToastUtil.showSingleToast(SharePlaformActivity.this.activity, activity.getResources().getString(R.string.wechat_uninstall));
                    }

                    break;
                case R.id.share_sina:
                    shareToSina();
                    break;
                case R.id.share_copy_link: {
                    ClipboardManager cmb = (ClipboardManager) SharePlaformActivity.this.activity
                            .getSystemService(Context.CLIPBOARD_SERVICE);
                    // Copies only the target URL, under the clip label "mctools".
                    cmb.setPrimaryClip(ClipData.newPlainText("mctools", shareEntity.getTagUrl()));
                    ToastUtil.showSingleToast(activity, getResources().getString(R.string.comment_copy_success));
                    break;
                }
                default:
                    break;
            }


        }
    };

    /**
     * Runs on the background executor because the thumbnail may have to be downloaded, and sends
     * the request from that thread. The type picks the chat or Moments scene.
     */
    private void shareToWechat(final int type) {
        AppExecutors.getInstance().getExecutor().execute(new Runnable() {
            @Override public void run() {
                WXWebpageObject webpage = new WXWebpageObject();
                webpage.webpageUrl = shareEntity.getTagUrl();
                WXMediaMessage msg = new WXMediaMessage(webpage);
                msg.title = shareEntity.getTitle();
                msg.description = shareEntity.getContent();

                Bitmap bmp = null;
                try {
                    if (shareEntity.getImgUrl().startsWith("http")) {
                        // Remote images are decoded straight from the stream of the URL returned
                        // by HttpClientHolder.redirect; local paths are decoded from file. An
                        // IOException leaves bmp null, so the message is sent without a thumbnail.
                        bmp = BitmapFactory.decodeStream(new URL(HttpClientHolder.redirect(shareEntity.getImgUrl())).openStream());
                    } else {
                        bmp = BitmapFactory.decodeFile(shareEntity.getImgUrl());
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (bmp != null) {
                    // Scales to 150 px wide, keeping the aspect ratio; a 600x400 image gives 150 *
                    // 400 / 600 = 100 px high.
                    Bitmap thumbBmp = ThumbnailUtils.extractThumbnail(bmp, 150,
                            (int) (150 * 1.0 * bmp.getHeight() / bmp.getWidth()));
                    if (thumbBmp != null) {
                        // Passes false so the thumbnail survives a possible second compression
                        // below.
                        msg.thumbData = SharePlaformActivity.this.bitmapToBytes(thumbBmp, false);
                        // Integer division means only data of 33 KB (33792 bytes) or more is
                        // recompressed; e.g. 33000 bytes gives 32 and passes unchanged.
                        if (msg.thumbData.length / 1024 > 32) {
                            thumbBmp = CommonUtils.compressBitmap(thumbBmp, 32);
                            if (thumbBmp != null) {
                                msg.thumbData = SharePlaformActivity.this.bitmapToBytes(thumbBmp, true);
                            } else {
                                msg.thumbData = null;
                            }
                        } else {
                            // In the size-within-limit branch the already encoded thumbnail bytes
                            // are kept, the bitmap is recycled, and the finishing message is
                            // queued while the send below continues.
                            if (thumbBmp != null && !thumbBmp.isRecycled()) {
                                thumbBmp.recycle();
                            }
                            handler.sendEmptyMessageDelayed(500, 1);
                        }
                    } else {
                        msg.thumbData = null;
                    }

                } else {
                    msg.thumbData = null;
                }
                SendMessageToWX.Req req = new SendMessageToWX.Req();
                // A timestamp-based transaction string gives each request its own identifier.
                req.transaction = "webpage" + System.currentTimeMillis();
                req.message = msg;
                req.scene = type;
                MyApplication.getInstance().wxApi.sendReq(req);
            }
        });
    }


    /**
     * Encodes as JPEG at quality 100 and returns the bytes. When asked, it recycles the bitmap
     * after encoding, so the caller must not use it again.
     */
    public byte[] bitmapToBytes(Bitmap b, boolean recycle) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        if (recycle) {
            b.recycle();
        }
        byte[] bytes = baos.toByteArray();
        try {
            baos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bytes;
    }


    private void shareToSina() {
        // Without the Weibo app installed the user gets a toast asking to install it and the
        // activity closes at once.
        if (!CommonUtils.isPackageInstalled(this, "com.sina.weibo")) {
            Toast.makeText(this, "请安装微博客户端", Toast.LENGTH_SHORT).show();
            finish();
        } else {
            WeiboMultiMessage weiboMessage = new WeiboMultiMessage();
            String tagUrl = shareEntity.getTagUrl();
            // Only the target URL is sent as text; title and content are not part of the Weibo
            // message.
            if (!TextUtils.isEmpty(tagUrl)) {
                TextObject textObject = new TextObject();
                textObject.text = tagUrl;
                weiboMessage.textObject = textObject;
            }

            Bitmap bitmap = null;
            // Remote images are taken from the preloaded ImageView, so a share started before
            // loading finishes goes out with text only; local paths are decoded only when the file
            // exists.
            if (shareEntity.getImgUrl().startsWith("http")) {
                //imageView的图片可能还没加载好
                if (imageView.getDrawable() instanceof BitmapDrawable) {
                    bitmap = ((BitmapDrawable) imageView.getDrawable()).getBitmap();
                }
            } else {
                File file = new File(shareEntity.getImgUrl());
                if (file.exists()) {
                    bitmap = BitmapFactory.decodeFile(shareEntity.getImgUrl());
                }
            }
            if (bitmap != null) {
                ImageObject imageObject = new ImageObject();
                imageObject.setImageObject(bitmap);
                weiboMessage.imageObject = imageObject;
            }
            SendMultiMessageToWeiboRequest request = new SendMultiMessageToWeiboRequest();
            // The current time in milliseconds serves as the transaction id; the result comes back
            // through onNewIntent.
            request.transaction = String.valueOf(System.currentTimeMillis());
            request.multiMessage = weiboMessage;
            weiboShareApi.sendRequest(SharePlaformActivity.this, request);
        }
    }

}
