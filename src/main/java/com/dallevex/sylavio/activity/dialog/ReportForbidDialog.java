/*
 * A moderation dialog bans a user from posting for a chosen number of days with a written reason,
 * and sends the request through the community API. Reason presets become checkboxes laid out three
 * per row. Ticking them edits a semicolon-separated prefix of the reason text while keeping what
 * the user typed after it. A radio group sets the day count from each button's tag, and a text
 * watcher shows the length against 50. Callers pass the target through reset(userId, postId)
 * before confirming, since those ids are set nowhere else; the listener receives the result code
 * when the call succeeds.
 */
package com.dallevex.sylavio.activity.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.dallevex.sylavio.R;
import com.sylavio.app.api.ApiHolder;
import com.sylavio.core.api.ApiCallback2;
import com.sylavio.model.entity.cloud.BaseRespone;
import com.sylavio.util.DensityUtil;
import com.sylavio.util.StringUtil;
import com.sylavio.util.ToastUtil;

public class ReportForbidDialog extends Dialog {
    /**
     * Receives the server's response code after a request reaches the server; it is not called on
     * API failure.
     */
    public interface OnForbidListener {
        void onResult(int statusCode);
    }
    private Activity activity;

    private RadioButton oneDayRadio;
    private RadioButton threeDayRadio;
    private RadioButton fiveDayRadio;
    private RadioButton sevenDayRadio;
    private Button confirmButton;
    private Button cancelButton;
    private LinearLayout forbidLayout;
    private String[] reasons;
    private EditText reasonEdit;
    private TextView tipsText;
    /**
     * Both stay 0 until reset is called, and confirm sends whatever they hold.
     */
    private long userId,postId;
    private RadioGroup daysGroup;

    /**
     * Concatenation of every checked preset, each followed by a semicolon, in the order they were
     * checked, for example "A;B;"; it is written as the leading part of the reason text.
     */
    private String selectedReasons;
    private String customReason="";
    /**
     * Ban length in days; it stays 1 until a radio button with a numeric tag is checked.
     */
    private int days=1;
    private OnForbidListener listener;

    public ReportForbidDialog(Activity context, String[] reasons,OnForbidListener listener) {
        super(context, R.style.loading_dialog);

        this.activity = context;
        this.reasons = reasons;
        this.listener=listener;

        setContentView(R.layout.dialog_report_forbid);
        setCancelable(true);
        setCanceledOnTouchOutside(false);

        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.gravity = Gravity.CENTER;
        // The window is 85% of the screen width, truncated, so a 720-pixel screen gives 612
        // pixels.
        params.width = (int) (DensityUtil.getScreenWidth(context) * 0.85f);
        params.height = LinearLayout.LayoutParams.WRAP_CONTENT;
        getWindow().setAttributes(params);

        setupViews();
    }

