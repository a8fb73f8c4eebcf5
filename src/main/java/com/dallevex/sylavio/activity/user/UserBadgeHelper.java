/*
 * Appends badge images to the end of a TextView's text as ClickableImageSpans. Gender and VIP
 * icons come from local drawables and are decoded and scaled on the caller's thread; grade and
 * medal icons are fetched by URL in an AsyncTask and appended when it finishes. applyUserName and
 * applyUserNameToViews set the nickname first and then call the icon methods in a fixed order, so
 * icons follow the name and the remote ones arrive last. A static map keyed by the view's hash
 * code holds one pending load per view, and a new load or cancelLoad cancels the old one.
 * BadgeMovementMethod turns taps on these spans into clicks.
 */
package com.dallevex.sylavio.activity.user;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.widget.TextView;

import com.dallevex.sylavio.R;
import com.sylavio.util.DensityUtil;
import com.sylavio.app.util.ImageLoader;
import com.sylavio.app.widget.ClickableImageSpan;
import com.sylavio.base.AppExecutors;
import com.sylavio.model.entity.loginentity.Medal;
import com.sylavio.model.entity.loginentity.UserInfo;
import com.sylavio.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;

public class UserBadgeHelper {
    /**
     * The load in flight for each TextView, by hash code. A second request for the same view while
     * one is pending replaces it, not queued.
     */
    private static Map<Integer, AsyncTask<?, ?, ?>> loadingTasks = new HashMap<>();
    /**
     * Shared executor used on API levels that have executeOnExecutor; the background fetch of each
     * load runs there.
     */
    private static ExecutorService executor = AppExecutors.getInstance().getExecutor();
    /**
     * Default icon height in pixels, worked out from 20dp on first use; 0 means it has not been
     * computed yet.
     */
    private static int cachedIconSize = 0;

    /**
     * Uses the context of the first call only; every later call returns the cached value, whatever
     * context it is given.
     */
    private static int getDefaultIconSize(Context context){
        if(cachedIconSize<=0){
            cachedIconSize= DensityUtil.dpToPx(context, 20);
        }
        return  cachedIconSize;
    }

