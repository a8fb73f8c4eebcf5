/*
 * Shows a user's profile (avatar, nickname, account id and signature), and when no other user is
 * passed in, lets the logged-in user edit these fields and log out. onCreate reads the intent
 * extras, and bindProfile fills the views either read-only from the passed UserInfo or from the
 * MyApplication session, while syncUserInfo refreshes the session copy from the server. Edits go
 * through showEditDialog, which measures input with getTextWidth and sends confirmed text to
 * updateNickname, updateSignature or updateUserSetting; on code 200 each stores the returned user
 * through saveUserInfo. An avatar change is a chain of activity results: an album pick (request 1)
 * or a camera shot (request 2) leads to cropImage (request 3), then uploadAvatar to object
 * storage, then updateAvatarUrl and applyNewAvatar. Fields such as pendingAvatar, nicknameProp and
 * previousText carry state between these steps.
 */
package com.dallevex.sylavio.activity.login;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dallevex.sylavio.MyApplication;
import com.dallevex.sylavio.R;
import com.dallevex.sylavio.activity.base.BaseActionBarActivity;
import com.sylavio.app.util.ImageLoader;
import com.dallevex.sylavio.activity.mycontribute.ContributeUtil;
import com.dallevex.sylavio.oss.OssUploader;
import com.sylavio.app.api.ApiHolder;
import com.sylavio.app.util.CommonUtils;
import com.sylavio.app.util.ImageLoader;
import com.sylavio.app.widget.actionsheet.ActionSheet;
import com.sylavio.app.widget.actionsheet.ActionSheetListener;
import com.sylavio.core.api.ApiCallback2;
import com.sylavio.model.entity.loginentity.LoginRespone;
import com.sylavio.model.entity.loginentity.UserInfo;
import com.sylavio.model.entity.loginentity.UserSimple;
import com.sylavio.util.DensityUtil;
import com.sylavio.util.NetToolUtil;
import com.sylavio.util.StringUtil;
import com.sylavio.util.ToastUtil;
import com.tencent.tauth.Tencent;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Acts as its own click listener; onClick dispatches by view id to the logout sheet, the avatar
 * picker or the edit dialog.
 */
public class UserSettings extends BaseActionBarActivity implements View.OnClickListener {

    /**
     * Non-null only when another user's profile was passed in; null selects the editable
     * own-profile mode in bindProfile and lets syncUserInfo run.
     */
    UserInfo userInfo;
    /**
     * Comes from the "nickname_prop" extra. When true, the nickname dialog opens at start and the
     * nickname request carries ticketId and giftId. The first nickname response resets it to
     * false.
     */
    boolean nicknameProp;
    /**
     * Kept in a field so the selection callback can dismiss it and onDestroy can dismiss it if it
     * is still showing.
     */
    ActionSheet logoutSheet;
    /**
     * Replaced on every showEditDialog call; the text watchers and the confirm handler read this
     * field, so they act on the editor of the latest dialog.
     */
    EditText inputEdit;
    /**
     * Snapshot taken in beforeTextChanged so afterTextChanged can restore it when an edit goes
     * over the width limit.
     */
    CharSequence previousText;
    /**
     * Defaults to -1 when the extra is absent; it is sent only in the nicknameProp form of the
     * nickname request.
     */
    long giftId;
    /**
     * Holds the raw dialog text; the trimmed value is what gets validated, measured and sent.
     */
    String pendingNickname;
    TextView nicknameView;
    TextView signatureView;
    ImageView avatarView;
    /**
     * Cropped image decoded in onActivityResult request 3. It waits here until the server accepts
     * the avatar, then applyNewAvatar moves it into currentAvatar.
     */
    Bitmap pendingAvatar;
    /**
     * Bitmap shown after a local avatar change; it is recycled once a newer one is set
     * successfully.
     */
    Bitmap currentAvatar;

