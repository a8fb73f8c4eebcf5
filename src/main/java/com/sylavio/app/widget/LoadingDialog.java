/*
 * Shows a centred modal dialog built from a layout resource for one activity, optionally with a
 * message and a callback run on dismissal. The class holds at most one Dialog at a time.
 * showLayout builds and shows a new one only when none is showing, and dismiss closes and forgets
 * it. showMessage is the plain form with a fixed layout and no callback.
 */
package com.sylavio.app.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.dallevex.sylavio.R;
import com.sylavio.util.Executable;
import com.sylavio.util.StringUtil;

public class LoadingDialog {
    private Activity activity;
    private Dialog dialog;
    private TextView messageView;

    public LoadingDialog(Activity activity) {
        this.activity = activity;
    }

    public void showMessage(String str) {
        showLayout(R.layout.ld_layout, str, null);
    }

    /**
     * If a dialog is already showing, the call does nothing, so the message and callback of the
     * second call are dropped. The message appears only if the layout holds a TextView with id
     * text.
     */
    public void showLayout(int resId, String str, final Executable callback) {
        try {
            if (dialog == null || !dialog.isShowing()) {
                // Clears a dialog that exists but is no longer showing before the new one replaces
                // it.
                dismiss();
                dialog = new Dialog(activity, R.style.dialog);
                Window dw = dialog.getWindow();
                WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                lp.gravity = Gravity.CENTER;
                LayoutInflater inflater = activity.getLayoutInflater();
                View view = inflater.inflate(resId, null);
                messageView = (TextView) view.findViewById(R.id.text);
                if (messageView != null) {
                    if (!StringUtil.isEmpty(str)) {
                        messageView.setText(str);
                    } else {
                        // An empty message hides the text view instead of leaving a blank line.
                        messageView.setVisibility(View.GONE);
                    }
                }
                view.setVisibility(View.VISIBLE);
                dw.setAttributes(lp);
                dialog.setContentView(view);
                dialog.setCanceledOnTouchOutside(false);
                // The callback runs whenever this dialog is dismissed, including through
                // dismiss().
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        if (callback != null)
                            callback.execute();
                    }
                });
                dialog.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void dismiss() {
        if (dialog != null) {
            Log.i("test5", "dlg is dismiss prev");
            dialog.dismiss();
            Log.i("test5", "dlg is dismiss next");
        } else {
            Log.i("test5", "dlg isdismiss is null");
        }
        // Cleared in both branches, so the next showLayout builds a fresh dialog.
        dialog = null;
    }


}