    public void setupViews() {
        this.oneDayRadio = (RadioButton) findViewById(R.id.rb_one_day);
        this.threeDayRadio = (RadioButton) findViewById(R.id.rb_three_day);
        this.fiveDayRadio = (RadioButton) findViewById(R.id.rb_five_day);
        this.sevenDayRadio = (RadioButton) findViewById(R.id.rb_seven_day);
        this.forbidLayout = (LinearLayout) findViewById(R.id.ly_forbid);
        this.tipsText = (TextView) findViewById(R.id.tv_edtips);
        this.reasonEdit = (EditText) findViewById(R.id.ed_reason);
        this.confirmButton = (Button) findViewById(R.id.btn_confirm);
        this.cancelButton = (Button) findViewById(R.id.btn_cancla);
        this.daysGroup=(RadioGroup) findViewById(R.id.rg_days);

        this.reasonEdit.addTextChangedListener(reasonWatcher);
        this.reasonEdit.setOnClickListener(clickListener);
        this.confirmButton.setOnClickListener(clickListener);
        this.cancelButton.setOnClickListener(clickListener);

        daysGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
              try {
                  // The tag must parse as an integer; if it is missing or not numeric, the
                  // exception is printed and days keeps its previous value.
                  RadioButton button=(RadioButton) findViewById(checkedId);
                  days=Integer.valueOf(button.getTag().toString());
              }catch(Exception e){
                  e.printStackTrace();
              }
            }
        });

        try {
            if (null != this.reasons) {
                // The presets are rebuilt from scratch, so the selected text starts empty and any
                // earlier children of forbidLayout are removed.
                selectedReasons = "";
                this.forbidLayout.removeAllViews();
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                LinearLayout layout = null;
                int i = 0;
                for (String reason : this.reasons) {
                    // A new horizontal row starts at every third preset, so seven reasons give
                    // rows of three, three and one.
                    if (i++ % 3 == 0) {
                        layout = new LinearLayout(activity);
                        layout.setOrientation(LinearLayout.HORIZONTAL);
                        this.forbidLayout.addView(layout);
                    }
                    // Each checkbox has zero width and weight 1, so the checkboxes in a row split
                    // its width equally; all of them share one params object.
                    params.width = 0;
                    params.weight = 1;
                    CheckBox checkBox = new CheckBox(activity);
                    checkBox.setBackground(null);
                    checkBox.setButtonDrawable(R.drawable.choose_button);
                    checkBox.setCompoundDrawablePadding(3);
                    checkBox.setText(reason);
                    checkBox.setTextSize(14F);
                    checkBox.setTextColor(activity.getResources().getColor(R.color.dark_orange));

                    checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                        @Override
                        public void onCheckedChanged(CompoundButton button, boolean checked) {
                            // Tracing with the field holding "A;spam" and selectedReasons "A;":
                            // the custom part becomes "spam", checking B gives "A;B;spam", and
                            // unchecking A instead gives "spam". Both replace calls remove every
                            // occurrence of their text.
                            String reason = button.getText().toString() + ";";
                            customReason = reasonEdit.getText().toString().replace(selectedReasons, "");
                            if (checked) {
                                selectedReasons = selectedReasons + reason;
                            } else {
                                selectedReasons = selectedReasons.replace(reason, "");
                            }
                            reasonEdit.setText(selectedReasons + customReason);
                            // The cursor moves to the end so that typing continues after the
                            // rebuilt text.
                            reasonEdit.setSelection(reasonEdit.getText().length());
                        }
                    });
                    checkBox.setLayoutParams(params);
                    if (layout != null) {
                        layout.addView(checkBox);
                    }
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Points the dialog at a new user and post and unchecks every preset. Each uncheck fires the
     * checkbox listener, which drops that preset from the text but keeps the typed part. The casts
     * rely on forbidLayout holding only the checkbox rows built in setupViews, and days is left
     * unchanged.
     */
    public void reset(long userId,long postId){
        try {
            this.postId=postId;
            this.userId=userId;
            //重置列表状态
            int len = this.forbidLayout.getChildCount();
            for (int j = 0; j < len; j++) {
                LinearLayout childLayout = (LinearLayout) this.forbidLayout.getChildAt(j);
                int childLen = childLayout.getChildCount();
                for (int k = 0; k < childLen; k++) {
                    ((CheckBox) childLayout.getChildAt(k)).setChecked(false);
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    TextWatcher reasonWatcher = new TextWatcher() {
        private CharSequence lastText;

        @Override
        public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
          // onTextChanged runs before afterTextChanged, so lastText holds the current text when
          // the color is chosen.
          this.lastText=arg0;
        }

        @Override
        public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            tipsText.setText(reasonEdit.getText().toString().length()+"/50");
            // The counter takes its warning color only at exactly 50 characters and switches back
            // for any other length.
            if(lastText.toString().length()==50){
                tipsText.setTextColor(Color.parseColor("#ec4f44"));
            }else{
                tipsText.setTextColor(Color.parseColor("#ddc4a2"));
            }
            tipsText.setText(reasonEdit.getText().toString().length()+"/50");
        }
    };

    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int id = view.getId();
            // Confirm needs a non-empty reason, and it sends the current userId, postId, days and
            // the full text, presets included.
            if (id == R.id.btn_confirm) {

                if(StringUtil.isEmpty(reasonEdit.getText().toString())){
                    ToastUtil.showToast(activity.getApplicationContext(), "请选择禁言的原因");
                }else {
                    ApiHolder.getCommunityApi().forbidUser(userId, postId, days, reasonEdit.getText().toString(), new ApiCallback2() {
                        @Override
                        public boolean isCanceled() {
                            // Returning false means the callback is never treated as cancelled,
                            // even after the dialog has closed.
                            return false;
                        }

                        @Override
                        public void onApiSuccess(Object value) {
                            handleResponse((BaseRespone) value);
                        }


                        // The listener gets the response code before any toast, for success and
                        // error codes alike; the toast shows the success text on 200 or the server
                        // message otherwise.
                        public void handleResponse( BaseRespone respone) {
                            // The dialog is already dismissed when the response arrives; nothing is
                            // reported once the activity is finishing, and a null response is ignored.
                            if (!activity.isFinishing()) {
                                if(respone!=null){
                                    if(listener!=null){
                                        listener.onResult(respone.getCode());
                                    }
                                    if (respone.getCode() == 200) {
                                        ToastUtil.showToast(activity.getApplicationContext(), "禁言成功");
                                    } else {
                                        if(!StringUtil.isEmpty(respone.getMsg()))
                                        ToastUtil.showToast(activity.getApplicationContext(),respone.getMsg());
                                    }
                                }
                            }
                        }

                        @Override
                        public void onApiFailure(int errCode, String errMsg) {
                            // A failed call only shows the error text, when there is one, and the
                            // listener is not told.
                            if (!StringUtil.isEmpty(errMsg))
                                ToastUtil.showToast(activity.getApplicationContext(), errMsg);
                        }
                    });
                    // The dialog closes as soon as the request is sent, without waiting for the
                    // reply.
                    dismiss();
                }
            } else if (id == R.id.btn_cancla) {
                dismiss();
            }
        }
    };
}