    /**
     * The task registers itself in loadingTasks in onPreExecute, fetches each URL in
     * doInBackground, and in onPostExecute appends one span per fetched bitmap in URL order, then
     * frees the view's slot.
     */
    private static void loadIconsAsync(final Context context, final TextView view, final List<String> urls, final int width, final int height, final ClickableImageSpan.OnSpanClickListener listener) {
        AsyncTask<Void, Void, Map<String,Bitmap>> asyncTask = new AsyncTask<Void, Void, Map<String, Bitmap>>() {

            @Override
            protected void onPreExecute() {
                Integer viewKey = view.hashCode();

                // The earlier task for this view is cancelled: loadBitmaps sees isCancelled and
                // returns null, and its onPostExecute is skipped. The key passes to this task.
                AsyncTask<?, ?, ?> previous = loadingTasks.put(viewKey, this);
                if (previous != null) {
                    previous.cancel(true);
                }
            }

            @Override
            protected Map<String, Bitmap> doInBackground(Void... params) {
                return loadBitmaps(params);
            }

            @Override
            protected void onPostExecute(Map<String, Bitmap> result) {
                showBitmaps(result);
            }

            // Returns null when an input is missing or the task was cancelled, and showBitmaps
            // treats that like an empty result. A LinkedHashMap keeps the order of urls, so a
            // grade icon put first is shown before the medals.
            protected Map<String, Bitmap> loadBitmaps(Void... params){
                if(context==null || view==null || urls==null || urls.size()<=0)
                    return null;

                Map<String, Bitmap> bitmaps = new LinkedHashMap<>();

                for (String url : urls ){
                    // Checked once per URL, so a cancel takes effect at the next URL rather than
                    // inside the current fetch.
                    if(this.isCancelled()){
                        return  null;
                    }

                    // Negative sizes count as 0; when both are 0 the full-size bitmap is
                    // requested, otherwise a resized one.
                    int imgWidth = width<0 ? 0 : width;
                    int imgHeight = height<0 ? 0 : height;

                    try {
                        Bitmap bitmap = null;

                        if(imgWidth<=0 && imgHeight<=0){
                            bitmap = ImageLoader.getBitmap(context, url, true);
                        } else {
                            bitmap = ImageLoader.getResizedBitmap(context, url, true, width, height);
                        }

                        // A null bitmap is dropped, so the view shows only the icons that loaded;
                        // a repeated URL ends up as one entry because the map is keyed by URL.
                        if(bitmap!=null) {
                            bitmaps.put(url, bitmap);
                        }
                    }
                    catch (IllegalArgumentException e){
                        e.printStackTrace();
                    }
                };

                return bitmaps;
            }

            protected void showBitmaps(Map<String, Bitmap> bitmaps){
                if(bitmaps!=null && bitmaps.size()>0){
                    for (Map.Entry<String,Bitmap> entry : bitmaps.entrySet()) {
                        // Each span is tagged with its URL, so one shared listener can tell which
                        // icon was tapped.
                        ClickableImageSpan span = new ClickableImageSpan(context, entry.getValue());
                        span.setTag((new String(entry.getKey())));
                        if(listener!=null) {
                            span.setOnSpanClickListener(listener);
                        }

                        // Each icon is appended after a plain space, so consecutive icons stay one
                        // space apart.
                        SpannableString spannableString = new SpannableString("  ");
                        // 用图片Span替换第二个空格，前后都不包括
                        spannableString.setSpan(span,1,2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        view.append(spannableString);
                    }
                }

                // Released on every completion, including empty or null results, so the next
                // request for this view can run.
                loadingTasks.remove(Integer.valueOf(view.hashCode()));
            }
        };

        // Before Honeycomb execute() is used; later versions send the task to the shared executor
        // instead of the default one.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            asyncTask.execute();
        } else {
            asyncTask.executeOnExecutor(executor);
        }
    }

