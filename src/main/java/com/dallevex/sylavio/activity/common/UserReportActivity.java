/*
 * Reports a comment. The user picks one category from four checkbox rows, types the text shown in
 * a captcha image and submits. loadAuthCode fetches the captcha image and a session value on a
 * background executor. submitReport sends that session value as the UDBSESSIONID cookie, along
 * with the typed code, the chosen category tag and the comment and reply ids from the Intent. A
 * failed submission shows a message and reloads the captcha, while success closes the screen.
 */
package com.dallevex.sylavio.activity.common;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;

import com.dallevex.sylavio.MyApplication;
import com.dallevex.sylavio.R;
import com.dallevex.sylavio.activity.base.BaseActionBarActivity;
import com.sylavio.app.api.ApiHolder;
import com.sylavio.base.AppExecutors;
import com.sylavio.core.api.ApiCallback2;
import com.sylavio.model.entity.cloud.BaseRespone;
import com.sylavio.netapi.http.HttpEngine;
import com.sylavio.util.NetToolUtil;
import com.sylavio.util.ToastUtil;

import java.util.ArrayList;
import java.util.Map;

/**
 * 用户举报
 */
public class UserReportActivity extends BaseActionBarActivity {

    /**
     * The only checked category box. Its String tag is the category value that is sent.
     */
    CheckBox selectedCheckBox;
    ArrayList<String> reportTypes = new ArrayList<>();
    EditText authEdit;
    Button yesButton;
    Button cancelButton;
    ImageView authCodeImage;
    String validateCode;

    /**
     * Written on the executor thread when a captcha is fetched and read on submit. It must belong
     * to the image currently shown.
     */
    String sessionValidateCode;
    long commentId;
    long beReplyId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_report);
        setActionBarTitle("评论举报");
        // Both ids default to -1 when the Intent lacks the extra.
        commentId = getIntent().getLongExtra("commmendId",-1);
        beReplyId = getIntent().getLongExtra("beReplyId",-1);
        bindViews();
    }

    private void bindViews() {
        yesButton = (Button) findViewById(R.id.yes);
        cancelButton = (Button) findViewById(R.id.cancel);
        authEdit = (EditText) findViewById(R.id.auth_edit);
        authCodeImage = (ImageView) findViewById(R.id.authCode);

        yesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitReport();
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.click_to_refresh).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadAuthCode();
            }
        });
        authCodeImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadAuthCode();
            }
        });
        // The captcha is fetched once when the views are bound, and again whenever the image or
        // the refresh view is tapped.
        loadAuthCode();

        findViewById(R.id.report_type_105).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectReportType(v);
            }
        });
        findViewById(R.id.report_type_106).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectReportType(v);
            }
        });
        findViewById(R.id.report_type_107).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectReportType(v);
            }
        });
        findViewById(R.id.report_type_108).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectReportType(v);
            }
        });
    }

    /**
     * v is the tapped row, and its checkbox is found inside it. Tapping the selected category
     * again changes nothing. Tapping a different one unchecks the previous box, so exactly one
     * stays checked.
     */
    private void selectReportType(View v) {
        CheckBox checkBox = (CheckBox) v.findViewById(R.id.checkbox);
        String _category = (String) checkBox.getTag();
        if (selectedCheckBox == null || !_category.equals(selectedCheckBox.getTag())) {
            if (selectedCheckBox != null) {
                selectedCheckBox.setChecked(false);
            }
            checkBox.setChecked(true);
            selectedCheckBox = checkBox;
        }

    }

    private void loadAuthCode() {
        if (NetToolUtil.isNetworkAvailable(this)) {
            sessionValidateCode = "";
            AppExecutors.getInstance().getExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Element 0 carries the session value and element 1 the image. Any
                        // exception is printed, and the old image stays on screen.
                        Object[] objects = HttpEngine.getInstance().fetchSessionAndBitmap(HttpEngine.getInstance().buildUrl("/img_validate/code"));
                        sessionValidateCode = objects[0].toString();
                        final Bitmap bitmap = (Bitmap) objects[1];
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (bitmap != null) {
                                    authCodeImage.setImageBitmap(bitmap);
                                    // The typed text is cleared whenever a new image appears,
                                    // because the old text was for the old image.
                                    authEdit.setText("");
                                }
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } else {
            ToastUtil.showToast(getApplicationContext(), getResources().getString(R.string.connect_net));
        }
    }

    private void submitReport(){
        // Checks run in order: category, non-empty code, then network. A code of only spaces
        // passes here and is sent trimmed.
        if(selectedCheckBox == null){
            ToastUtil.showToast(getApplicationContext(),"请选择举报类型");
            return;
        }

        if(authEdit.getText() == null || "".equals(authEdit.getText().toString())){
            ToastUtil.showToast(getApplicationContext(),"请输入验证码");
            return;
        }

        if(!NetToolUtil.isNetworkAvailable(this)){
            ToastUtil.showToast(getApplicationContext(),getResources().getString(R.string.connect_net));
        }else{
            validateCode = authEdit.getText().toString().trim();
            MyApplication app = MyApplication.getInstance();
            String category = (String) selectedCheckBox.getTag();
            Map<String,String> commonParams = app.getCookies();
            commonParams.remove("UDBSESSIONID");
            // The captcha's session value is sent as UDBSESSIONID, pairing the typed code with the
            // image it came from.
            commonParams.put("UDBSESSIONID",sessionValidateCode);
            // validateCode holds the typed captcha text; the category is the
            // selected checkbox tag.
            ApiHolder.getFriendApi().reportComment(commonParams, app.getToken(), app.getLoginUserId(), commentId,beReplyId,category,validateCode, new ApiCallback2<BaseRespone>() {
                        @Override
                        public void onApiSuccess(BaseRespone result) {
                            this.handleResponse(result);
                        }

                        @Override
                        public void onApiFailure(int statusCode, String msg) {
                            if(!isFinishing()){
                                ToastUtil.showToast(getApplicationContext(), msg);
                                loadAuthCode();
                            }
                        }

                        public void handleResponse(BaseRespone res) {
                            if (!isFinishing()) {
                                // A 200 code means the report was accepted. Otherwise the server
                                // message is shown and a new captcha is loaded, as on failure.
                                if (res.getCode() == 200) {
                                    ToastUtil.showToast(getApplicationContext(), "举报成功");
                                    finish();
                                } else {
                                    ToastUtil.showToast(getApplicationContext(), res.getMsg());
                                    loadAuthCode();
                                }

                            }
                        }

                        @Override
                        public boolean isCanceled() {
                            // Reports the callback as canceled once the activity is finishing, and
                            // the success and failure paths also skip UI work in that state.
                            return isFinishing();
                        }
                    }
            );
        }

    }
}
