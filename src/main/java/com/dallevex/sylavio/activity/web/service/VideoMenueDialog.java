/*
 * Bottom-anchored menu dialog that shows a video's title and offers delete, rename and export
 * buttons. The constructor applies the window layout, then initUI looks up the views. All three
 * buttons share one listener, which passes the clicked view's id to the OnMenueDialogListener, so
 * callers tell the buttons apart by id. setTitleData fills in the header and chooses which buttons
 * and divider lines are visible, based on whether resolution text is given.
 */
package com.dallevex.sylavio.activity.web.service;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.dallevex.sylavio.R;
import com.sylavio.util.FileSizeFormatter;
import com.sylavio.util.StringUtil;

public class VideoMenueDialog extends Dialog {

    private Button btnDelt, btnRename, btnExport;
    private View renameLine, exportLine;
    private TextView tvTitle, tvSizeTxt, tvHd;
    private Context mContext;
    private OnMenueDialogListener mOnMenueDialogListener;

    public interface OnMenueDialogListener {
        void onMenueItemClick(int id);
    }

    View.OnClickListener click = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Relies on setDialogListener having been called before any button is clicked.
            mOnMenueDialogListener.onMenueItemClick(v.getId());

        }
    };

    public void setDialogListener(OnMenueDialogListener listener) {
        mOnMenueDialogListener = listener;

    }

    public VideoMenueDialog(Context context) {
        super(context, R.style.Translucent_dialog);
        mContext = context;
        setContentView(R.layout.video_menue_layout);
        setCancelable(true);
        setCanceledOnTouchOutside(true);
        WindowManager.LayoutParams params = this.getWindow().getAttributes();
        // Docks the window at the bottom, full width and wrap-content height, with the menu
        // animation style.
        params.gravity = Gravity.BOTTOM;
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        params.windowAnimations = R.style.res_menue_dialog;
        getWindow().setAttributes(params);
        // initUI must run after setContentView, because its lookups search the inflated layout.
        initUI();
    }


    public void setTitleData(String title, String sizeTxt, String hd) {
        tvTitle.setText(title);
        tvSizeTxt.setText(sizeTxt);
        // The size text is set but always hidden.
        tvSizeTxt.setVisibility(View.GONE);
        // With resolution text, delete, export and both divider lines are shown. The rename button
        // is not touched in this branch, so it keeps whatever the layout or an earlier call left.
        if (!StringUtil.isEmpty(hd)) {
            tvHd.setText("分辨率：" + hd);
            tvHd.setVisibility(View.VISIBLE);
            btnDelt.setVisibility(View.VISIBLE);
            btnExport.setVisibility(View.VISIBLE);
            renameLine.setVisibility(View.VISIBLE);
            exportLine.setVisibility(View.VISIBLE);
        } else {
            tvHd.setVisibility(View.GONE);
            btnDelt.setVisibility(View.VISIBLE);
            btnExport.setVisibility(View.GONE);
            btnRename.setVisibility(View.GONE);
            renameLine.setVisibility(View.GONE);
            exportLine.setVisibility(View.GONE);
        }

    }

    /**
     * Converts the byte count to a string for FileSizeFormatter, then uses the text overload for
     * the rest.
     */
    public void setTitleData(String title, long size, String hd) {
        setTitleData(title, FileSizeFormatter.formatSize(mContext, String.valueOf(size)), hd);
    }

    public void initUI() {
        tvTitle = (TextView) this.findViewById(R.id.tv_title);
        tvSizeTxt = (TextView) this.findViewById(R.id.tv_size);
        tvHd = (TextView) this.findViewById(R.id.tv_hd);
        btnDelt = (Button) this.findViewById(R.id.btn_delt);
        btnRename = (Button) this.findViewById(R.id.btn_rename);
        btnExport = (Button) this.findViewById(R.id.btn_export);
        renameLine = this.findViewById(R.id.line_rename);
        exportLine = this.findViewById(R.id.line_export);
        // One shared listener for all three buttons; the view id identifies the action.
        btnDelt.setOnClickListener(click);
        btnRename.setOnClickListener(click);
        btnExport.setOnClickListener(click);
    }

}