    /**
     * A sex value of 1 picks the boy drawable and any other value the girl drawable. Sizes of 0 or
     * below keep the drawable's own size. The span gets no tag or listener, so this icon has no
     * click handling.
     */
    public static void showGenderIcon(Context context, TextView tvInfo, UserInfo user, int width, int height){
        Bitmap srcBitmap = BitmapFactory.decodeResource(context.getResources(), user.getSex()==1 ? R.drawable.boy : R.drawable.girl);

        int dstWidth = width < 0 ? 0 : width;
        int dstHeight = height < 0 ? 0 : height;

        // Aspect ratio is kept, and when both sizes are positive the height decides, since it is
        // applied last. Example: a 40x40 drawable with width 20 and height 30 gets scale 0.75 and
        // becomes 30x30.
        if(dstWidth>0 || dstHeight>0){
            float scale = 1;

            if(dstWidth > 0){
                scale = ((float)dstWidth)/srcBitmap.getWidth();
            }

            if(dstHeight > 0){
                scale = ((float)dstHeight)/srcBitmap.getHeight();
            }

            // 创建操作图片用的matrix对象
            Matrix matrix = new Matrix();
            // 缩放图片动作
            matrix.postScale(scale, scale);

            Bitmap dstBitmap = Bitmap.createBitmap(srcBitmap, 0, 0, srcBitmap.getWidth(), srcBitmap.getHeight(), matrix, true);
            // createBitmap can return the source bitmap itself when nothing changes; recycling it
            // in that case would destroy the bitmap about to be shown.
            if (dstBitmap != srcBitmap) {
                srcBitmap.recycle();
            }
            srcBitmap = dstBitmap;
        }

        ClickableImageSpan span = new ClickableImageSpan(context, srcBitmap);

        SpannableString spannableString = new SpannableString("  ");
        spannableString.setSpan(span,1,2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        tvInfo.append(spannableString);
    }

    /**
     * Same scaling rule as showGenderIcon. The span gets a fixed tag, so the listener can tell the
     * VIP icon apart from the URL-tagged remote icons.
     */
    public static void showVipIcon(Context context, TextView tvInfo, int width, int height, ClickableImageSpan.OnSpanClickListener listener){
        Bitmap srcBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.vip_icon_big);

        int dstWidth = width < 0 ? 0 : width;
        int dstHeight = height < 0 ? 0 : height;

        if(dstWidth>0 || dstHeight>0){
            float scale = 1;

            if(dstWidth > 0){
                scale = ((float)dstWidth)/srcBitmap.getWidth();
            }

            if(dstHeight > 0){
                scale = ((float)dstHeight)/srcBitmap.getHeight();
            }

            // 创建操作图片用的matrix对象
            Matrix matrix = new Matrix();
            // 缩放图片动作
            matrix.postScale(scale, scale);

            Bitmap dstBitmap = Bitmap.createBitmap(srcBitmap, 0, 0, srcBitmap.getWidth(), srcBitmap.getHeight(), matrix, true);
            if (dstBitmap != srcBitmap) {
                srcBitmap.recycle();
            }
            srcBitmap = dstBitmap;
        }

        ClickableImageSpan span = new ClickableImageSpan(context, srcBitmap);
        span.setTag("vip_icon_big");
        if(listener!=null) {
            span.setOnSpanClickListener(listener);
        }

        SpannableString spannableString = new SpannableString("  ");
        spannableString.setSpan(span,1,2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        tvInfo.append(spannableString);
    }

    public static void showGradeIcon(final Context context, final TextView tvInfo, UserInfo user, ClickableImageSpan.OnSpanClickListener listener){
        // Passes width 0 and the cached 20dp height to the sized variant.
        showGradeIconSized(context, tvInfo, user, 0, getDefaultIconSize(context), listener);
    }

    /**
     * Shows at most one icon, the grade's; returns without starting a load when the user or the
     * icon URL is missing.
     */
    public static void showGradeIconSized(final Context context, final TextView tvInfo, UserInfo user, final int width, final int height, ClickableImageSpan.OnSpanClickListener listener){
        if(tvInfo==null || user==null){
            return;
        }

        List<String> urls = new ArrayList<>();

        if(user.gradeScore!=null && !StringUtil.isEmpty(user.gradeScore.icon)) {
            urls.add(user.gradeScore.icon);
        }

        // Because no load starts for an empty list, an earlier pending load on this view is not
        // cancelled here.
        if(urls.size()>0){
            loadIconsAsync(context, tvInfo, urls, width, height, listener);
        }
    }

    public static void showMedalIcons(final Context context, final TextView tvInfo, UserInfo user, ClickableImageSpan.OnSpanClickListener listener){
        showMedalIconsSized(context, tvInfo, user, 0, getDefaultIconSize(context), listener);
    }

    /**
     * Collects every medal's non-empty icon URL in list order; a null list, or medals with only
     * empty URLs, start no load.
     */
    public static void showMedalIconsSized(final Context context, final TextView tvInfo, UserInfo user, final int width, final int height, ClickableImageSpan.OnSpanClickListener listener){
        if(tvInfo==null || user==null){
            return;
        }

        List<String> urls = new ArrayList<>();

        if (user.medals!=null && user.medals.size()>0) {
            for (Medal medal : user.medals) {
                if(!StringUtil.isEmpty(medal.iconUrl)){
                    urls.add(medal.iconUrl);
                }
            }
        }

        if(urls.size()>0){
            loadIconsAsync(context, tvInfo, urls, width, height, listener);
        }
    }

    /**
     * Grade and medals go through one load so they share the view's single in-flight slot. Calling
     * showGradeIcon and then showMedalIcons on one view would cancel the first call.
     */
    public static void showGradeAndMedalIcons(final Context context, final TextView tvInfo, UserInfo user, final ClickableImageSpan.OnSpanClickListener listener){
        showGradeAndMedalIconsSized(context, tvInfo, user, 0, getDefaultIconSize(context), listener);
    }

    public static void showGradeAndMedalIconsSized(final Context context, final TextView tvInfo, UserInfo user, final int width, final int height, final ClickableImageSpan.OnSpanClickListener listener){
        if(tvInfo==null || user==null){
            return;
        }

        List<String> urls = new ArrayList<>();

        // The grade URL is added first, so its icon is appended before the medals.
        if(user.gradeScore!=null && !StringUtil.isEmpty(user.gradeScore.icon)) {
            urls.add(user.gradeScore.icon);
        }

        if (user.medals!=null && user.medals.size()>0) {
            for (Medal medal : user.medals) {
                if(!StringUtil.isEmpty(medal.iconUrl)){
                    urls.add(medal.iconUrl);
                }
            }
        }

        if(urls.size()>0){
            loadIconsAsync(context, tvInfo, urls, width, height, listener);
        }
    }

    /**
     * Cancelling first stops a stale remote load from appending into the new text; setText then
     * replaces the content. VIP and gender icons are appended at once, grade and medal icons
     * later.
     */
    public static void applyUserName(Context context, TextView nameText, UserInfo user, boolean isVip, boolean showGender, boolean showGrade, boolean showMedal, ClickableImageSpan.OnSpanClickListener listener){
        if(nameText==null || user==null){
            return;
        }

        cancelLoad(nameText);

        // VIP text gets a fixed color plus the VIP icon; other text gets app_color_dark from
        // resources.
        if(isVip) {
            nameText.setTextColor(0xfff63d18);
            nameText.setText(user.getNickName());
            showVipIcon(context, nameText, 0, 0, listener);
        } else{
            nameText.setText(user.getNickName());
            nameText.setTextColor(ContextCompat.getColor(context, R.color.app_color_dark));
        }

        if(showGender) {
            UserBadgeHelper.showGenderIcon(context, nameText, user, 0, 0);
        }

        if(showGrade && showMedal){
            UserBadgeHelper.showGradeAndMedalIcons(context, nameText, user, listener);
        } else if(showGrade) {
            UserBadgeHelper.showGradeIcon(context, nameText, user, listener);
        } else if(showMedal){
            UserBadgeHelper.showMedalIcons(context, nameText, user, listener);
        }

        // Touch handling is installed only when there is a listener and a clickable badge may be
        // shown; gender icons alone never enable it.
        if((isVip || showGrade || showMedal) && listener!=null){
            // 使图片可以点击
            enableLinkTouch(nameText);
            // 禁用长按操作
            nameText.setLongClickable(false);
        }
    }

    /**
     * Shows plain text, followed by the VIP icon when isVip; each branch sets a fixed text color.
     * A null view or null text leaves the view as it was.
     */
    public static void applyTextWithVip(Context context, TextView textView, String text, boolean isVip, ClickableImageSpan.OnSpanClickListener listener){
        if(textView==null || text==null){
            return;
        }

        textView.setText(text);

        if(isVip) {
            textView.setTextColor(0xfff63d18);

            showVipIcon(context, textView, 0, 0, listener);
        } else{
            textView.setTextColor(0xff724719);
        }
    }

    /**
     * Works like applyUserName but leaves the text color and long-click setting as they are. Touch
     * handling is enabled only for grade or medal badges, so a VIP icon alone gets no click
     * dispatch here.
     */
    public static void applyUserNameToViews(Context context, TextView nameText, TextView vipText, UserInfo user, boolean isVip, boolean showGender, boolean showGrade, boolean showMedal, ClickableImageSpan.OnSpanClickListener listener){
        if(nameText==null || user==null)
            return;

        cancelLoad(nameText);

        if(isVip) {
            nameText.setText(user.getNickName());
            showVipIcon(context, nameText, 0, 0, listener);
        } else{
            nameText.setText(user.getNickName());
        }

        if(showGender) {
            UserBadgeHelper.showGenderIcon(context, nameText, user, 0, 0);
        }

        if(showGrade && showMedal){
            UserBadgeHelper.showGradeAndMedalIcons(context, nameText, user, listener);
        } else if(showGrade) {
            UserBadgeHelper.showGradeIcon(context, nameText, user, listener);
        } else if(showMedal){
            UserBadgeHelper.showMedalIcons(context, nameText, user, listener);
        }

        if((showGrade || showMedal) && listener!=null){
            // 使图片可以点击
            enableLinkTouch(nameText);
        }
    }

    private static void enableLinkTouch(TextView textView){
        textView.setMovementMethod(BadgeMovementMethod.getInstance());
    }

    /**
     * Cancels the view's load in flight, so a rebound row gets no icons of the user it showed
     * before, even when the new user has none to load.
     */
    private static void cancelLoad(TextView textView){
        AsyncTask<?, ?, ?> pending = loadingTasks.remove(Integer.valueOf(textView.hashCode()));
        if (pending != null) {
            pending.cancel(true);
        }
    }

    /**
     * LinkMovementMethod subclass that also delivers taps to ClickableImageSpan icons; one shared
     * instance serves every view.
     */
    public static class BadgeMovementMethod extends LinkMovementMethod {
        private static BadgeMovementMethod instance;

        public static MovementMethod getInstance() {
            if (instance == null)
                instance = new BadgeMovementMethod();
            return instance;
        }

        @Override
        public boolean onTouchEvent(TextView widget, Spannable buffer,
                                    MotionEvent event) {
            int action = event.getAction();

            if (action == MotionEvent.ACTION_UP ||
                    action == MotionEvent.ACTION_DOWN) {
                // Maps the touch point to a text offset: subtract padding, add scroll, then look
                // up the line and the character. Example: a tap at x=50 with 10px left padding and
                // no scroll looks up x=40 in the layout.
                int x = (int) event.getX();
                int y = (int) event.getY();

                x -= widget.getTotalPaddingLeft();
                y -= widget.getTotalPaddingTop();

                x += widget.getScrollX();
                y += widget.getScrollY();

                Layout layout = widget.getLayout();
                int line = layout.getLineForVertical(y);
                int off = layout.getOffsetForHorizontal(line, x);

                // Plain ClickableSpans are checked before image spans, so if both cover the offset
                // the ClickableSpan wins.
                ClickableSpan[] link = buffer.getSpans(off, off,
                        ClickableSpan.class);
                ClickableImageSpan[] links = buffer.getSpans(off, off,
                        ClickableImageSpan.class);

                // DOWN selects the span's range as a highlight and UP fires the click; returning
                // true consumes both, so the base handler does not act on them.
                if (link.length != 0) {
                    if (action == MotionEvent.ACTION_UP) {
                        link[0].onClick(widget);
                    } else if (action == MotionEvent.ACTION_DOWN) {
                        Selection.setSelection(buffer,
                                buffer.getSpanStart(link[0]),
                                buffer.getSpanEnd(link[0]));
                    }
                    return true;
                }

                if (links.length != 0) {
                    if (action == MotionEvent.ACTION_UP) {
                        links[0].dispatchClick(widget);
                    } else if (action == MotionEvent.ACTION_DOWN) {
                        Selection.setSelection(buffer,
                                buffer.getSpanStart(links[0]),
                                buffer.getSpanEnd(links[0]));
                    }
                    return true;
                }

                // A tap on no span clears any selection left by an earlier DOWN.
                Selection.removeSelection(buffer);
            }

            // Moves and all other actions fall through to LinkMovementMethod's default handling.
            return super.onTouchEvent(widget, buffer, event);
        };
    }
}
