/*
 * Static helpers for an Android app. They read streams into byte arrays, hit-test touches against
 * views, compress, crop and save bitmaps, render HTML with clickable links, and route link strings
 * to screens or other apps. parseHtml rebuilds every link as a span whose click calls handleLink,
 * which picks a branch by the URL's prefix and, when the context is TopicDetailActivity, logs
 * which kind of link was followed. scrollToPosition relies on getChildViewAt to decide whether any
 * scrolling is needed. syncSelbeZoToken chains two API calls and marks the package in AppPrefs
 * only after both succeed, so later calls for that package stop early.
 */
package com.sylavio.app.util;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dallevex.sylavio.MyApplication;
import com.dallevex.sylavio.activity.community.TopicDetailActivity;
import com.dallevex.sylavio.activity.community.VFansTopicDetailActivity;
import com.dallevex.sylavio.activity.headlines.HeadlinesProjectDetailActivity;
import com.dallevex.sylavio.activity.login.LoginActivity;
import com.dallevex.sylavio.activity.resource.ResourceDetailActivity;
import com.dallevex.sylavio.activity.resource.ResourceProjectDetailActivity;
import com.dallevex.sylavio.activity.setting.VideoDownloadSettings;
import com.dallevex.sylavio.activity.user.UserHomePageActivity;
import com.dallevex.sylavio.activity.video.VideoDetailActivity;
import com.dallevex.sylavio.activity.web.WebDirectionsActivity;
import com.dallevex.sylavio.activity.web.WebDownLoadApk;
import com.dallevex.sylavio.activity.webview.McWebViewActivity;
import com.sylavio.app.api.ApiHolder;
import com.sylavio.core.api.ApiCallback2;
import com.sylavio.core.channel.AppPrefs;
import com.sylavio.model.entity.ActivityLink;
import com.sylavio.model.entity.ImageUrl;
import com.sylavio.model.entity.JsToJavaResponse;
import com.sylavio.model.entity.loginentity.SelbeZoTokenResult;
import com.sylavio.netapi.response.ApiResponse;
import com.sylavio.util.AnalyticsUtil;
import com.sylavio.util.CipherUtil;
import com.sylavio.util.NetToolUtil;
import com.sylavio.util.SecretHolder;
import com.sylavio.util.StringUtil;
import com.sylavio.util.ToastUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Has no fields; every helper is static and works only on its arguments and the application-level
 * singletons it reaches.
 */
public class CommonUtils {

