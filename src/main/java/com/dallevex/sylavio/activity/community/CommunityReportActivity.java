/*
 * Lets the user report a post or comment: they pick one reason from six rows, type the characters
 * shown in a captcha image and submit. onCreate reads the target ids from the intent, and
 * initViews wires the buttons and rows and then loads the first captcha. loadCaptcha fetches a
 * token and an image on a background executor and hands them to the UI thread, which stores them
 * in captchaToken and the image view. submitReport later sends that token with the typed code, the
 * selected row's tag and both ids. A rejected or failed submission loads a new captcha before the
 * next try.
 */
package com.dallevex.sylavio.activity.community;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;

import com.dallevex.sylavio.R;
import com.dallevex.sylavio.activity.base.BaseActionBarActivity;
import com.sylavio.base.AppExecutors;
import com.sylavio.app.api.ApiHolder;
import com.sylavio.core.api.ApiCallback2;
import com.sylavio.netapi.http.HttpEngine;
import com.sylavio.netapi.response.ApiResponse;
import com.sylavio.util.NetToolUtil;
import com.sylavio.util.ToastUtil;

import java.util.ArrayList;

/**
 * 社区举报
 */
public class CommunityReportActivity extends BaseActionBarActivity {
    Button submitButton, cancelButton;      // 提交和取消
    ImageView authCodeImage;                // 验证码
    EditText authCodeEdit;                  // 输入验证码
    String authCode;                        // 验证码

    /**
     * The one checked row across all six. Its tag string is the reason value sent on submit, and
     * null means nothing has been chosen yet.
     */
    CheckBox selectedCheckBox;              // 选择的举报类型
    /**
     * Set from the first element of the captcha fetch result. It is emptied at the start of each
     * fetch and filled only when an image arrives, so it pairs with the image on screen.
     */
    String captchaToken;                    // 验证码key

    long commentId;                         // 评论id
    long postId;                            // 帖子id

    ArrayList<String> reportTypes = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        setContentView(R.layout.activity_community_report);
        setActionBarTitle("社区举报");
        // Both ids default to -1 when the extra is absent, and both are passed to reportPost
        // unchanged.
        commentId = getIntent().getLongExtra("commentId", -1); // 评论id
        postId = getIntent().getLongExtra("postId", -1); // 帖子id
        initViews();
    }

    private void initViews() {
        submitButton = (Button) findViewById(R.id.yes);
        cancelButton =  (Button) findViewById(R.id.cancel);
        authCodeEdit = (EditText) findViewById(R.id.auth_edit);
        authCodeImage = (ImageView) findViewById(R.id.authCode);

        submitButton.setOnClickListener(new View.OnClickListener() {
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

        /**
         * 点击刷新验证码
         */
        findViewById(R.id.click_to_refresh).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadCaptcha();
            }
        });
        authCodeImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadCaptcha();
            }
        });
        // The first captcha loads right away so the image is ready when the form shows.
        loadCaptcha();

        // 举报类型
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
        findViewById(R.id.report_type_109).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectReportType(v);
            }
        });
        findViewById(R.id.report_type_110).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectReportType(v);
            }
        });
    }

    /**
     * Radio-style selection: it unchecks the previous box and checks the one inside the tapped
     * row. Tapping the row that is already selected leaves it checked, because the tags compare
     * equal and nothing changes.
     */
    private void selectReportType(View item) {
        CheckBox checkBox = (CheckBox) item.findViewById(R.id.checkbox);
        String tag = (String) checkBox.getTag();
        if(selectedCheckBox == null || !tag.equals(selectedCheckBox.getTag())) {
            if (selectedCheckBox != null) {
                selectedCheckBox.setChecked(false);
            }
            checkBox.setChecked(true);
            selectedCheckBox = checkBox;
        }
    }

    /**
     * 加载验证码
     */
    private void loadCaptcha() {
        if(!NetToolUtil.isNetworkAvailable(this)) {
            ToastUtil.showToast(getApplicationContext(), getResources().getString(R.string.connect_net));
        } else {
            // Cleared before the request so that a failed or imageless fetch never leaves an
            // earlier token paired with newly typed text.
            captchaToken = "";
            AppExecutors.getInstance().getExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Runs off the main thread. Element 0 of the result is used as the token
                        // and element 1 as the image.
                        Object result[] = HttpEngine.getInstance().fetchSessionAndBitmap(HttpEngine.getInstance().buildUrl("/img_validate/code"));
                        final String token = result[0].toString();
                        final Bitmap bmp = (Bitmap) result[1];
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Only a non-null image commits the new token and clears the
                                // input, because the typed text belonged to the previous image.
                                // Exceptions are only printed, so the token stays empty.
                                if (bmp != null) {
                                    captchaToken = token;
                                    authCodeImage.setImageBitmap(bmp);
                                    authCodeEdit.setText("");
                                }
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * 提交举报
     */
    private void submitReport() {
        // Checks run in order: reason, then a non-empty code, then network. Each failure shows one
        // toast and sends nothing.
        if(selectedCheckBox == null) {
            ToastUtil.showToast(this, "请选择举报类型");
        } else if(authCodeEdit.getText() == null || "".equals(authCodeEdit.getText().toString())) {
            ToastUtil.showToast(this, "请输入验证码");
        } else {
            if(!NetToolUtil.isNetworkAvailable(this)) {
                ToastUtil.showToast(getApplicationContext(), getResources().getString(R.string.connect_net));
                return;
            }
            // The code is trimmed here, after the emptiness check above.
            authCode = authCodeEdit.getText().toString().trim();
            String reportReason = (String) selectedCheckBox.getTag();

            //** 发起举报 **//
            ApiHolder.getCommunityApi().reportPost(
                    postId,
                    captchaToken,
                    reportReason,
                    authCode,
                    new ApiCallback2 () {
                        @Override
                        public boolean isCanceled() {
                            // Results are dropped once the activity is finishing, which matches
                            // the isFinishing guards in the handlers below.
                            return CommunityReportActivity.this.isFinishing();
                        }

                        @Override
                        public void onApiSuccess(Object result) {
                            handleResponse((ApiResponse) result);
                        }

                        @Override
                        public void onApiFailure(int code, String errMsg) {
                            if(!CommunityReportActivity.this.isFinishing()) {
                                ToastUtil.showToast(CommunityReportActivity.this.getApplicationContext(), errMsg);
                                // A new captcha is loaded after any failure, so the next submit
                                // carries a fresh token and image.
                                loadCaptcha();
                            }
                        }

                        public void handleResponse(ApiResponse apiResponse) {
                            if(!CommunityReportActivity.this.isFinishing()) {
                                // Success closes the screen. A non-success response shows the
                                // server message and also reloads the captcha.
                                if(apiResponse.isSuccess()) {
                                    ToastUtil.showToast(CommunityReportActivity.this.getApplicationContext(), "举报成功");
                                    finish();
                                } else {
                                    ToastUtil.showToast(CommunityReportActivity.this.getApplicationContext(), apiResponse.getMsg());
                                    loadCaptcha();
                                }
                            }
                        }
                    },
                    commentId
            );
        }
    }

}