    /**
     * Extras must be read before bindProfile, because bindProfile branches on userInfo, and the
     * views must be looked up before bindProfile writes to them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_setting);
        userInfo = (UserInfo) getIntent().getSerializableExtra("userInfo");
        nicknameProp = getIntent().getBooleanExtra("nickname_prop", false);
        giftId = getIntent().getLongExtra("giftId", -1);
        avatarView = (ImageView) findViewById(R.id.profile);
        nicknameView = (TextView)findViewById(R.id.user_setting_nickname);
        signatureView = (TextView)findViewById(R.id.user_setting_signature);
        bindProfile();
        syncUserInfo();
        // With the nickname flag set, the nickname editor opens straight away without a tap.
        if(nicknameProp) {
            showEditDialog("nickname");
        }
    }

    /**
     * Refreshes the session user only for the own profile (userInfo null or carrying the login
     * id), and only when logged in with a network connection; otherwise it does nothing. The
     * result goes into MyApplication and is not written to the views. Failures are ignored
     * silently.
     */
    private void syncUserInfo() {

        final MyApplication app = MyApplication.getInstance();
        if ((userInfo == null || userInfo.getUserId() == app.getLoginUserId())) {
            if (app.isLoggedIn() && NetToolUtil.isNetworkAvailable(this)) {
                ApiHolder.getUserApi().getSimpleUser(app.getLoginUserId(), new ApiCallback2<UserSimple>() {

                    @Override
                    public void onApiSuccess(UserSimple response) {
                        handleSimple(response);
                    }

                    @Override
                    public boolean isCanceled() {
                        // The API callbacks in this class all report themselves canceled once the
                        // activity is finishing.
                        return isFinishing();
                    }

                    @Override
                    public void onApiFailure(int code, String message) {

                    }

                    void handleSimple(final UserSimple respone) {
                        // The response is applied only while the activity is alive; a null
                        // response or null inner user leaves the session unchanged.
                        if (!isFinishing() && app != null) {
                            if (respone != null && respone.getUserSimple() != null) {
                                try {
                                    // A NullPointerException from the session update is printed
                                    // rather than allowed to crash the callback.
                                    app.setUserInfo(respone.getUserSimple());
                                } catch (NullPointerException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Has two modes. With a passed userInfo it uses the "details" title, hides the arrows and
     * makes the rows unclickable. Otherwise it reads the session, uses the "modify" title and
     * routes row taps to onClick. A null avatar, nickname or signature leaves the layout's default
     * content in place.
     */
    protected void bindProfile() {

        String profile = null;
        String nickName = null;
        String boxId = null;
        String authName = null;
        String authType = null;
        String authTypeName = null;
        String signature = null;
        boolean authed = false;


        if (userInfo != null) { // 他人用户信息
            setActionBarTitle(getResources().getString(R.string.user_details));
            profile = userInfo.getAvatarUrl();
            nickName = userInfo.getNickName();
            // The id is always written as text; in own mode it is the session login id.
            boxId = String.valueOf(userInfo.userId);
            authed = userInfo.isAuthed();
            if (authed) {
                authName = userInfo.authTypeImgUrl;
                authTypeName = userInfo.getUserAuth();
            }
            signature = userInfo.getSignature();

            findViewById(R.id.profile_enter).setVisibility(View.GONE);
            findViewById(R.id.nickname_enter).setVisibility(View.GONE);
            findViewById(R.id.signature_enter).setVisibility(View.GONE);
            findViewById(R.id.user_profile_layout).setClickable(false);
            findViewById(R.id.user_nickname_layout).setClickable(false);
            findViewById(R.id.user_signature_layout).setClickable(false);

        } else {
            setActionBarTitle(getResources().getString(R.string.user_details_modify));
            MyApplication app = (MyApplication) getApplication();
            profile = app.getAvatarUrl();
            nickName = app.getNickName();
            boxId = String.valueOf(app.getLoginUserId());
            authed = app.isAuthed();
            if (authed) {
                authName = app.authTypeImgUrl;
                authTypeName = app.getUserAuth();
            }

            signature = app.getSignature();
            findViewById(R.id.user_profile_layout).setOnClickListener(this);
            findViewById(R.id.user_nickname_layout).setOnClickListener(this);
            findViewById(R.id.user_signature_layout).setOnClickListener(this);
        }

        // The avatar loads with a zero-radius rounded transform, and user_profile_default is shown
        // while it loads or if loading fails.
        if (profile != null) {
            ImageLoader.loadImage(this, profile, avatarView,
                    null, new ImageLoader.RoundedCornersTransformation(0.0F),getResources()
                            .getDrawable(R.drawable.user_profile_default) , null);
        }
        if (nickName != null) {
            nicknameView.setText(nickName);
        }

        TextView boxIdTxt = (TextView)findViewById(R.id.box_id);
        boxIdTxt.setText(boxId);
        if (authed ) {
            if (!StringUtil.isEmpty(authName)) {
            }
            if (!StringUtil.isEmpty(authTypeName)) {
            }
        }
        if (signature != null) {
            signatureView.setText(signature);
        }

    }

    /**
     * A canceled result is ignored and super is not called. Request 1 crops the picked content
     * URI. Request 2 reads the camera file, registers it with MediaStore to get a content URI, and
     * crops that. Request 3 decodes the crop output and uploads it. super runs only on paths that
     * reach a break.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        File outFile;
        Bitmap bitmap;
        if (resultCode != RESULT_CANCELED) {
            switch (requestCode) {
                case 1:
                    // An album pick without data, or without a data URI, does nothing more.
                    if (data != null && data.getData() != null) {
                        cropImage(data.getData());
                    }
                    break;
                case 2:
                    outFile = new File(Environment.getExternalStorageDirectory(),
                            "mctools/user/mc_box_tmp");
                    if (outFile.exists()) {
                        bitmap = BitmapFactory.decodeFile(outFile.getAbsolutePath());
                        if (bitmap != null) {
                            // insertImage returns the new image's URI as a string; a null or empty
                            // result skips cropping but still breaks to super.
                            String cropImageUrl = MediaStore.Images.Media.insertImage(
                                    getContentResolver(), bitmap, "", "");
                            if (!StringUtil.isEmpty(cropImageUrl)) {
                                cropImage(Uri.parse(cropImageUrl));
                            }
                            break;
                        }
                    }
                    // Reached when the camera file is missing or cannot be decoded, so the method
                    // returns without calling super.
                    return;
                case 3:
                    outFile = new File(Environment.getExternalStorageDirectory(),
                            "mctools/user/profile");
                    if (outFile.exists()) {
                        // Decoded before uploading so the bitmap can be shown locally once the
                        // server confirms the change.
                        pendingAvatar = BitmapFactory.decodeFile(outFile.getAbsolutePath());

                        if(pendingAvatar != null){
                            uploadAvatar(outFile.getAbsolutePath());
                            break;
                        }
                        // Returns without uploading when the crop file exists but cannot be
                        // decoded.
                        return;
                    }else{
                        // A missing crop output file shows a fixed failure toast.
                        ToastUtil.showToast(getApplicationContext(), "头像设置失败");
                        return;
                    }
                default:
                    break;
            }
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onClick(View v) {
        // Ids not listed here are ignored.
        switch (v.getId()) {
            case R.id.user_logout_btn:
                showLogoutDialog();
                break;
            case R.id.user_profile_layout:
                showAvatarPicker();
                break;
            case R.id.user_nickname_layout:
                showEditDialog("nickname");
                break;
            case R.id.user_signature_layout:
                showEditDialog("signature");
                break;
        }
    }

    //显示退出对话框
    protected void showLogoutDialog() {

        logoutSheet = new ActionSheet(this);
        logoutSheet.showConfirm(getResources().getString(R.string.user_logout_tip), getResources().getString(R.string.confirm), new ActionSheetListener.ActionSheetCallback<Integer>() {
            @Override
            public void onItemSelected(Integer type) {
                if (type == 0) {
                    logout();
                }
                logoutSheet.dismiss();
            }
        });
    }

    //退出登录
    protected void logout() {
        String qqOpenid = ((MyApplication) getApplication()).getQqId();
        if (!StringUtil.isEmpty(qqOpenid)) {
            final Tencent mTencent = Tencent.createInstance("YOUR_QQ_APP_ID",
                    this);
            mTencent.logout(this);
        }
        MyApplication app = ((MyApplication) getApplication());
        app.logout(this);
        finish();
    }

    //显示设置头像
    protected void showAvatarPicker() {
        LayoutInflater inflater = LayoutInflater.from(this);
        View view = inflater.inflate(R.layout.input_layout_profile, null);
        final Dialog dialog = new Dialog(this, R.style.loading_dialog);
        view.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        view.findViewById(R.id.take_photo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // EXTRA_OUTPUT makes the camera write to mctools/user/mc_box_tmp, the same file
                // that request 2 reads. The directory is created first so that path can be
                // written.
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                File dir = new File(Environment.getExternalStorageDirectory(),
                        "mctools/user");
                if (!dir.exists()) {
                    dir.mkdirs();
                }
                File outFile = new File(dir, "mc_box_tmp");
                intent.putExtra(MediaStore.EXTRA_OUTPUT,
                        Uri.fromFile(outFile));
                try {
                    // An ActivityNotFoundException is swallowed, so the tap then only closes the
                    // dialog.
                    startActivityForResult(intent, 2);
                } catch (ActivityNotFoundException e) {
                }
                dialog.dismiss();
            }
        });

        view.findViewById(R.id.take_album).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Picks from external images; the result comes back as request 1 with a content
                // URI.
                Intent intent = new Intent(Intent.ACTION_PICK, null);
                intent.setDataAndType(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        "image/*");
                try {
                    startActivityForResult(intent, 1);
                } catch (ActivityNotFoundException e) {
                }
                dialog.dismiss();
            }
        });
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);
        dialog.setContentView(view, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        dialog.show();
    }

    // 更新昵称
    private void updateNickname(final String nickname) {
        if (MyApplication.getInstance().getNickName() == null
                || !MyApplication.getInstance().getNickName().equals(nickname)) {
            if (!NetToolUtil.isNetworkAvailable(UserSettings.this)) {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.connect_net),
                        Toast.LENGTH_SHORT).show();
            } else {

                // The first argument passes the gift-ticket flag, matching the parameter shape
                // built by buildNicknameParams.
                ApiHolder.getUserApi().updateNickname(
                        nicknameProp,
                        new ApiCallback2<LoginRespone>() {

                            @Override
                            public void onApiSuccess(LoginRespone response) {
                                handleResponse(response);
                            }

                            @Override
                            public boolean isCanceled() {
                                return isFinishing();
                            }

                            @Override
                            public void onApiFailure(int code, String message) {
                                if (!isFinishing()) {
                                    Toast.makeText(getApplicationContext(),
                                            message, Toast.LENGTH_SHORT)
                                            .show();
                                }
                            }

                            void handleResponse(final LoginRespone respone) {
                                // Reset before the finishing check, so any later nickname edit on
                                // this screen is sent without the ticket.
                                nicknameProp = false;
                                if (!isFinishing()) {
                                    if (respone == null) {
                                        Toast.makeText(getApplicationContext(),
                                                getResources().getString(R.string.user_login_setting_fail), Toast.LENGTH_SHORT)
                                                .show();
                                    } else if (respone.getCode() == 200) {
                                        // A null result or null inner user throws here; the
                                        // exception is caught and printed, and no toast is shown.
                                        try {
                                            saveUserInfo(respone.getResult().getUserSimple());
                                            syncUserInfo();
                                            nicknameView.setText(respone.getResult().getUserSimple().getNickName());
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }

                                    } else {
                                        Toast.makeText(getApplicationContext(),
                                                respone.getMsg(), Toast.LENGTH_SHORT)
                                                .show();
                                    }
                                }
                            }
                        }, buildNicknameParams(nickname));
            }
        }
    }

    /**
     * Builds alternating key/value pairs. For example, giftId 42 and "abc" give {"ticketId", 42,
     * "nickName", "abc"}; without the flag it gives {"nickName", "abc"}.
     */
    private Object[] buildNicknameParams(final String nickname) {
        if (nicknameProp) {
            return new Object[] {"ticketId", giftId, "nickName", nickname};
        } else {
            return new String[] {"nickName", nickname};
        }
    }

    /**
     * Uploads the cropped file to the session's bucket under a time- and user-based key. Success
     * passes the key on to updateAvatarUrl; failure is only logged, and a null path does nothing.
     */
    private void uploadAvatar(String path){

        if(path!=null){
            // The slashes in the pattern split the time into nested path segments, for example
            // HHmmss gives 090507 at 09:05:07.
            SimpleDateFormat format = new SimpleDateFormat("yyyyMM/dd/HHmmss", Locale.ENGLISH);
            // Concatenating with "" turns the numeric login id into the file name part, so id 1001
            // gives "1001.jpg".
            String uid = MyApplication.getInstance().getLoginUserId() + "";
            String partName = format.format(new Date().getTime());
            String bucketName = MyApplication.getInstance().getBucketName();
            // The key has the form "sylavio/face/<yyyyMM>/<dd>/<HHmmss>/<uid>.jpg". The time parts
            // come from the path pattern above.
            String objectKey = String.format(Locale.ENGLISH, "%s/%s/%s.jpg", "sylavio/face", partName, uid);

            OssUploader.getInstance().upload(bucketName, objectKey, path, new OssUploader.UploadListener(){
                @Override
                public void onProgress(int id, String objectKey, String filePath, int progress, int tag) {
                    Log.d("onUploadProgress", "token:" + id + "progress:" + progress);
                }

                @Override
                public void onSuccess(int id, String objectKey, String filePath, String url, int tag) {
                    Log.e("onUploadComplete","token:"+id+"url:"+url);
                    // The server receives the object key rather than the returned URL.
                    updateAvatarUrl(objectKey);
                }

                @Override
                public void onFailure(int id, String objectKey, String filePath, String msg, int tag) {
                    Log.e("onUploadFailed","token:"+id+"url:"+ "");
                }
            }, 0);
        }
    }

    /**
     * Stores the uploaded object key as "avatarUrl". On code 200 it saves the returned user,
     * re-syncs and shows the server message. Any other code or a failure only shows a toast, and
     * the old avatar stays on screen.
     */
    private void updateAvatarUrl(final String objectKey){
        if (!NetToolUtil.isNetworkAvailable(UserSettings.this)) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.connect_net),
                    Toast.LENGTH_SHORT).show();
        } else {
            ApiHolder.getUserApi().updateFace(new ApiCallback2<LoginRespone>() {
                @Override
                public void onApiSuccess(LoginRespone response) {
                    handleResponse(response);
                }

                @Override
                public boolean isCanceled() {
                    return isFinishing();
                }

                @Override
                public void onApiFailure(int code, String message) {
                    if (!isFinishing()) {
                        Toast.makeText(getApplicationContext(),
                                message, Toast.LENGTH_SHORT)
                                .show();
                    }
                }

                void handleResponse(final LoginRespone respone) {
                    if (!isFinishing()) {
                        if (respone == null) {
                            Toast.makeText(getApplicationContext(),
                                    getResources().getString(R.string.user_login_setting_fail), Toast.LENGTH_SHORT)
                                    .show();
                        } else if (respone.getCode() == 200) {
                            try {
                                saveUserInfo(respone.getResult().getUserSimple());
                                syncUserInfo();
                                Toast.makeText(getApplicationContext(),
                                        respone.getMsg(), Toast.LENGTH_SHORT)
                                        .show();

                                // When avatarReviewMode is 1, the new image is not shown locally
                                // and pendingAvatar stays set.
                                if(MyApplication.avatarReviewMode!=1) {
                                    applyNewAvatar();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        } else {
                            Toast.makeText(getApplicationContext(),
                                    respone.getMsg(), Toast.LENGTH_SHORT)
                                    .show();
                        }
                    }
                }
            }, "avatarUrl", objectKey);
        }
    }

    // 更新签名
    protected void updateSignature(String sign) {

        if (MyApplication.getInstance().getSignature() == null
                || !MyApplication.getInstance().getSignature().equals(sign)) {
            if (!NetToolUtil.isNetworkAvailable(UserSettings.this)) {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.connect_net),
                        Toast.LENGTH_SHORT).show();
            } else {
                Object[] params = new Object[] {"signature", sign};

                ApiHolder.getUserApi().updateSignature(
                        new ApiCallback2<LoginRespone>() {

                            @Override
                            public void onApiSuccess(LoginRespone response) {
                                handleResponse(response);
                            }

                            @Override
                            public boolean isCanceled() {
                                return isFinishing();
                            }

                            @Override
                            public void onApiFailure(int code, String message) {
                                if (!isFinishing()) {
                                    Toast.makeText(getApplicationContext(),
                                            message, Toast.LENGTH_SHORT)
                                            .show();
                                }
                            }

                            void handleResponse(final LoginRespone respone) {
                                if (!isFinishing()) {
                                    if (respone == null) {
                                        Toast.makeText(getApplicationContext(),
                                                getResources().getString(R.string.user_login_setting_fail), Toast.LENGTH_SHORT)
                                                .show();
                                    } else if (respone.getCode() == 200) {

                                        saveUserInfo(respone.getResult().getUserSimple());
                                        signatureView.setText(respone.getResult().getUserSimple().getSignature());
                                    } else {
                                        Toast.makeText(getApplicationContext(),
                                                respone.getMsg(), Toast.LENGTH_SHORT)
                                                .show();

                                    }
                                }
                            }
                        }, params);
            }

        }
    }

    /**
     * Updates an extended profile property identified by the numeric propName, for the logged-in
     * uid. The dialog's "school" type uses 2. A failure shows the server message, or a fixed text
     * when the message is null. On code 200 it only saves the returned user.
     */
    protected void updateUserSetting(final int propName, final String content) {

        if (!NetToolUtil.isNetworkAvailable(UserSettings.this)) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.connect_net),
                    Toast.LENGTH_SHORT).show();
        } else {
            final long uid = MyApplication.getInstance().getLoginUserId();
            ApiHolder.getUserApi().updateExtInfo(propName, uid, content,
                    new ApiCallback2<LoginRespone>() {

                        @Override
                        public void onApiSuccess(LoginRespone response) {
                            handleResponse(response);
                        }

                        @Override
                        public boolean isCanceled() {
                            return isFinishing();
                        }

                        @Override
                        public void onApiFailure(int code, String message) {
                            if(!isFinishing()){
                                if (message != null) {
                                    Toast.makeText(getApplicationContext(),
                                            message, Toast.LENGTH_SHORT)
                                            .show();
                                } else {
                                    Toast.makeText(getApplicationContext(),
                                            "设置失败", Toast.LENGTH_SHORT)
                                            .show();
                                }
                            }
                        }

                        void handleResponse(final LoginRespone respone) {
                            if(!isFinishing()){
                                if (respone == null) {
                                    Toast.makeText(getApplicationContext(),
                                            "设置失败", Toast.LENGTH_SHORT)
                                            .show();
                                } else if (respone.getCode() == 200) {
                                    saveUserInfo(respone.getResult().getUserSimple());
                                    if (3 != propName && 2 == propName) {
                                    }
                                } else {
                                    Toast.makeText(getApplicationContext(),
                                            respone.getMsg(), Toast.LENGTH_SHORT)
                                            .show();

                                }
                            }
                        }
                    });
        }

    }

    /**
     * Asks a crop activity for a square 1:1 image scaled to 150x150 and written to
     * mctools/user/profile. With return-data false the image is not in the result intent, so
     * request 3 reads that file. With no crop handler nothing happens.
     */
    public void cropImage(Uri uri) {
        // 裁剪图片意图
        File dir = new File(Environment.getExternalStorageDirectory(),
                "mctools/user");
        // Created first so the crop output path exists.
        if (!dir.exists()) {
            dir.mkdirs();
        }
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", 150);
        intent.putExtra("outputY", 150);
        File file = new File(Environment.getExternalStorageDirectory(),
                "mctools/user/profile");
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
        intent.putExtra("return-data", false);
        try {
            startActivityForResult(intent, 3);
        } catch (ActivityNotFoundException e) {
        }

    }


    /**
     * Rounds the pending bitmap into a circle. Only if the view accepts it is the old
     * currentAvatar recycled and ownership moved; on failure pendingAvatar keeps the round bitmap.
     */
    private void applyNewAvatar() {
        pendingAvatar = CommonUtils.toCircleBitmap(pendingAvatar);
        if (CommonUtils.setBitmapSafely(avatarView, pendingAvatar)) {
            // The old bitmap is recycled only after the new one is on the view, so the view never
            // shows a recycled bitmap.
            CommonUtils.recycleBitmap(currentAvatar);
            currentAvatar = pendingAvatar;
            pendingAvatar = null;
        }
    }

    /**
     * Every successful update response funnels through here to replace the session's user.
     */
    protected void saveUserInfo(final UserInfo user){
        MyApplication app = ((MyApplication) getApplication());
        app.setUserInfo(user);
    }

    /**
     * Dismisses the logout sheet so it does not outlive the activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (logoutSheet != null) {
            logoutSheet.dismiss();
        }

    }

    /**
     * Builds the input dialog for setType "signature", "nickname" or "school". Every type other
     * than "signature" gets the 35dp editor, prefilled from nicknameView and capped at width 24.
     * The watchers undo any edit that goes over the cap.
     */
    public void showEditDialog(final String setType) {
        LayoutInflater inflater = LayoutInflater.from(this);
        View view = inflater.inflate(R.layout.input_layout, null);
        TextView instTxt = (TextView) view.findViewById(R.id.instruction_txt);
        TextView instTxt2 = (TextView) view.findViewById(R.id.instruction_txt2);
        inputEdit = (EditText) view.findViewById(R.id.input_str);
        if ("signature".equals(setType)) {
            instTxt.setText("修改你的签名");
            instTxt2.setText("（不超过30汉字、2个字母或数字算一个汉字）");
            String signature = signatureView.getText().toString();
            int length = signature.length();
            // Cuts the prefill from the end one char at a time until its width is at most 60; for
            // example, 35 CJK chars (width 70) become 30 (width 60).
            while(true){
                if(getTextWidth(signature)>60){
                    length--;
                    signature = signature.substring(0,length);
                } else{
                    break;
                }
            }
            inputEdit.setText(signature);
            inputEdit.addTextChangedListener(new TextWatcher() {

                @Override
                public void onTextChanged(CharSequence s, int start, int before,
                                          int count) {

                }

                @Override
                public void beforeTextChanged(CharSequence s, int start,
                                              int count, int after) {
                    previousText = s.toString();
                }

                @Override
                public void afterTextChanged(Editable s) {
                    int length = getTextWidth(s);
                    // Width 60 means 30 CJK chars or 60 other chars; a longer edit is undone to
                    // the snapshot and a toast is shown.
                    if (length > 60) {
                        inputEdit.setText(previousText);
                        Toast.makeText(getApplicationContext(),
                                getResources().getString(R.string.user_setting_signature_more_tip), Toast.LENGTH_SHORT)
                                .show();

                    }

                }
            });

        } else {
            RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) inputEdit.getLayoutParams();
            // The 35dp height is converted to pixels for this device.
            param.height = DensityUtil.dpToPx(this, 35);
            inputEdit.setText(nicknameView.getText());
            inputEdit.addTextChangedListener(new TextWatcher() {

                @Override
                public void onTextChanged(CharSequence s, int start, int before,
                                          int count) {

                }

                @Override
                public void beforeTextChanged(CharSequence s, int start,
                                              int count, int after) {
                    previousText = s.toString();
                }

                @Override
                public void afterTextChanged(Editable s) {
                    int length = getTextWidth(s);
                    // Width 24 allows 12 CJK chars or 24 other chars.
                    if (length > 24) {
                        inputEdit.setText(previousText);
                        Toast.makeText(getApplicationContext(),
                                getResources().getString(R.string.user_login_setting_nickname_tip_more), Toast.LENGTH_SHORT)
                                .show();
                    }

                }
            });
        }
        // Puts the cursor after the prefilled text.
        inputEdit.setSelection(inputEdit.getText().length());
        final Dialog dialog = new Dialog(this, R.style.loading_dialog);
        view.findViewById(R.id.twice_cancle).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        view.findViewById(R.id.twice_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Line breaks are removed only from the signature; the school and nickname
                // branches read the raw editor text again.
                String text = ContributeUtil.removeLineBreaks(inputEdit.getText().toString());
                if ("signature".equals(setType)) {
                    updateSignature(text);
                } else if ("school".equals(setType)) {
                    String school = inputEdit.getText().toString();
                    updateUserSetting(2, school);
                } else if ("nickname".equals(setType)) {
                    pendingNickname = inputEdit.getText().toString();
                    // A blank or whitespace-only name keeps the dialog open, because the return
                    // skips the dismiss below.
                    if (pendingNickname.trim().length() < 1) {
                        Toast.makeText(getApplicationContext(),
                                getResources().getString(R.string.user_login_setting_input_nickname), Toast.LENGTH_SHORT)
                                .show();
                        inputEdit.setFocusable(true);
                        inputEdit.requestFocus();
                        return;
                    } else {
                        // validateNickname shows its own toast when it rejects the name.
                        if (!validateNickname(pendingNickname)) {
                            inputEdit.setFocusable(true);
                            inputEdit.requestFocus();
                            return;
                        } else {
                            // The trimmed width must be 6 to 24: "ab1" (3) and two CJK chars (4)
                            // are too short, while three CJK chars (6) pass.
                            int length = getTextWidth(pendingNickname.trim());
                            if (length < 6) {
                                Toast.makeText(getApplicationContext(), getResources().getString(R.string.user_login_setting_nickname_tip_less),
                                        Toast.LENGTH_SHORT).show();
                                return;
                            } else if (length > 24) {
                                Toast.makeText(getApplicationContext(),
                                        getResources().getString(R.string.user_login_setting_nickname_tip_more),
                                        Toast.LENGTH_SHORT).show();
                                return;
                            } else {
                                if (length < 6 || length > 24) {
                                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.user_login_setting_nickname_tip),
                                            Toast.LENGTH_LONG).show();
                                    return;
                                } else {
                                    updateNickname(pendingNickname.trim());

                                }
                            }
                        }
                    }
                }
                // Closes after any branch that did not return, before the request completes.
                dialog.dismiss();
            }
        });
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);
        dialog.setContentView(view, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        dialog.show();
    }

    /**
     * Returns true for null or empty input, leaving emptiness checks to the caller. Otherwise the
     * whole text must be ASCII letters, digits or CJK U+4E00–U+9FA5; "abc_1" fails on the
     * underscore and shows a toast.
     */
    protected boolean validateNickname(CharSequence nickname) {
        if (nickname != null && !"".equals(nickname)) {
            String chr = "^[a-zA-Z0-9\u4E00-\u9FA5]+$";
            Pattern pt = Pattern.compile(chr);
            Matcher matcher = pt.matcher(nickname);
            if (!matcher.matches()) {
                Toast.makeText(getApplicationContext(),
                        getResources().getString(R.string.user_login_setting_input_rule),
                        Toast.LENGTH_SHORT).show();
            } else {
                return true;
            }
        } else {
            return true;
        }
        return false;
    }

    /**
     * Counts 2 for each UTF-16 unit in U+4E00–U+9FA5 and 1 for any other unit, so "ab中" gives 4,
     * and null or empty gives 0. A char outside the BMP spans two units and counts 2.
     */
    protected int getTextWidth(CharSequence text) {
        int length = 0;
        if (text != null && !"".equals(text)) {
            String chr = "[\u4E00-\u9FA5]";
            Pattern pt = Pattern.compile(chr);
            for (int i = 0; i < text.length(); i++) {
                Matcher matcher = pt.matcher(text.charAt(i) + "");
                if (matcher.matches()) {
                    length += 2;
                } else {
                    length += 1;
                }
            }
        }
        return length;
    }
}
