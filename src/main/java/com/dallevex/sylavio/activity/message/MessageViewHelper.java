/*
 * Drives the loading, connection-error and delete-popup views of a message screen through the
 * MessageChatView it is built with, finding every view by id via findViewInHost. Each show/hide
 * method picks between two layouts. A PrivateChatMainActivity host uses a shared loading_view with
 * a progress bar and a text line. Any other host uses separate loading and connet_view views.
 * Retry taps and popup delete taps call the host's reloadList and deleteItem, so the host owns the
 * data and this class only changes views.
 */
package com.dallevex.sylavio.activity.message;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dallevex.sylavio.R;
import com.sylavio.util.DensityUtil;
import com.sylavio.util.ToastUtil;

/**
 * View帮助类
 *
 */
public class MessageViewHelper {
    /**
     * Read from the host once in the constructor and used for resources, inflation, animations and
     * dp conversion.
     */
    private Context context;
    private MessageChatView activity;

    public MessageViewHelper(MessageChatView activity) {
        this.activity = activity;
        this.context = activity.getContext();
    }

    /**
     * 展示加载View
     */
    public void showLoading() {
        // The private-chat host shows the shared loading_view, its progress bar and the loading
        // tip text. Other hosts get the spinning image below.
        if (activity != null && activity instanceof PrivateChatMainActivity) {
            activity.findViewInHost(R.id.loading_view).setVisibility(View.VISIBLE);
            ((ProgressBar) activity.findViewInHost(R.id.loading_pb)).setVisibility(View.VISIBLE);
            ((TextView) activity.findViewInHost(R.id.loading_tv)).setText(context.getResources().getString(R.string.message_center_loading_tips));
        } else {
            View mLoading = activity.findViewInHost(R.id.loading);
            ImageView img = (ImageView) activity.findViewInHost(R.id.img);
            // Only a host whose layout has the loading view animates. The round_loading animation
            // with a linear interpolator spins the img view at constant speed.
            if (mLoading != null) {
                mLoading.setVisibility(View.VISIBLE);
                Animation anim = AnimationUtils.loadAnimation(context, R.anim.round_loading);
                LinearInterpolator linearInterpolator = new LinearInterpolator();
                anim.setInterpolator(linearInterpolator);
                img.startAnimation(anim);
            }
        }
    }

    /**
     * 隐藏加载View
     */
    public void hideLoading() {
        if (activity != null && activity instanceof PrivateChatMainActivity) {
            activity.findViewInHost(R.id.loading_view).setVisibility(View.GONE);
        } else {
            View mLoading = activity.findViewInHost(R.id.loading);
            ImageView img = (ImageView) activity.findViewInHost(R.id.img);
            // clearAnimation stops the spin that showLoading started on img.
            if (mLoading != null) {
                mLoading.setVisibility(View.GONE);
                img.clearAnimation();
            }
        }
    }

    /**
     * 显示连接服务器失败的view
     */
    public void showConnectError() {
        if (activity != null && activity instanceof PrivateChatMainActivity) {
            activity.findViewInHost(R.id.loading_view).setVisibility(View.VISIBLE);
            ((ProgressBar) activity.findViewInHost(R.id.loading_pb)).setVisibility(View.GONE);
            // setText replaces any earlier text before the link is appended, so repeated calls
            // show one message and one retry link rather than stacking them.
            TextView tv = ((TextView) activity.findViewInHost(R.id.loading_tv));
            tv.setText("连接服务器失败，");
            SpannableString ss = new SpannableString("请重试");
            // The span colors and underlines the retry words and calls the host's reloadList when
            // tapped.
            ClickableSpan clickableSpan = new ClickableSpan() {
                @Override
                public void updateDrawState(TextPaint ds) {
                    super.updateDrawState(ds);
                    ds.setColor(Color.parseColor("#80C26A"));
                    ds.setUnderlineText(true);
                }

                @Override
                public void onClick(View widget) {
                    activity.reloadList();
                }
            };
            ss.setSpan(clickableSpan, 0, "请重试".length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            tv.setHighlightColor(Color.parseColor("#00000000"));
            tv.append(ss);
            // Without LinkMovementMethod the TextView does not pass taps to the ClickableSpan.
            tv.setMovementMethod(LinkMovementMethod.getInstance());
        } else {
            // Other hosts show a toast plus the connet_view, whose reflash button is wired by
            // bindReloadButton.
            ToastUtil.showSingleToastResId(context.getApplicationContext(), R.string.connect_net);
            activity.findViewInHost(R.id.connet_view).setVisibility(View.VISIBLE);
        }
    }

    /**
     * 隐藏连接服务器失败的view
     */
    public void hideConnectError() {
        if (activity != null && activity instanceof PrivateChatMainActivity) {
            activity.findViewInHost(R.id.loading_view).setVisibility(View.GONE);
        } else {
            activity.findViewInHost(R.id.connet_view).setVisibility(View.GONE);
        }
    }

    /**
     * 绑定刷新按钮的点击事件
     */
    public void bindReloadButton() {
        // Only hosts other than PrivateChatMainActivity get the reflash listener. The private-chat
        // host retries through the link in showConnectError instead.
        if (activity == null || !(activity instanceof PrivateChatMainActivity)) {
            activity.findViewInHost(R.id.reflash).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.reloadList();
                }
            });
        }
    }

    /**
     * Shows a popup near the long-pressed row. Its delete entry calls the host's deleteItem with
     * the row position and then dismisses the popup.
     */
    public void showDeleteMenu(View anchor, final int position) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.pop_up_message_center_del, null);

        // The popup is focusable and wraps its content. The background drawable together with
        // outside touch lets a tap outside the popup dismiss it.
        final PopupWindow popupWindow = new PopupWindow(view, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setBackgroundDrawable(new BitmapDrawable());

        view.findViewById(R.id.system_msg).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                activity.deleteItem(position);
                popupWindow.dismiss();
            }
        });
        // The anchor's window coordinates become offsets from top-center gravity. For the two
        // system message hosts the popup is pushed down by 30 dp: an anchor at y = 400 px shows at
        // 400 plus 30 dp in pixels. Other hosts use the anchor's y unchanged.
        int[] p = new int[2];
        anchor.getLocationInWindow(p);
        if (activity != null && activity instanceof SystemOfficialActivity) {
            popupWindow.showAtLocation(anchor, Gravity.TOP | Gravity.CENTER_HORIZONTAL, p[0], p[1] + DensityUtil.dpToPx(context, 30));
        } else if (activity != null && activity instanceof SystemMessageActivity) {
            popupWindow.showAtLocation(anchor, Gravity.TOP | Gravity.CENTER_HORIZONTAL, p[0], p[1] + DensityUtil.dpToPx(context, 30));
        } else {
            popupWindow.showAtLocation(anchor, Gravity.TOP | Gravity.CENTER_HORIZONTAL, p[0], p[1]);
        }

    }
}