    /**
     * Copies the stream in 1024-byte chunks until read returns -1 and returns all bytes collected.
     * Any exception, including one from a null stream, is printed and yields null. The input
     * stream is left open, so the caller still owns and closes it.
     */
    public static byte[] readStream(InputStream inStream) {
        ByteArrayOutputStream outStream = null;
        try {
            outStream = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int len;
            while ((len = inStream.read(buffer, 0, buffer.length)) != -1) {
                outStream.write(buffer, 0, len);
            }
            byte[] data = outStream.toByteArray();
            outStream.close();
            return data;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Calculates intersection of MotionEvent and View and zwraca boolean
     * indicating if MotionEvent is inside real view surface
     *
     * @return true - in touch inside view, otherwise false
     */
    public static boolean isTouchInside(MotionEvent event, View view) {
        // Raw coordinates are screen-relative, the same space as getLocationOnScreen in
        // getViewRect, so parent scrolling and offsets cancel out.
        final float x = event.getRawX();
        final float y = event.getRawY();

        RectF viewRect = getViewRect(view);
        // RectF.contains counts the left and top edges as inside and the right and bottom edges as
        // outside: a view at x=100 that is 50 wide contains x=100 but not x=150.
        if (viewRect.contains(x, y)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Builds the view's bounds in screen pixels from its on-screen top-left corner plus its
     * current width and height. A view that has not been laid out yet gives a zero-size rect at
     * its location.
     */
    public static RectF getViewRect(View view) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        return new RectF(location[0], location[1], location[0] + view.getWidth(), location[1] + view.getHeight());
    }

    /**
     * A null context returns at once. Otherwise it shows a toast unless actionHint is null or
     * exactly "我", logs the entry event with actionHint as "from", and opens LoginActivity with
     * needBack=true. Any exception is printed and swallowed.
     */
    public static void gotoLogin(Context context, String sourcePage, String actionHint) {
        if (context == null) {
            return;
        }
        try {
            if (actionHint != null && !"我".equals(actionHint)) {
                Toast.makeText(context.getApplicationContext(), "当前操作需要登录后进行", Toast.LENGTH_SHORT).show();
            }
            AnalyticsUtil.logEventPair(context, "enter_login_activity", "from", actionHint);
            Intent intent = new Intent(context, LoginActivity.class);
            // NEW_TASK lets callers pass a non-Activity context, such as the application, without
            // startActivity refusing the call.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("needBack", true);
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses the TextView's own paint, so the result in pixels reflects the text size and typeface
     * currently set on that view.
     */
    public static float measureTextWidth(TextView textView, String content) {
        return textView.getPaint().measureText(content);
    }

    /**
     * Encodes at JPEG quality 100, then re-encodes at 90, 80 and so on down to 0 while the size in
     * whole KB is still above maxKB. Example with maxKB=100: 350 KB at 100, 180 at 90, 95 at 80,
     * and the loop stops. Integer division means 100.9 KB counts as 100 and is accepted. If even
     * quality 0 is too big, the loop ends anyway once options reaches -10. The input bitmap is
     * recycled, so callers must switch to the returned one. Any alpha is lost in the JPEG round
     * trip.
     */
    public static Bitmap compressBitmap(Bitmap bitmap, int maxKB) {
        if (bitmap == null) {
            return null;
        }
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);

        int options = 90;
        // 循环判断如果压缩后图片是否大于maxKB,大于继续压缩
        while (baos.toByteArray().length / 1024 > maxKB && options >= 0) {
            // 重置baos即清空baos
            baos.reset();
            // 这里压缩options%，把压缩后的数据存放到baos中
            bitmap.compress(Bitmap.CompressFormat.JPEG, options, baos);
            options -= 10;
        }
        ByteArrayInputStream isBm = new ByteArrayInputStream(baos.toByteArray());
        Bitmap newBitmap = BitmapFactory.decodeStream(isBm, null, null);
        if (!bitmap.isRecycled()) {
            bitmap.recycle();
        }
        return newBitmap;
    }

    /**
     * Counts each char in U+4E00..U+9FA5 as 2 and every other char as 1, so "ab中" gives 4. Null or
     * empty input gives 0. The regex is re-evaluated per char on a one-char string.
     */
    public static int getDisplayWidth(CharSequence s) {
        int valueLength = 0;
        if (s != null && !"".equals(s)) {
            String chinese = "[\u4e00-\u9fa5]";
            // 获取字段值的长度，如果含中文字符，则每个中文字符长度为2，否则为1
            for (int i = 0; i < s.length(); i++) {
                // 获取一个字符
                String temp = s.charAt(i) + "";
                // 判断是否为中文字符
                if (temp.matches(chinese)) {
                    // 中文字符长度为2
                    valueLength += 2;
                } else {
                    // 其他字符长度为1
                    valueLength += 1;
                }
            }
        }
        return valueLength;
    }

    /**
     * Null or empty text clears the view. Otherwise LinkMovementMethod is installed only when at
     * least one ClickableSpan exists, since that movement method is what delivers taps to the
     * spans' onClick.
     */
    public static void setHtmlText(TextView textView, String text) {
        if (StringUtil.isEmpty(text)) {
            textView.setText("");
        } else {
            CharSequence cs = parseHtml(text);
            textView.setText(cs);
            // For non-empty input parseHtml always returns a SpannableString, so this branch runs
            // whenever text was given.
            if (cs != null && cs instanceof Spannable) {
                Spanned sp = (Spanned) cs;
                ClickableSpan[] links = sp.getSpans(0, cs.length(), ClickableSpan.class);
                if (links != null && links.length > 0) {
                    textView.setMovementMethod(LinkMovementMethod.getInstance());
                }
            }
        }
    }

    /**
     * Turns newlines into <br />, parses with Html.fromHtml and collects the URLSpans. It then
     * rebuilds the text as a plain SpannableString and re-attaches each link as a custom URLSpan
     * over the same range. Other formatting from fromHtml, such as bold, does not survive because
     * only the plain string is kept. Null or empty input is returned unchanged.
     */
    public static CharSequence parseHtml(String text) {
        if (StringUtil.isEmpty(text)) {
            return text;
        }

        CharSequence result = text;
        // The regex matches real newline characters; without <br /> HTML parsing would collapse
        // them into spaces.
        text = text.replaceAll("\\n", "<br />");
        Spanned spanned = Html.fromHtml(text);
        // spanned中的链接 变回 html， toString会破坏已经生成的span，span只能直接从Spanned中取
        URLSpan[] urls = spanned.getSpans(0, spanned.length(), URLSpan.class);
        // 重新生成SpannableString，设置链接span的样式
        result = new SpannableString(spanned.toString());
        for (URLSpan urlSpan : urls) {
            // Subclassing URLSpan keeps getURL and the ClickableSpan type that setHtmlText looks
            // for, while onClick goes through handleLink instead of a default VIEW intent.
            ClickableSpan span = new URLSpan(urlSpan.getURL()) {
                @Override
                public void onClick(View widget) {
                    // 统计，内链 or 外链
                    handleLink(widget.getContext(), getURL());
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    String url = getURL();
                    if (url != null && url.indexOf("selbezo://800/") >= 0) {
                        ds.setColor(Color.parseColor("#80C26A"));
                        ds.setUnderlineText(false); // 去掉下划线
                    } else {
                        ds.setColor(0xffe99e29);
                        ds.setUnderlineText(true); // 下划线
                    }
                }
            };

            ((SpannableString) result).setSpan(span, spanned.getSpanStart(urlSpan), spanned.getSpanEnd(urlSpan), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        }
        return result;
    }

    /**
     * Makes one ImageItem per ImageUrl in the same order, with src taken from imageUrl and alt
     * left empty. ImageItem is an inner class, so each item needs an enclosing JsToJavaResponse
     * instance, created here and then discarded. A null list throws from the for-each.
     */
    public static List<JsToJavaResponse.ImageItem> toImageItems(List<ImageUrl> details) {
        List<JsToJavaResponse.ImageItem> imageItems = new ArrayList<>();
        for (ImageUrl item : details) {
            JsToJavaResponse jsToJavaResponse = new JsToJavaResponse();
            JsToJavaResponse.ImageItem imageItem = jsToJavaResponse.new ImageItem();
            imageItem.setSrc(item.imageUrl);
            imageItem.setAlt("");
            imageItems.add(imageItem);
        }
        return imageItems;
    }

    /**
     * Recycles only a live bitmap and then asks for a garbage collection; null or already-recycled
     * input does nothing.
     */
    public static void recycleBitmap(Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
            System.gc();
        }
    }

    /**
     * Returns true only when the bitmap was actually set. Null or recycled bitmaps leave the
     * ImageView unchanged, since drawing a recycled bitmap throws.
     */
    public static boolean setBitmapSafely(ImageView imageView, Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) {
            imageView.setImageBitmap(bitmap);
            return true;
        }

        return false;
    }

    /**
     * The output keeps the source's full size. Only a square whose side is the shorter dimension,
     * anchored at the bottom-right, is filled with a rounded rect; the source is then drawn with
     * SRC_IN, so everything outside that shape stays transparent. For a 100x150 source: y=50, side
     * 100, square (0,50)-(100,150), radius (int)(141.42/2)=70, which is more than half the side.
     * For 200x120: x=80, square (80,0)-(200,120). Null returns null.
     */
    public static Bitmap toCircleBitmap(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        int newBitmapWidth = bitmap.getWidth();
        int newBitmapHeight = bitmap.getHeight();
        Bitmap resultBimap = Bitmap.createBitmap(newBitmapWidth, newBitmapHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(resultBimap);
        Paint paint = new Paint();
        int x = 0;
        int y = 0;
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // height becomes the side of the square that is cut out
        if (width <= height) {
            y = height - width;
            height = width;
        } else {
            x = width - height;
        }

        final Rect rect = new Rect(x, y, x + height, y + height);
        final RectF rectF = new RectF(rect);

        paint.setAntiAlias(true);
        // Starts from fully transparent pixels so the area outside the rounded shape keeps zero
        // alpha.
        canvas.drawARGB(0, 0, 0, 0);

        double r2 = Math.sqrt(height * height * 2.0);
        int cornersRadius = (int) (r2 / 2.0);
        canvas.drawRoundRect(rectF, cornersRadius, cornersRadius, paint);
        // SRC_IN keeps source pixels only where the rounded shape has already been drawn.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        // Using the same rect for source and destination copies pixels to their original positions
        // with no scaling.
        canvas.drawBitmap(bitmap, rect, rect, paint);

        return resultBimap;
    }

    /**
     * Writes the bitmap as JPEG quality 100 to <external storage>/mctools/user/<name>, deleting
     * any existing file first. The File is returned even when bitmap is null or writing failed, so
     * callers can't take its existence for granted.
     */
    public static File saveBitmapToFile(Bitmap bitmap, String name) {
        File fileRootDir = new File(Environment.getExternalStorageDirectory(), "mctools/user");
        if (!fileRootDir.exists()) {
            fileRootDir.mkdirs();
        }
        File file = new File(fileRootDir, name);
        if (bitmap != null) {
            if (file.exists()) {
                file.delete();
            }
            FileOutputStream fos = null;
            try {
                file.createNewFile();
                fos = new FileOutputStream(file);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                fos.flush();
                fos.close();
            } catch (IOException e) {
                e.printStackTrace();
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                }
            }
        }
        return file;
    }

    /**
     * Picks a branch by the URL's prefix: http, activity, mctp, selbezo, huyatp and two more
     * schemes. Each branch starts a download, a browser, a screen or another app, and may set
     * "from" as an analytics label. That label is logged at the end only when the context is
     * TopicDetailActivity. Null or empty URLs do nothing. Some branches start activities without
     * NEW_TASK, so they expect an Activity context.
     */
    public static void handleLink(Context context, String url) {
        Intent intent = null;
        String from = null;
        if (!StringUtil.isEmpty(url)) {
            // The "http" prefix also covers https. A URL ending in .apk goes to WebDownLoadApk
            // with a toast, and anything else opens in a browser.
            if (url.startsWith("http")) {
                if (url.endsWith(".apk")) {
                    WebDownLoadApk download = new WebDownLoadApk(context);
                    download.downloadApk(url);
                    from = "外链-apk下载";
                    ToastUtil.showSingleToast(context, "正在下载...");
                } else {
                    try {
                        Intent intent1 = new Intent();
                        intent1.setAction("android.intent.action.VIEW");
                        // The platform browser activity is named explicitly only when its package
                        // is present. If that start fails, the catch below retries with an
                        // unpinned VIEW intent, and a toast is shown if no app can handle it.
                        if (isPackageInstalled(context, "com.android.browser")) {
                            intent1.setClassName("com.android.browser", "com.android.browser.BrowserActivity");
                        }
                        Uri uri = Uri.parse(url);

                        intent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent1.setData(uri);
                        context.startActivity(intent1);
                    } catch (Exception e) {
                        try {
                            Intent browserIntent = new Intent();
                            browserIntent.setAction("android.intent.action.VIEW");
                            browserIntent.setData(Uri.parse(url));
                            context.startActivity(browserIntent);
                        } catch (ActivityNotFoundException e1) {
                            e1.printStackTrace();
                            ToastUtil.showSingleToast(context.getApplicationContext(), "无法打开，请安装浏览器后重试");
                        }
                    }
                    from = "外链-外部浏览器";
                }
            } else if (url.startsWith("activity")) {
                url = url.substring(11);
                try {
                    ActivityLink activityLink;
                    try {
                        activityLink = new ActivityLink(new JSONObject(url));
                    } catch (Exception e) {
                        e.printStackTrace();
                        // When the first parse fails, all backslashes are stripped and parsing is
                        // tried once more; a JSONException from that second try lands in the outer
                        // catch and is only printed.
                        url = url.replace("\\", "");
                        activityLink = new ActivityLink(new JSONObject(url));
                    }
                    Intent intent1 = new Intent();
                    // The class name is resolved inside the fixed package com.dallevex.sylavio. A
                    // class that is missing from the installed build raises
                    // ActivityNotFoundException, which is answered with a toast.
                    intent1.setClassName("com.dallevex.sylavio", activityLink.className);
                    if (activityLink.extras != null) {
                        for (Map.Entry<String, String> entry : activityLink.extras.entrySet()) {
                            intent1.putExtra(entry.getKey(), entry.getValue());
                        }
                    }
                    intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    try {
                        context.startActivity(intent1);
                    } catch (ActivityNotFoundException e) {
                        ToastUtil.showToast(context, "请更新盒子到最新版！");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if (url.startsWith("mctp")) {
                Intent webIntent = new Intent();
                if (url.contains("http")) {
                    webIntent.putExtra("url", url.substring(7));
                } else {
                    webIntent.putExtra("url", url.replace("mctp", "http"));
                }
                webIntent.setClass(context, McWebViewActivity.class);
                context.startActivity(webIntent);
                from = "外链-内部浏览器";
            } else if (url.startsWith("selbezo")) {
                // The app's own links read selbezo://<id>/<content>; selbezo:<id>/<content> is taken too.
                String[] split = url.substring("selbezo:".length()).replaceFirst("^//", "").split("/");
                String id = split[0];
                String content = "";
                if (split.length > 1) {
                    content = split[1];
                }

                if ("8".equals(id)) {
                    try {
                        // Non-numeric content is caught and printed, and no video screen opens.
                        final long videoId = Long.valueOf(content);
                        VideoDetailActivity.start(context, videoId);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if ("2".equals(id)) {
                    // This branch only builds the intent; it is started after the chain, at the
                    // null check below. The article host depends on whether
                    // NetToolUtil.environment equals devEnv. The label is set even if the stat
                    // call's Long parse throws.
                    intent = new Intent(context, WebDirectionsActivity.class);
                    intent.putExtra("objectId", content);
                    if (NetToolUtil.environment != null && NetToolUtil.environment.equals(NetToolUtil.devEnv)) {
                        intent.putExtra("url", "http://dev-articles.example/box/article/app/" + content + ".html");
                    } else {
                        intent.putExtra("url", "http://articles.example/box/article/app/" + content + ".html");
                    }
                    try {
                        AnalyticsUtil.logEvent(context, "news_detail_click", (String) null);
                        GameUtils.recordUserStat(context, 1, Long.valueOf(content), 2, 1, null);
                        from = "文章";
                    } catch (Exception e) {
                        e.printStackTrace();
                        from = "文章";
                    }
                } else if ("3".equals(id)) {
                    Intent articleIntent = new Intent(context, HeadlinesProjectDetailActivity.class);
                    // content must parse as an integer here, and as a long in the 110 and 400
                    // branches.
                    articleIntent.putExtra("articleGroupId", Integer.valueOf(content));
                    context.startActivity(articleIntent);
                    from = "文章专题";
                } else if ("9".equals(id)) {
                    AnalyticsUtil.logEventWithParams(context, "m_all_view_post", null);
                    AnalyticsUtil.logEventPair(context, "goto_postdetail", "from", "link");
                    Intent intent2 = new Intent(context, TopicDetailActivity.class);
                    intent2.putExtra("postId", content);
                    context.startActivity(intent2);
                    from = "社区主题帖";
                } else if ("110".equals(id)) {
                    Intent intent2 = new Intent(context, ResourceProjectDetailActivity.class);
                    intent2.putExtra("groupId", Long.valueOf(content));
                    context.startActivity(intent2);
                    from = "资源专题";
                } else if (id != null && id.length() > 3 && "100".equals(id.substring(0, 3))) {
                    String fileSource = id.substring(id.indexOf("-") + 1);
                    if (!"7PE".equals(fileSource)) {
                        ResourceDetailActivity.start(GameUtils.appContext, Long.valueOf(content));
                    }
                } else if (id != null && "400".equals(id)) {
                    Intent userPageIntent = new Intent(context, UserHomePageActivity.class);
                    userPageIntent.putExtra("userId", Long.valueOf(content));
                    context.startActivity(userPageIntent);
                    from = "用户主页";
                } else if (id != null && "9".equals(id)) {
                    AnalyticsUtil.logEventWithParams(context, "m_all_view_post", null);
                    AnalyticsUtil.logEventPair(context, "goto_postdetail", "from", "link");
                    Intent topicIntent = new Intent(context, TopicDetailActivity.class);
                    topicIntent.putExtra("postId", content);
                    context.startActivity(topicIntent);
                    from = "社区主题帖";
                } else if (id != null && "610".equals(id)) {
                    AnalyticsUtil.logEventWithParams(context, "m_all_view_post", null);
                    Intent topicIntent = new Intent(context, VFansTopicDetailActivity.class);
                    topicIntent.putExtra("postId", content);
                    context.startActivity(topicIntent);
                    from = "动态主题帖";
                } else if (id != null && "401".equals(id)) {
                    context.startActivity(new Intent(context, VideoDownloadSettings.class));
                    from = "视频下载设置";
                } else if ("800".equals(id) && !StringUtil.isEmpty(content)) {
                    try {
                        Intent topicIntent = new Intent(context, TopicDetailActivity.class);
                        topicIntent.putExtra("postId", content);
                        context.startActivity(topicIntent);
                    } catch (Exception e) {
                        ToastUtil.showSingleToast(context, "跳转地址不正确,或当前版本不支持.");
                    }
                } else {
                    ToastUtil.showSingleToast(context, "跳转地址不正确,或当前版本不支持.");
                }

                // Only the id "2" branch assigns intent, so this starts the article screen.
                if (intent != null) {
                    context.startActivity(intent);
                }
            } else if (url.startsWith("huyatp")) {
                // All parsing and the launch happen in handleHuyaLink; it does nothing unless the
                // URL contains '#'.
                handleHuyaLink(url, context);
                from = "虎牙视频";
            } else if (url.startsWith("alimarket")) {
                try {
                    // Hands the URL unchanged to whichever installed app handles its scheme; if
                    // none does, the error is printed and only the label is set.
                    Intent intent1 = new Intent(Intent.ACTION_VIEW);
                    intent1.setData(Uri.parse(url));
                    context.startActivity(intent1);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                from = "alimarket";
            } else if (url.startsWith("djapp")) {
                // Tries the app registered for this scheme first. If none exists, the first
                // "djapp" becomes "http" and the page opens in McWebViewActivity. No label is set.
                Intent intent1 = new Intent(Intent.ACTION_VIEW);
                intent1.setData(Uri.parse(url));
                try {
                    context.startActivity(intent1);
                } catch (android.content.ActivityNotFoundException ex) {
                    String tmpUrl = url.replaceFirst("djapp", "http");
                    Intent intent2 = new Intent();
                    intent2.putExtra("url", tmpUrl);
                    intent2.setClass(context, McWebViewActivity.class);
                    context.startActivity(intent2);
                }
            } else {
                // Any other prefix gets only a toast.
                ToastUtil.showSingleToast(context, "别戳我QAQ");
            }

            // Branches that leave "from" null, such as 100-, 800 and djapp, are never logged here.
            if (context instanceof TopicDetailActivity) {
                if (from != null && from.trim().length() > 0) {
                    Map<String, String> values = new HashMap<>();
                    values.put("urlType", from);
                    AnalyticsUtil.logEventWithParams(context, "m_post_detail_url_click", values);
                }
            }
        }

    }

    /**
     * Whether url is a page on the app's own servers, whose hosts all lie under ".example". Web
     * bridges hand the session or the user only to such pages.
     */
    public static boolean isAppPage(String url) {
        String host = url == null ? null : Uri.parse(url).getHost();
        return host != null && host.endsWith(".example");
    }

    /**
     * Walks the full installed-package list and compares names ignoring case, so its cost grows
     * with the number of installed apps.
     */
    public static boolean isPackageInstalled(Context context, String packageName) {
        PackageManager pm = context.getPackageManager();
        List<PackageInfo> packages = pm.getInstalledPackages(0);
        for (int i = 0; i < packages.size(); i++) {
            if (packages.get(i).packageName.equalsIgnoreCase(packageName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Looks up one package directly and treats NameNotFoundException as not installed; the
     * signature data requested with it is not used.
     */
    public static boolean isAppInstalled(Context context, String packageName) {
        final PackageManager packageManager = context.getPackageManager();
        boolean installed;
        try {
            packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }
        return installed;
    }

    public static void handleHuyaLink(String url, Context context) {
        String paramString = null;
        try {
            if (url.indexOf("#") > -1) {
                paramString = url.replace("huyatp://#", "");
                Map<String, String> paramMap = new HashMap<>();
                StringTokenizer stringTokenizer = new StringTokenizer(paramString, "%");
                while (stringTokenizer.hasMoreTokens()) {
                    String tempStr = stringTokenizer.nextToken();
                    StringTokenizer stringTokenizer1 = new StringTokenizer(tempStr, "=");
                    paramMap.put(stringTokenizer1.nextToken(), stringTokenizer1.hasMoreTokens() ? stringTokenizer1.nextToken() : "");
                }
                if (isAppInstalled(context, "com.duowan.kiwi")) {
                    Intent auto = new Intent();
                    auto.setComponent(new ComponentName("com.duowan.kiwi", "com.duowan.kiwi.channelpage.ChannelPage"));
                    if (paramMap.containsKey("sid")) {
                        // sid and subsid must be valid longs and onlinecount a valid int;
                        // otherwise the exception skips the launch entirely.
                        auto.putExtra("sid", Long.valueOf(paramMap.get("sid").toString()));
                    }
                    if (paramMap.containsKey("subsid")) {
                        auto.putExtra("sub_sid", Long.valueOf(paramMap.get("subsid").toString()));
                    }
                    if (paramMap.containsKey("snapshot")) {
                        auto.putExtra("snapshot", paramMap.get("snapshot").toString());
                    }
                    if (paramMap.containsKey("gameid")) {
                        auto.putExtra("game_id", paramMap.get("gameid").toString());
                    }
                    if (paramMap.containsKey("onlinecount")) {
                        auto.putExtra("online_count", Integer.valueOf(paramMap.get("onlinecount").toString()));
                    }
                    context.startActivity(auto);
                }

            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Adding 0.5 before truncation rounds positive results to the nearest pixel: density 2.75 and
     * 10 dp give 27.5+0.5=28.
     */
    public static int dpToPx(final Context context, final float dp) {
        return (int) (context.getResources().getDisplayMetrics().density * dp + 0.5f);
    }

    /**
     * Similar to {@link android.widget.AbsListView#getChildAt(int)} of ListView except that this
     * accepts a position argument that is independent of visible views. This method returns null
     * if there is no view available or if position isn't in the visible item range.
     */
    public static View getChildViewAt(AdapterView adapterView, int position) {
        // Child views are indexed from the first visible row: with first visible position 10,
        // position 13 maps to child 3.
        int index = position - adapterView.getFirstVisiblePosition();
        if (index >= 0 && index < adapterView.getChildCount()) {
            return adapterView.getChildAt(index);
        } else {
            return null;
        }
    }

    /**
     * Scroll to get the position available. This is needed when setSelection fails to select the
     * right position.
     */
    public static void scrollToPosition(final AbsListView view, final int position) {
        // AbsListView extends AdapterView, so this cast always succeeds.
        AdapterView adapterView = (AdapterView) view;
        View target = getChildViewAt(adapterView, position);
        if (target != null) {
            // Stops when the target row is visible and already at the top, or is below the top
            // while the list can no longer scroll down, so it could not be moved any higher.
            if (target.getTop() == 0 || (target.getTop() > 0 && !view.canScrollVertically(1))) {
                return;
            }
        }

        // An OnScrollListener is needed to make sure we only call setSelection() when the last
        // smoothScrollToPosition() is finished. Otherwise, setSelection() can interrupt
        // smoothScrollToPosition() and leave the view at an intermediate position.
        Handler handler = MyApplication.getInstance().getUiHandler();
        // Replaces any OnScrollListener already set on the list; at idle the listener is set to
        // null, not back to any earlier one.
        view.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {}

            @Override
            public void onScrollStateChanged(final AbsListView listView, int scrollState) {
                // The first idle state after the smooth scroll triggers one final exact
                // setSelection.
                if (scrollState == SCROLL_STATE_IDLE) {
                    listView.setOnScrollListener(null);
                    // This delay allows the list view to finish all the intermediate
                    // scrolls before we do the last setSelection().
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listView.setSelection(position);
                        }
                    });
                }
            }
        });
        // Posting to the UI handler starts the smooth scroll on the main thread; offset 0 puts the
        // item at the top edge.
        handler.post(new Runnable() {
            @Override
            public void run() {
                view.smoothScrollToPositionFromTop(position, 0);
            }
        });
    }

    /**
     * 当其他应用安装且有token时,需要同步的token给安装的应用使用
     */
    public static void syncSelbeZoToken(Context context, final String packageId) {
        // Returns early if this package is already marked in AppPrefs, the user is not logged in,
        // or the package is not installed. Otherwise it fetches a token, encrypts it with
        // CipherUtil using SecretHolder's secret, reports it with reportApps for the package, and
        // marks the package only after that report succeeds. Both failure callbacks do nothing, so
        // a failed run leaves nothing marked and a later call tries again. isCanceled returning
        // false means the callbacks are always delivered.
        if (AppPrefs.isInstalled(context, packageId) || !MyApplication.getInstance().isLoggedIn() || !isAppInstalled(context, packageId)) {
            return;
        }

        ApiHolder.getUserApi()
                .getBoxToken(new ApiCallback2<ApiResponse<SelbeZoTokenResult>>() {
                    @Override
                    public boolean isCanceled() {
                        return false;
                    }

                    @Override
                    public void onApiSuccess(ApiResponse<SelbeZoTokenResult> data) {
                        handleTokenResponse(data);
                    }

                    @Override
                    public void onApiFailure(int errCode, String errMessage) {

                    }

                    // A null response, a null result or an empty token ends the chain quietly
                    // without marking anything.
                    public void handleTokenResponse(ApiResponse<SelbeZoTokenResult> data) {
                        if (data != null) {
                            SelbeZoTokenResult result = data.getResult();
                            if (result != null) {
                                String boxToken = result.selbezoToken;
                                if (!StringUtil.isEmpty(boxToken)) {
                                    ApiHolder.getUserApi()
                                            .reportApps(1, packageId, CipherUtil.encrypt(boxToken, SecretHolder.getSecret()), new ApiCallback2<ApiResponse>() {
                                                @Override
                                                public boolean isCanceled() {
                                                    return false;
                                                }

                                                @Override
                                                public void onApiSuccess(ApiResponse response) {
                                                    onTokenSaved(response);
                                                }

                                                @Override
                                                public void onApiFailure(int errCode, String errMessage) {

                                                }

                                                // Marking uses GameUtils.appContext, not the
                                                // caller's context, which the callbacks never
                                                // capture.
                                                public void onTokenSaved(ApiResponse response) {
                                                    AppPrefs.markInstalled(GameUtils.appContext, packageId);
                                                }
                                            });
                                }
                            }
                        }
                    }
                });
    }

    /**
     * Returns the id as text only for 67 or 115, so 67 gives "67" and 5 gives "".
     */
    public static String toCodeString(int typeId) {
        String s = "";
        if (typeId == 67 || typeId == 115)
            s = String.valueOf(typeId);
        return s;
    }

    /**
     * A callback taking a long id plus a map of string data; what the id means is left to callers.
     */
    public interface ResultCallback {
        void onResult(long resultId, Map<String, String> data);
    }

}
