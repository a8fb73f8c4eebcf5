/*
 * Builds and shows two custom dialogs from static methods, each attached to the calling Activity
 * and using the loading_dialog theme. The game-switch dialog fills its layout with the tip, title
 * and button labels. It reports the user's choice through one Executable callback: 0 for cancel, 1
 * for confirm and 2 for the download link, dismissing the dialog before each call. The rating
 * dialog sizes itself to a share of the display width and passes the chosen star count to its
 * callback on confirm. Setup errors in either method are caught and printed rather than thrown.
 */
package com.dallevex.sylavio.activity.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.dallevex.sylavio.MyApplication;
import com.dallevex.sylavio.R;
import com.sylavio.util.Executable;
import com.sylavio.util.StringUtil;
import com.sylavio.util.ToastUtil;

/**
 * Dialog帮助类，用于配置相应的提示框
 */
public class DialogHelper {

    /**
     * 手游切换弹框
     */
    public static void showSwitchGameDialog(final Activity activity, final String title,String tip, String okLabel,String cancelText,boolean isExitGameBtn,boolean hideDownloadLink, final Executable exitable) {
        try {
            // With no live Activity, the tip is still shown as a toast through the application
            // context, and no callback fires.
            if (activity == null || activity.isFinishing()) {
                ToastUtil.showToast(MyApplication.getContext(), tip);
                return;
            }
            final Dialog dialog = new Dialog(activity, R.style.loading_dialog);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            // A touch outside does not close it, but the dialog stays cancelable by the back key,
            // which closes it without calling the callback.
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
            View view = LayoutInflater.from(activity).inflate(R.layout.switch_game_dialog, null);

            dialog.setContentView(view);
            TextView tv_tip = (TextView) view.findViewById(R.id.tip_txt);
            tv_tip.setText(tip);

            Button confirmButton = (Button) view.findViewById(R.id.confirm);
            Button cancelButton = (Button) view.findViewById(R.id.cancel);
            TextView downloadTxt = (TextView) view.findViewById(R.id.txt_download_link);

            // An empty title leaves the text the layout already holds.
            if(!StringUtil.isEmpty(title)){
                ((TextView) view.findViewById(R.id.title)).setText(title);
            }

            if(StringUtil.isEmpty(okLabel)){
                confirmButton.setText(R.string.confirm);
            }else{
                confirmButton.setText(okLabel);
            }

            // Empty labels fall back to the standard confirm and cancel strings, and only the
            // default cancel label also gets the dark grey button background.
            if(StringUtil.isEmpty(cancelText)){
                cancelButton.setText(R.string.cancel);
                cancelButton.setBackgroundResource(R.drawable.grey_dark_btn_style);
            }else{
                cancelButton.setText(cancelText);
            }

            // The cancel button and download link are only switched to VISIBLE here; when
            // isExitGameBtn or hideDownloadLink is true they keep the visibility set in the
            // layout.
            if(!isExitGameBtn)
                cancelButton.setVisibility(View.VISIBLE);
            if(!hideDownloadLink)
                downloadTxt.setVisibility(View.VISIBLE);
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    if(exitable != null)
                        exitable.execute(0);
                }
            });
            confirmButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    if(exitable != null)
                        exitable.execute(1);
                }
            });
            // The span covers the whole link text, from 0 to its length, and the
            // LinkMovementMethod set below is what lets the span receive taps.
            SpannableString s = new SpannableString("点我下载游戏");
            s.setSpan(new ClickableSpan() {
                @Override
                public void updateDrawState(TextPaint ds) {
                    super.updateDrawState(ds);
                    ds.setColor(0xffe0a486);
                    ds.setUnderlineText(true); //为文本添加下划线，作用类似于html中的<u></u>
                }
                @Override
                public void onClick(View widget) {
                    dialog.dismiss();
                    if(exitable != null)
                        exitable.execute(2);
                }
            }, 0, "点我下载游戏".length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            downloadTxt.append(s);//追加文字内容
            downloadTxt.setMovementMethod(LinkMovementMethod.getInstance());//赋予整个文本片段超链接的能力
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 评分弹框，确定时回调所选星数
     */
    public static Dialog showCommentDialog(final Activity activity,
            final Executable executable) {
        // The dialog is created before the try so it can still be returned if later setup throws,
        // in whatever state setup reached.
        final Dialog dialog = new Dialog(activity, R.style.loading_dialog);
        try {
            WindowManager wm = activity.getWindowManager();
            Display display = wm.getDefaultDisplay();

            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            // The width is 83% of the display width, truncated, so a 1080-pixel display gives 896
            // pixels; the height stays wrap-content.
            lp.width = (int) (display.getWidth() * 0.83);

            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            // Unlike the game dialog, a touch outside closes this one, and the callback is not
            // called.
            dialog.setCanceledOnTouchOutside(true);
            dialog.show();
            View view = LayoutInflater
                    .from(activity.getApplicationContext()).inflate(
                            R.layout.dialog_comment, null);
            dialog.setContentView(view, lp);
            final TextView commentRatingDesc = (TextView) view
                    .findViewById(R.id.comment_rating_desc);
            commentRatingDesc.setText("评分");
            final RatingBar ratingBar = (RatingBar) view
                    .findViewById(R.id.comment_ratingbar);
            Button okButton = (Button) view.findViewById(R.id.comment_ok);
            View cancelButton = view.findViewById(R.id.comment_cancel);

            // The layout's text input is hidden, so this dialog collects only a star rating.
            view.findViewById(R.id.comment_edittext).setVisibility(View.GONE);

            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    assert executable != null;
                    // getRating returns a float and the cast truncates it, so 3.5 stars is
                    // reported as 3; the callback runs before the dismiss.
                    executable.execute((int) ratingBar.getRating());
                    dialog.dismiss();
                }
            });
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
        return dialog;
    }
}
