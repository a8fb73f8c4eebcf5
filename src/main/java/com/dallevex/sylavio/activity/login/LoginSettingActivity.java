/*
 * Lets a user finish signing in by setting a nickname and an avatar. onCreate prefills the
 * nickname and either shows the given avatar or fetches a third-party image, saves it to a file,
 * shows it as a circle and posts to uploadHandler, which runs uploadAvatar. An avatar picked in
 * the dialog goes from camera or gallery to the system crop screen, then to onActivityResult,
 * which uploads the cropped file; a finished upload sends its object key to updateAvatarUrl. The
 * complete button runs onCompleteClick's checks before submitNickname, whose success saves the
 * user and closes the screen. Picker, crop and result handling share fixed file paths on external
 * storage.
 */
package com.dallevex.sylavio.activity.login;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.dallevex.sylavio.MyApplication;
import com.dallevex.sylavio.R;
import com.dallevex.sylavio.activity.base.BaseActionBarActivity;
import com.dallevex.sylavio.oss.OssUploader;
import com.sylavio.app.api.ApiHolder;
import com.sylavio.app.util.CommonUtils;
import com.sylavio.app.util.AppCommonUtil;
import com.sylavio.app.util.ImageLoader;
import com.sylavio.core.api.ApiCallback2;
import com.sylavio.core.cache.LogCache;
import com.sylavio.model.entity.loginentity.LoginRespone;
import com.sylavio.model.entity.loginentity.UserInfo;
import com.sylavio.util.AnalyticsUtil;
import com.sylavio.util.NetToolUtil;
import com.sylavio.util.StringUtil;
import com.sylavio.util.ToastUtil;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LoginSettingActivity extends BaseActionBarActivity {
    EditText nicknameEdit;
    ImageView profileImage;
    Button completeButton;

    /**
     * Set from the "headurl" extra and replaced by the URL the server returns once updateAvatarUrl
     * succeeds.
     */
    String avatarUrl;
    /**
     * Nickname passed in by the caller; it prefills the input, and onCompleteClick closes the
     * screen without a request when it is left unchanged.
     */
    String username;
    /**
     * Text from before the latest edit, kept so that an edit pushing the length past 24 can be
     * undone.
     */
    CharSequence previousText;
    String nickname;

    String thirdPartyHeadUrl;
    // Picasso keeps its targets weakly: the screen holds the one that uploads the third-party avatar
    ImageLoader.ImageTarget thirdPartyHeadTarget;
    /**
     * Circle-cropped bitmap shown in profileImage, whether it came from the third-party URL or
     * from the server after an avatar update.
     */
    Bitmap profileBitmap;

    /**
     * The decoded crop result, used only to check that the crop file is readable before its path
     * is uploaded.
     */
    Bitmap avatarBitmap;
    /**
     * Path of the saved, uncropped third-party avatar, read by uploadHandler when it starts the
     * upload.
     */
    String localProfilePath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.login_next);
        setActionBarTitle(getString(R.string.user_login_setting));

        nicknameEdit = (EditText) findViewById(R.id.nickname_edit);
        profileImage = (ImageView) findViewById(R.id.user_profile);

        avatarUrl = getIntent().getStringExtra("headurl");
        username = getIntent().getStringExtra("username");
        thirdPartyHeadUrl = getIntent().getStringExtra("thirdHeadUrl");

        // Because the watcher is attached before the prefill below, a prefilled name longer than
        // 24 units is replaced with the previous, empty text. Setting text in afterTextChanged
        // fires the watcher again, but the restored text is within the limit, so it does not
        // repeat.
        nicknameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
                previousText = s.toString();
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }

            @Override
            public void afterTextChanged(Editable etd) {
                if (getNicknameLength(etd) > 24) {
                    nicknameEdit.setText(previousText);
                    Toast.makeText(
                            getApplicationContext(),
                            getResources().getString(
                                    R.string.user_login_setting_nickname_tip_more),
                            Toast.LENGTH_SHORT).show();
                }
            }
        });

        // A third-party URL takes precedence over avatarUrl, and only that branch uploads an
        // avatar by itself; avatarUrl is only displayed.
        if (!StringUtil.isEmpty(thirdPartyHeadUrl)) {
            ImageLoader.loadTarget(this, thirdPartyHeadUrl, thirdPartyHeadTarget = new ImageLoader.ImageTarget() {
                @Override
                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom loadedFrom) {
                    if(bitmap != null) {
                        LogCache.getInstance().append("loginbyqq", "get qq profile -onBitmapLoaded bitmap != null");
                        LogCache.getInstance().flush();
                        profileBitmap = bitmap;
                        // The file is written before circling, so the upload gets the square
                        // original rather than the circular display copy.
                        File localFile = CommonUtils.saveBitmapToFile(profileBitmap, "profile");
                        localProfilePath = localFile.getAbsolutePath();
                        profileBitmap = CommonUtils.toCircleBitmap(profileBitmap);
                        CommonUtils.setBitmapSafely(profileImage, profileBitmap);

                        // Message 5 makes uploadHandler call uploadAvatar with localProfilePath,
                        // which was set just above, so the order of these steps matters.
                        uploadHandler.sendEmptyMessage(5);
                    }else{
                        LogCache.getInstance().append("loginbyqq", "get qq profile -onBitmapLoaded bitmap == null");
                        LogCache.getInstance().flush();
                        Toast.makeText(getApplicationContext(), R.string.user_setting_get_qq_profile_fail, Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onBitmapFailed(Drawable errorDrawable) {
                }

                @Override
                public void onPrepareLoad(Drawable placeHolderDrawable) {
                }
            });
        } else if (!StringUtil.isEmpty(avatarUrl)) {
            ImageLoader.loadProfile(this, avatarUrl, profileImage, null);
        }
        if (!StringUtil.isEmpty(username)) {
            // 设置输入框内容
            nicknameEdit.setText(username);
        }

        profileImage.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showAvatarPicker();
            }
        });

        completeButton = (Button) findViewById(R.id.login_setting_complete);
        completeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onCompleteClick();
            }
        });
    }

    /**
     * Null or empty text passes. Any other text must consist only of ASCII letters, digits and CJK
     * ideographs U+4E00 to U+9FA5, so "ab12" passes while "ab 12" fails and shows the rule toast.
     * Nothing is trimmed here, so leading or trailing spaces fail too.
     */
    protected boolean isValidNickname(CharSequence nickname) {
        boolean result = true;
        if (nickname == null || "".equals(nickname)) {
            result = true;
        } else {
            Pattern pattern = Pattern.compile("^[a-zA-Z0-9\u4E00-\u9FA5]+$");
            Matcher matcher = pattern.matcher(nickname);
            if (!matcher.matches()) {
                result = false;
                Toast.makeText(
                        getApplicationContext(),
                        getResources().getString(
                                R.string.user_login_setting_input_rule),
                        Toast.LENGTH_SHORT).show();
            }
        }
        return result;
    }

    /**
     * 获取昵称长度，汉字按2计算
     */
    protected int getNicknameLength(CharSequence nickname) {
        int length = 0;
        if (nickname == null || "".equals(nickname)) {
            length = 0;
        } else {
            Pattern pattern = Pattern.compile("[\u4E00-\u9FA5]");
            // Each character is tested on its own against the ideograph range; "abc" followed by
            // two ideographs counts 1+1+1+2+2 = 7.
            for (int i = 0; i < nickname.length(); i++) {
                Matcher matcher = pattern.matcher(nickname.charAt(i) + "");
                if (matcher.matches()) {
                    length += 2;
                } else {
                    length++;
                }
            }
        }
        return length;
    }

    /**
     * Builds a full-screen dialog with cancel, camera and album buttons that can be dismissed by
     * touching outside. Each action button closes the dialog whether or not an app took the
     * intent.
     */
    protected void showAvatarPicker() {
        View root_view = LayoutInflater.from(this).inflate(R.layout.input_layout_profile, null);
        final Dialog dialog = new Dialog(this, R.style.loading_dialog);
        root_view.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        root_view.findViewById(R.id.take_photo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intentFromCapture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // The camera writes to mctools/user/mc_box_tmp on external storage, and
                // onActivityResult case 2 reads the same path, so both must change together.
                File path = new File(Environment.getExternalStorageDirectory(), "mctools/user");
                if (!path.exists()) {
                    path.mkdirs();
                }
                File file = new File(path, "mc_box_tmp");

                intentFromCapture.putExtra(MediaStore.EXTRA_OUTPUT,
                        Uri.fromFile(file));
                try {
                    // Request code 2 routes the result to the camera branch of onActivityResult;
                    // if no camera app exists, nothing happens.
                    startActivityForResult(intentFromCapture, 2);
                } catch (ActivityNotFoundException e) {

                }

                dialog.dismiss();
            }
        });

        root_view.findViewById(R.id.take_album).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intentFromGallery = new Intent("android.intent.action.PICK", null);
                intentFromGallery.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                try {
                    // Request code 1 routes the picked image's URI to cropImage through
                    // onActivityResult.
                    startActivityForResult(intentFromGallery, 1);
                } catch (ActivityNotFoundException e) {

                }

                dialog.dismiss();
            }
        });

        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);

        dialog.setContentView(root_view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        dialog.show();
    }

    /**
     * Sends the nickname. On code 200 with a user attached, it saves the user, logs the login
     * event, starts the "com.dallevex.sylavio.loginsuc" action and closes this screen.
     */
    private void submitNickname(final String nickname) {

        if (!NetToolUtil.isNetworkAvailable(this)) {
            Toast.makeText(getApplicationContext(),
                    getResources().getString(R.string.connect_net), Toast.LENGTH_SHORT)
                    .show();
            return;
        }
        // Passed to updateNickname as trailing arguments, a key followed by its value.
        Object[] property = {"nickName", nickname};

        ApiHolder.getUserApi().updateNickname(false, new ApiCallback2<LoginRespone>() {

            @Override
            public void onApiSuccess(final LoginRespone data) {
                if (!isFinishing()) {
                    try {
                        if (data == null) {
                            Toast.makeText(
                                    getApplicationContext(),
                                    getResources().getString(
                                            R.string.user_login_setting_fail),
                                    Toast.LENGTH_SHORT).show();
                        } else {
                            // A non-null response restores the complete button before its code is
                            // checked, so a rejected name can be edited and sent again.
                            completeButton.setClickable(true);
                            completeButton.setText(getString(R.string.online_regist_finish_btn));
                            if (data.getCode() != 200) {
                                Toast.makeText(
                                        getApplicationContext(),
                                        data.getMsg(),
                                        Toast.LENGTH_SHORT).show();
                                return;
                            }
                            // With code 200 but no user attached, nothing further happens and the
                            // screen stays open.
                            if (data.getResult() != null
                                    && data.getResult().getUserSimple() != null) {
                                UserInfo info = data.getResult()
                                        .getUserSimple();

                                saveUserInfo(info);

                                //登录成功
                                Map<String, String> params = new HashMap<>();
                                params.put("loginType", MyApplication.getInstance().getLoginType());
                                AnalyticsUtil
                                        .logEventWithParams(LoginSettingActivity.this, "user_login_sucess",
                                                params);

                                Intent intent = new Intent("com.dallevex.sylavio.loginsuc");
                                intent.putExtra("loginRespone", data);
                                startActivity(intent);
                                finish();
                            }

                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public boolean isCanceled() {
                // Tied to isFinishing, like the checks in both result branches, so a closing
                // screen counts as canceled.
                return isFinishing();
            }

            @Override
            public void onApiFailure(int code, String msg) {
                if (!isFinishing()) {
                    // A failure only restores the button and shows no message.
                    completeButton.setClickable(true);
                    completeButton.setText(getResources().getString(
                            R.string.online_regist_finish_btn));
                }
            }
        }, property);
    }

    /**
     * A null path uploads nothing. The object key is
     * sylavio/face/<yyyyMM>/<dd>/<HHmmss>/<userId>.jpg, so user 42 gives
     * sylavio/face/<yyyyMM>/<dd>/<HHmmss>/42.jpg. An upload failure is ignored without notice.
     */
    private void uploadAvatar(String localPath) {
        if (localPath != null) {
            // Locale.ENGLISH keeps the date digits ASCII, so the object key has the same form
            // whatever the device locale.
            final SimpleDateFormat formatter = new SimpleDateFormat("yyyyMM/dd/HHmmss", Locale.ENGLISH);
            String strId = MyApplication.getInstance().getLoginUserId() + "";
            final String now = formatter.format(System.currentTimeMillis());
            final String bucketName = MyApplication.getInstance().getBucketName();
            final String objectKey = String.format(Locale.ENGLISH, "%s/%s/%s.jpg", "sylavio/face", now, strId);
            OssUploader.getInstance().upload(bucketName, objectKey, localPath, new OssUploader.UploadListener() {

                @Override
                public void onProgress(int id, String key, String path, int progress, int tag) {
                    //  uploading...
                    Log.d("onUploadProgress", "token:" + id + "progress:" + progress);
                }

                @Override
                public void onFailure(int id, String key, String path, String msg, int tag) {
                    // upload failed

                }

                @Override
                public void onSuccess(int id, String key, String path, String url, int tag) {
                    Log.e("onUploadComplete", "token:" + id + "url:" + url);
                    // The object key, not the returned URL, goes to the server; the server answers
                    // with the avatar URL that is then displayed.
                    updateAvatarUrl(key);
                }
            }, 0);
        }
    }

    /**
     * Sends objectKey to the server as the "avatarUrl" field. On code 200 it shows the server
     * message, then loads the attached user's avatar URL into profileImage as a circle and saves
     * that user. Other codes show the server message, and a null response shows the generic
     * failure text. Without a network it only shows the connection toast.
     */
    private void updateAvatarUrl(final String objectKey) {
        if (!NetToolUtil.isNetworkAvailable(LoginSettingActivity.this)) {
            Toast.makeText(getApplicationContext(),
                    getResources().getString(R.string.connect_net), Toast.LENGTH_SHORT)
                    .show();
            return;
        }

        ApiHolder.getUserApi().updateFace(new ApiCallback2<LoginRespone>() {

            @Override
            public void onApiSuccess(final LoginRespone data) {
                if (!isFinishing()) {
                    if (data == null) {
                        Toast.makeText(
                                getApplicationContext(),
                                getResources().getString(R.string.user_login_setting_fail),
                                Toast.LENGTH_SHORT).show();
                    } else {
                        if (data.getCode() == 200) {
                            Toast userConsToast = Toast.makeText(getApplicationContext(),
                                    data.getMsg(), Toast.LENGTH_SHORT);
                            userConsToast.show();
                            // A 200 without a user shows the toast but neither changes the
                            // displayed avatar nor saves anything.
                            if (data.getResult() == null || data.getResult().getUserSimple() == null) {
                                return;
                            }
                            avatarUrl = data.getResult().getUserSimple().getAvatarUrl();
                            ImageLoader.loadTarget(LoginSettingActivity.this, avatarUrl, new ImageLoader.ImageTarget() {
                                @Override
                                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom loadedFrom) {
                                    if (bitmap != null) {
                                        profileBitmap = bitmap;
                                        profileBitmap = CommonUtils.toCircleBitmap(profileBitmap);
                                        CommonUtils.setBitmapSafely(profileImage, profileBitmap);
                                    }
                                }

                                @Override
                                public void onBitmapFailed(Drawable errorDrawable) {
                                }

                                @Override
                                public void onPrepareLoad(Drawable placeHolderDrawable) {
                                }
                            });
                            saveUserInfo(data.getResult().getUserSimple());
                        } else {
                            Toast.makeText(getApplicationContext(), data.getMsg(),
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }

            @Override
            public boolean isCanceled() {
                return isFinishing();
            }

            @Override
            public void onApiFailure(int code, String msg) {
                if (!isFinishing()) {
                    Toast userConsToast = Toast.makeText(getApplicationContext(),
                            msg, Toast.LENGTH_SHORT);
                    userConsToast.show();
                }
            }
        }, "avatarUrl", objectKey);

    }

    /**
     * Created as a field on the main thread, so handleMessage runs on the main looper; only what
     * == 5, posted after the third-party avatar is saved, is handled.
     */
    Handler uploadHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 5) {
                uploadAvatar(localProfilePath);
            }
        }
    };

    /**
     * Checks run in order: non-blank text, unchanged name, allowed characters, then a length of 6
     * to 24 units. For example "abcde" counts 5 and gets the too-short toast, while three
     * ideographs count 6 and are submitted. The comparison with username uses the untrimmed text,
     * so adding a trailing space counts as a change.
     */
    protected void onCompleteClick() {
        nickname = nicknameEdit.getText().toString();
        if (nickname == null || nickname.trim().length() < 1) {
            Toast.makeText(
                    getApplicationContext(),
                    getResources().getString(
                            R.string.user_login_setting_input_nickname),
                    Toast.LENGTH_SHORT).show();
            // 输入框获取焦点
            nicknameEdit.setFocusable(true);
            nicknameEdit.requestFocus();
            return;
        }
        // 未修改昵称
        if (nickname.equals(username)) {
            finish();
            return;
        }
        // 检查非法字符
        if (!isValidNickname(nickname)) {
            // 输入框获取焦点
            nicknameEdit.setFocusable(true);
            nicknameEdit.requestFocus();
        } else {
            // Length is measured on the trimmed name, and that trimmed name is what gets sent.
            int nicknameLength = getNicknameLength(nickname.trim());
            if (nicknameLength < 6) {
                Toast.makeText(
                        getApplicationContext(),
                        getResources()
                                .getString(
                                        R.string.user_login_setting_nickname_tip_less),
                        Toast.LENGTH_SHORT).show();}
            else if(nicknameLength > 24){
                Toast.makeText(
                        getApplicationContext(),
                        getResources()
                                .getString(
                                        R.string.user_login_setting_nickname_tip_more),
                        Toast.LENGTH_SHORT).show();
            }
            else if (nicknameLength < 6 || nicknameLength > 24) {
                Toast.makeText(
                        getApplicationContext(),
                        getResources().getString(
                                R.string.user_login_setting_nickname_tip),
                        Toast.LENGTH_LONG).show();
            } else {
                // The button is relabelled and disabled before the request; submitNickname's
                // callbacks re-enable it.
                completeButton.setText(getResources().getString(
                        R.string.user_registering));
                completeButton.setClickable(false);
                submitNickname(nickname.trim());
            }
        }
    }

    /**
     * Handles request codes 1 (gallery), 2 (camera) and 3 (crop). Branches that break reach
     * super.onActivityResult, while branches that return skip it.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any cancelled picker, camera or crop ends here.
        if (resultCode == RESULT_CANCELED) {
            return;
        }
        switch (requestCode) {
            case 1:
                if (data != null) {
                    Uri uri = data.getData();
                    if (uri != null) {
                        cropImage(uri);
                    }
                }
                break;
            case 2:
                // Same file that showAvatarPicker handed to the camera.
                File photoFile = new File(Environment.getExternalStorageDirectory(), "mctools/user/mc_box_tmp");
                if (photoFile.exists()) {
                    Bitmap newBitmap = BitmapFactory.decodeFile(photoFile.getAbsolutePath());
                    if (newBitmap != null) {
                        // Inserting the photo into the media store yields a content URI string,
                        // and the crop screen gets that URI instead of a file URI.
                        String name = MediaStore.Images.Media.insertImage(
                                getContentResolver(), newBitmap, "", "");
                        if (!StringUtil.isEmpty(name)) {
                            cropImage(Uri.parse(name));
                        }
                        break;
                    }
                }
                return;
            case 3:
                // Reads the file cropImage asked the crop screen to write; a missing file means
                // nothing was saved, so a failure toast is shown.
                final File cropFile = new File(Environment.getExternalStorageDirectory(), "mctools/user/profile");

                if (!cropFile.exists()) {
                    ToastUtil.showToast(getApplicationContext(), "头像设置失败");
                    return;
                }

                avatarBitmap = BitmapFactory.decodeFile(cropFile.getAbsolutePath());
                if (avatarBitmap != null) {
                    // Only the cropped file's path is uploaded; the shown image changes later,
                    // when updateAvatarUrl loads the server's URL.
                    uploadAvatar(cropFile.getAbsolutePath());
                    break;
                }

                return;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Asks the system crop screen for a 1:1 crop scaled to 150 by 150 and written to
     * mctools/user/profile. Because return-data is false, the image comes back as that file and
     * not inside the result intent. Request code 3 routes the result to the crop branch. The
     * folder is created first because the camera branch, which also creates it, may never have
     * run; a device without the crop action ignores the request.
     */
    public void cropImage(Uri uri) {
        File path = new File(Environment.getExternalStorageDirectory(), "mctools/user");
        if (!path.exists()) {
            path.mkdirs();
        }
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");

        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", 150);
        intent.putExtra("outputY", 150);
        File cropFile = new File(Environment.getExternalStorageDirectory(), "mctools/user/profile");
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(cropFile));
        intent.putExtra("return-data", false);
        try {
            startActivityForResult(intent, 3);
        } catch (ActivityNotFoundException e) {
        }
    }

    protected void saveUserInfo(UserInfo user) {
        MyApplication m = MyApplication.getInstance();
        // The user is stored before refreshUserInfo runs, so the refresh gets the login user id
        // read after that store.
        m.setUserInfo(user);
        AppCommonUtil.refreshUserInfo(m.getLoginUserId());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
