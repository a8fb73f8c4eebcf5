/*
 * Lets a user edit a community forum's avatar, background image, name, fan nickname, code and
 * description, and opens its admin and blacklist member screens. The Forum object comes from the
 * launching Intent, fills the rows, and is updated in place after each accepted change. Text edits
 * go from onClick to an input dialog, then to a submit method, verifyEditPermission and
 * updateForum. Image edits go from an action sheet to the camera or gallery, then
 * onActivityResult, startCrop, a second onActivityResult, a confirm method, verifyEditPermission,
 * uploadImage and updateForum. Every server path ends in applyForumField, which refreshes both the
 * model and the views.
 */
package com.dallevex.sylavio.activity.community;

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
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dallevex.sylavio.R;
import com.dallevex.sylavio.activity.base.BaseActionBarActivity;
import com.sylavio.app.api.ApiHolder;
import com.sylavio.app.util.ImageLoader;
import com.sylavio.app.widget.actionsheet.ActionSheet;
import com.sylavio.app.widget.actionsheet.ActionSheetListener;
import com.sylavio.core.api.ApiCallback2;
import com.sylavio.model.entity.ContributeImageItem;
import com.sylavio.model.entity.community.Forum;
import com.sylavio.model.entity.community.ForumResult;
import com.sylavio.model.entity.community.PostCanComment;
import com.sylavio.model.result.ContributeUploadImagesResult;
import com.sylavio.netapi.response.ApiResponse;
import com.sylavio.util.CipherUtil;
import com.sylavio.util.NetToolUtil;
import com.sylavio.util.SecretHolder;
import com.sylavio.util.StringUtil;
import com.sylavio.util.ToastUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Request codes for activity results are 1 and 2 for avatar camera and gallery, 3 and 4 for
 * background camera and gallery, and 5 and 6 for the avatar and background crops. Edit types sent
 * to the server are 1 avatar, 2 name, 3 background, 4 nickname, 5 code and 6 description.
 */
public class VFansSettingsActivity extends BaseActionBarActivity implements View.OnClickListener {

    private ImageView avatarImage;
    private ImageView backgroundImage;
    private TextView nameText;
    private TextView nicknameText;
    private TextView codeText;
    private TextView descriptionText;

    /**
     * The single copy of the forum being edited. Dialogs are prefilled from it and applyForumField
     * writes accepted values back, so a reopened dialog shows the latest saved value.
     */
    private Forum forum;
    /**
     * The sheet most recently opened by pickAvatar or pickBackground. Each pick replaces it, and
     * it is dismissed on selection and again in onDestroy.
     */
    private ActionSheet actionSheet;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vfans_settings);
        setActionBarTitle("设置");

        // Null when the extra is absent, in which case showForumInfo leaves every row empty.
        forum = (Forum) getIntent().getSerializableExtra("forum");

        avatarImage = (ImageView) findViewById(R.id.img_vfans_avatars);
        backgroundImage = (ImageView) findViewById(R.id.img_vfans_background);
        nameText = (TextView) findViewById(R.id.tv_vfans_name);
        nicknameText = (TextView) findViewById(R.id.tv_vfans_nickname);
        codeText = (TextView) findViewById(R.id.tv_vfans_code);
        descriptionText = (TextView) findViewById(R.id.tv_vfans_description);

        findViewById(R.id.vfans_avatars_layout).setOnClickListener(this);
        findViewById(R.id.vfans_name_layout).setOnClickListener(this);
        findViewById(R.id.vfans_background_layout).setOnClickListener(this);
        findViewById(R.id.vfans_nickname_layout).setOnClickListener(this);
        findViewById(R.id.vfans_code_layout).setOnClickListener(this);
        findViewById(R.id.vfans_description_layout).setOnClickListener(this);
        findViewById(R.id.vfans_admin_list_layout).setOnClickListener(this);
        findViewById(R.id.vfans_black_list_layout).setOnClickListener(this);

        // Runs only after all views are bound, because it writes into them.
        showForumInfo();
    }

    private void showForumInfo() {
        if (forum != null) {
            // An empty icon URL clears the image. A value starting with "http" is loaded as is,
            // and any other value is treated as a path on the image host and prefixed. For
            // example, "/f/1.png" is loaded from the host plus "/f/1.png".
            if (StringUtil.isEmpty(forum.iconUrl)) {
                avatarImage.setImageBitmap(null);
            } else {
                if (forum.iconUrl.startsWith("http"))
                    ImageLoader.loadImage(this, forum.iconUrl, avatarImage, true);
                else
                    ImageLoader.loadImage(this, "http://images.example" + forum.iconUrl, avatarImage, true);
            }

            // Uses the same empty, absolute and relative rules as the avatar, applied to the
            // background image.
            if (StringUtil.isEmpty(forum.borderImage)) {
                backgroundImage.setImageBitmap(null);
            } else {
                if (forum.borderImage.startsWith("http"))
                    ImageLoader.loadImage(this, forum.borderImage, backgroundImage, true);
                else
                    ImageLoader.loadImage(this, "http://images.example" + forum.borderImage, backgroundImage, true);
            }

            // The member name fills the nickname row, and the subject name fills the code row.
            nameText.setText(forum.name);
            nicknameText.setText(forum.memberName);
            codeText.setText(forum.subjectName);
            descriptionText.setText(forum.brief);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismisses a sheet that may still be showing when the activity is torn down.
        if (actionSheet != null)
            actionSheet.dismiss();
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, Intent data) {
        // A cancelled camera, gallery or crop screen ends the flow here, so nothing is cropped or
        // uploaded.
        if (resultCode == RESULT_CANCELED) {
            return;
        }
        switch (requestCode) {
            // The camera was told through EXTRA_OUTPUT to write vfans_avatars_tmp. The photo is
            // decoded and inserted into MediaStore to get a content Uri that the crop intent can
            // read. A missing or undecodable file returns early and skips the super call.
            case 1: {
                File file = new File(Environment.getExternalStorageDirectory(),
                        "mctools/user/vfans_avatars_tmp");
                if (file.exists()) {
                    Bitmap bitmap;
                    if ((bitmap = BitmapFactory.decodeFile(file.getAbsolutePath())) != null) {
                        final String imageUri = MediaStore.Images.Media.insertImage(
                                getContentResolver(), bitmap, "", "");
                        if (!StringUtil.isEmpty(imageUri)) {
                            startCrop(5, Uri.parse(imageUri));
                        }
                    } else {
                        return;
                    }
                } else {
                    return;
                }
            }
            break;
            // The gallery returns the chosen image's Uri in the result Intent. That Uri is cropped
            // directly as an avatar, with request code 5.
            case 2:
                if (data != null && data.getData() != null) {
                    startCrop(5, data.getData());
                }
                break;
            // This is the background counterpart of case 1. It reads vfans_background_tmp and
            // crops with request code 6.
            case 3: {
                File file = new File(Environment.getExternalStorageDirectory(),
                        "mctools/user/vfans_background_tmp");
                if (file.exists()) {
                    Bitmap bitmap;
                    if ((bitmap = BitmapFactory.decodeFile(file.getAbsolutePath())) != null) {
                        final String imageUri = MediaStore.Images.Media.insertImage(
                                getContentResolver(), bitmap, "", "");
                        if (!StringUtil.isEmpty(imageUri)) {
                            startCrop(6, Uri.parse(imageUri));
                        }
                    } else {
                        return;
                    }
                } else {
                    return;
                }
            }
            break;
            // A gallery pick for the background is cropped directly with request code 6.
            case 4:
                if (data != null && data.getData() != null) {
                    startCrop(6, data.getData());
                }
                break;
            // The crop wrote its output to the vfans_avatars file rather than to the Intent, so
            // confirmAvatar reads the result from disk.
            case 5:
                confirmAvatar();
                break;
            // The background crop output is read from the vfans_background file by
            // confirmBackground.
            case 6:
                confirmBackground();
                break;
        }
        // Reached by every path that breaks out of the switch, but not by the early returns in
        // cases 1 and 3.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View view) {
        // Each text row opens the same dialog with an edit type, a title, no subtitle, the current
        // value and a length limit. The limits are 8 for name, 6 for nickname, 6 for code and 100
        // for description.
        switch (view.getId()) {
            case R.id.vfans_avatars_layout:
                pickAvatar();
                break;
            case R.id.vfans_name_layout:
                showInputDialog(2, "设置圈子名称", "", forum.name, 8);
                break;
            case R.id.vfans_background_layout:
                pickBackground();
                break;
            case R.id.vfans_nickname_layout:
                showInputDialog(4, "设置粉丝昵称", "", forum.memberName, 6);
                break;
            case R.id.vfans_code_layout:
                showInputDialog(5, "设置动态代号", "", forum.subjectName, 6);
                break;
            case R.id.vfans_description_layout:
                showInputDialog(6, "设置圈子说明", "", forum.brief, 100);
                break;
            // Both member rows open VFansMemberActivity for this forum. memberType 1 is sent from
            // the admin row and 2 from the blacklist row.
            case R.id.vfans_admin_list_layout:
                Intent intent1 = new Intent(this, VFansMemberActivity.class);
                intent1.putExtra("forumId", forum.id);
                intent1.putExtra("memberType", 1);
                startActivity(intent1);
                break;
            case R.id.vfans_black_list_layout:
                Intent intent2 = new Intent(this, VFansMemberActivity.class);
                intent2.putExtra("forumId", forum.id);
                intent2.putExtra("memberType", 2);
                startActivity(intent2);
                break;
        }
    }

    /**
     * Shows a two-item sheet. Position 0 takes a photo (request 1) and position 1 picks from the
     * album (request 2).
     */
    private void pickAvatar() {
        actionSheet = new ActionSheet(this);
        actionSheet.showItems("", new String[]{getResources().getString(R.string.take_picture),
        getResources().getString(R.string.pick_from_album)}, new ActionSheetListener.ActionSheetCallback<Integer>() {
            @Override
            public void onItemSelected(Integer position) {
                if (position == 0) {
                    Intent intent = new Intent(
                            MediaStore.ACTION_IMAGE_CAPTURE);
                    // Creates the shared folder before the camera is asked to write
                    // vfans_avatars_tmp into it.
                    File file = new File(
                            Environment.getExternalStorageDirectory(),
                            "mctools/user");
                    if (!file.exists())
                        file.mkdirs();
                    intent.putExtra(MediaStore.EXTRA_OUTPUT,
                            Uri.fromFile(new File(file, "vfans_avatars_tmp")));
                    // If no app handles the intent, the exception is swallowed and the tap does
                    // nothing.
                    try {
                        startActivityForResult(intent, 1);
                    } catch (ActivityNotFoundException e) {
                    }
                } else if (position == 1) { // 从相册获取
                    Intent innerIntent = new Intent(Intent.ACTION_PICK, null);
                    innerIntent.setDataAndType(
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                            "image/*");
                    try {
                        startActivityForResult(innerIntent, 2);
                    } catch (ActivityNotFoundException e) {
                    }
                }

                // Runs for either choice, after the intent has been launched.
                actionSheet.dismiss();
            }
        });
    }

    /**
     * Mirrors pickAvatar, using request codes 3 and 4 and the vfans_background_tmp file, so that
     * onActivityResult routes the result to the background crop.
     */
    private void pickBackground() {
        actionSheet = new ActionSheet(this);
        actionSheet.showItems("", new String[]{getResources().getString(R.string.take_picture),
        getResources().getString(R.string.pick_from_album)}, new ActionSheetListener.ActionSheetCallback<Integer>() {
            @Override
            public void onItemSelected(Integer position) {
                if (position == 0) {
                    Intent intent = new Intent(
                            MediaStore.ACTION_IMAGE_CAPTURE);
                    File file = new File(
                            Environment.getExternalStorageDirectory(),
                            "mctools/user");
                    if (!file.exists())
                        file.mkdirs();
                    intent.putExtra(MediaStore.EXTRA_OUTPUT,
                            Uri.fromFile(new File(file,
                                    "vfans_background_tmp")));
                    try {
                        startActivityForResult(intent, 3);
                    } catch (ActivityNotFoundException e) {
                    }
                } else if (position == 1) { // 从相册获取
                    Intent innerIntent = new Intent(Intent.ACTION_PICK, null);
                    innerIntent.setDataAndType(
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                            "image/*");
                    try {
                        startActivityForResult(innerIntent, 4);
                    } catch (ActivityNotFoundException e) {
                    }
                }

                actionSheet.dismiss();
            }
        });
    }

    // 裁剪图片
    private void startCrop(int requestCode, Uri uri) {
        // requestCode doubles as the routing key for the crop result: 5 returns to the avatar
        // branch and 6 to the background branch.
        Intent innerIntent;
        File file = new File(Environment.getExternalStorageDirectory(),
                "mctools/user");
        if (!file.exists())
            file.mkdirs();
        // Uses the camera app's crop action string; if no app handles it, the catch below swallows
        // the failure.
        innerIntent = new Intent("com.android.camera.action.CROP");
        innerIntent.setDataAndType(uri, "image/*");
        innerIntent.putExtra("crop", "true");
        // Avatars are cropped square and scaled to 150 by 150 pixels. Backgrounds are cropped to a
        // 1080:570 ratio at 1080 by 570 pixels. Each crop is saved to its own fixed file.
        if (requestCode == 5) {
            innerIntent.putExtra("aspectX", 1);
            innerIntent.putExtra("aspectY", 1);
            innerIntent.putExtra("outputX", 150);
            innerIntent.putExtra("outputY", 150);
            innerIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                    Uri.fromFile(new File(Environment.getExternalStorageDirectory(),
                            "mctools/user/vfans_avatars")));
        } else {
            innerIntent.putExtra("aspectX", 1080);
            innerIntent.putExtra("aspectY", 570);
            innerIntent.putExtra("outputX", 1080);
            innerIntent.putExtra("outputY", 570);
            innerIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                    Uri.fromFile(new File(Environment.getExternalStorageDirectory(),
                            "mctools/user/vfans_background")));
        }
        // Asks for the crop to be written to the EXTRA_OUTPUT file instead of returned as a
        // bitmap, which is why confirmAvatar and confirmBackground decode those files.
        innerIntent.putExtra("return-data", false);
        try {
            startActivityForResult(innerIntent, requestCode);
        } catch (ActivityNotFoundException e) {
        }
    }

    /**
     * type picks the submit method on confirm and also decides single or multi-line input and the
     * toast label. A maxLength of 0 or less disables the length guard.
     */
    private void showInputDialog(final int type, String title, String subTitle, String value, final int maxLength) {
        final String label;
        View v = LayoutInflater.from(this).inflate(R.layout.input_layout, null);
        TextView titleView = (TextView) v.findViewById(R.id.instruction_txt);
        titleView.setText(title);
        TextView subTitleView = (TextView) v.findViewById(R.id.instruction_txt1);
        if (!StringUtil.isEmpty(subTitle)) {
            subTitleView.setText(subTitle);
            subTitleView.setVisibility(View.VISIBLE);
        } else {
            subTitleView.setVisibility(View.GONE);
        }
        final EditText etInput = (EditText) v.findViewById(R.id.input_str);
        etInput.setText(value);
        // Name, nickname and code use one line. The description (type 6) allows multiple lines and
        // shows a Done action.
        if (type == 2 || type == 4 || type == 5) {
            etInput.setSingleLine();
        } else {
            etInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
            etInput.setSingleLine(false);
            etInput.setImeOptions(EditorInfo.IME_ACTION_DONE);
        }
        // The label appears only in the too-long toast; an unknown type gets an empty label.
        if (type == 2) label = "圈子名称";
        else if (type == 4) label = "粉丝昵称";
        else if (type == 5) label = "动态代号";
        else if (type == 6) label = "圈子说明";
        else label = "";

        // The guard keeps the text as it was before each change. If the text then grows past
        // maxLength, the whole previous text is restored and a toast is shown. For example, with a
        // limit of 8, typing a ninth character puts back the previous 8-character text.
        if (maxLength > 0) {
            etInput.addTextChangedListener(new TextWatcher() {
                String before;

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void beforeTextChanged(CharSequence s, int start,
                                              int count, int after) {
                    // Captures the full text before the edit so that afterTextChanged can roll
                    // back the entire change, including a paste.
                    before = s.toString();
                }

                @Override
                public void afterTextChanged(Editable s) {
                    if (s.length() > maxLength) {
                        etInput.setText(before);
                        ToastUtil.showSingleToast(VFansSettingsActivity.this, String.format("%s不能超过%d个字符",
                                label, maxLength));
                    }
                }
            });
        }
        // The dialog is built from the inflated view, with no title of its own.
        final Dialog inputDialog = new Dialog(this, R.style.loading_dialog);
        View cancel = v.findViewById(R.id.twice_cancle);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                inputDialog.dismiss();
            }
        });
        View confirm = v.findViewById(R.id.twice_confirm);
        // The typed text is sent as is, including an empty string. The dialog closes right away,
        // and the server's answer comes later as a toast.
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String value = etInput.getText().toString();
                switch (type) {
                    case 2:
                        submitName(value);
                        break;
                    case 4:
                        submitNickname(value);
                        break;
                    case 5:
                        submitCode(value);
                        break;
                    case 6:
                        submitDescription(value);
                        break;
                }
                inputDialog.dismiss();
            }
        });
        // Touching outside the dialog or pressing back closes it without submitting.
        inputDialog.setCanceledOnTouchOutside(true);
        inputDialog.setCancelable(true);
        inputDialog.setContentView(v, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));

        inputDialog.show();
    }

    /**
     * Sends the cropped avatar's file path as the value of edit type 1. A missing or undecodable
     * crop output shows a failure toast and sends nothing.
     */
    private void confirmAvatar() {
        File file = new File(Environment.getExternalStorageDirectory(), "mctools/user/vfans_avatars");
        if (!file.exists()) {
            ToastUtil.showToast(getApplicationContext(), "圈子头像设置失败");
        } else {
            Bitmap bm = BitmapFactory.decodeFile(file.getAbsolutePath());
            if (bm == null) {
                ToastUtil.showToast(getApplicationContext(), "圈子头像设置失败");
            } else {
                if (!NetToolUtil.isNetworkAvailable(VFansSettingsActivity.this)) {
                    ToastUtil.showSingleToastResId(getApplicationContext(),
                            R.string.connect_net);
                } else {
                    // The value here is a local path, so verifyEditPermission sends it through
                    // uploadImage before updateForum.
                    verifyEditPermission(1, file.toString());
                }
            }
        }
    }

    /**
     * This is the background counterpart of confirmAvatar and uses edit type 3. It has no network
     * check of its own, so verifyEditPermission performs the first one.
     */
    private void confirmBackground() {
        File file = new File(Environment.getExternalStorageDirectory(), "mctools/user/vfans_background");
        if (!file.exists()) {
            ToastUtil.showToast(getApplicationContext(), "圈子背景图片设置失败");
        } else {
            Bitmap bm = BitmapFactory.decodeFile(file.getAbsolutePath());
            if (bm == null) {
                ToastUtil.showToast(getApplicationContext(), "圈子背景图片设置失败");
            } else {
                verifyEditPermission(3, file.toString());
            }
        }
    }

    /**
     * Each submit method passes the dialog text on under its edit type: name 2, nickname 4, code 5
     * and description 6.
     */
    private void submitName(String value) {
        verifyEditPermission(2, value);
    }

    private void submitNickname(String value) {
        verifyEditPermission(4, value);
    }

    private void submitCode(String value) {
        verifyEditPermission(5, value);
    }

    private void submitDescription(String value) {
        verifyEditPermission(6, value);
    }

    /**
     * Every edit starts with a server check for this forum and type. Only canSubmitCode == 1
     * proceeds, using the selbezoToken from that response. Otherwise the server message is shown if
     * present.
     */
    private void verifyEditPermission(final int type, final String value) {
        // An offline device gets a toast, and no request is made.
        if (!NetToolUtil.isNetworkAvailable(VFansSettingsActivity.this)) {
            ToastUtil.showSingleToastResId(getApplicationContext(), R.string.connect_net);
        } else {
            // isCanceled reports isFinishing, and each handler also checks isFinishing before
            // touching views or starting the next request.
            ApiHolder.getCommunityApi().checkCanEditGroup(forum.id, type, new ApiCallback2<PostCanComment>() {
                @Override
                public void onApiSuccess(PostCanComment postCanComment) {
                    handlePostCanComment(postCanComment);
                }

                @Override
                public boolean isCanceled() {
                    return isFinishing();
                }

                public void handlePostCanComment(PostCanComment postCanComment) {
                    // A null response ends the flow silently.
                    if (isFinishing() || postCanComment == null) return ;

                    if (postCanComment.canSubmitCode == 1) {
                        // Image types carry a local file path that must be uploaded first. Text
                        // types carry the final value and can go straight to the update.
                        if (type == 1 || type == 3) {       // icon background
                            uploadImage(postCanComment.selbezoToken, type, value);
                        } else {
                            updateForum(postCanComment.selbezoToken, type, value);
                        }
                    } else {
                        // A refusal with no message shows nothing.
                        if (postCanComment.canSubmitMsg != null) {
                            ToastUtil.showSingleToast(VFansSettingsActivity.this, postCanComment.canSubmitMsg);
                        }
                    }
                }

                @Override
                public void onApiFailure(int errCode, String errMsg) {
                    if (!isFinishing()) {
                        ToastUtil.showSingleToast(VFansSettingsActivity.this, errMsg);
                    }
                }
            });
        }
    }

    /**
     * 上传图片
     */
    private void uploadImage(final String selbezoToken, final int type, String filePath) {
        // Checked again because the permission request may have completed after connectivity
        // changed.
        if (!NetToolUtil.isNetworkAvailable(VFansSettingsActivity.this)) {
            ToastUtil.showSingleToastResId(getApplicationContext(),R.string.connect_net);
        } else {
            // Wraps the single cropped file in the list the upload call expects.
            List<String> fileNameList = new ArrayList<>();
            fileNameList.add(filePath);
            ApiHolder.getCommunityApi().uploadImages(0, 800, 4, fileNameList, null, new ApiCallback2<ContributeUploadImagesResult>() {
                @Override
                public void onApiSuccess(ContributeUploadImagesResult contributeUploadImagesResult) {
                    handleUploadResult(contributeUploadImagesResult);
                }

                @Override
                public boolean isCanceled() {
                    return isFinishing();
                }

                public void handleUploadResult(ContributeUploadImagesResult contributeUploadImagesResult) {
                    // Only the first uploaded item's big image URL is used. An empty or missing
                    // result ends the flow with no toast.
                    if (!isFinishing() && contributeUploadImagesResult != null
                            && contributeUploadImagesResult.getDataItems() != null
                            && contributeUploadImagesResult.getDataItems().size() > 0) {
                        ContributeImageItem item = contributeUploadImagesResult.getDataItems().get(0);
                        // Reuses the token from the permission check, so the upload and the update
                        // share one grant.
                        updateForum(selbezoToken, type, item.getBigImageUrl());
                    }
                }

                @Override
                public void onApiFailure(int errCode, String errMsg) {
                    if (!isFinishing()) {
                        ToastUtil.showSingleToast(VFansSettingsActivity.this, errMsg);
                    }
                }
            });
        }
    }

    private void updateForum(String selbezoToken, final int type, final String value) {
        // This is the last connectivity check before the update request.
        if (!NetToolUtil.isNetworkAvailable(VFansSettingsActivity.this)) {
            ToastUtil.showSingleToastResId(getApplicationContext(), R.string.connect_net);
        } else {
            // The token from the permission check is encrypted with the shared secret and sent as
            // the selbezoToken parameter. The plain token is not sent.
            String encryptedToken = CipherUtil.encrypt(selbezoToken, SecretHolder.getSecret());
            ApiHolder.getCommunityApi().updateGroup(forum.id, encryptedToken, type, value, new ApiCallback2<ApiResponse<ForumResult>>() {
                @Override
                public void onApiSuccess(ApiResponse<ForumResult> response) {
                    handleUpdateResponse(response);
                }

                @Override
                public boolean isCanceled() {
                    return isFinishing();
                }

                // The success handler ignores the response body and applies the submitted value
                // locally. For image types that value is the uploaded image URL, not the local
                // file path.
                public void handleUpdateResponse(ApiResponse<ForumResult> response) {
                    if (!isFinishing()) {
                        applyForumField(type, value);
                        ToastUtil.showSingleToast(VFansSettingsActivity.this, "修改成功");
                        // Marks the activity's result as OK so the opener can tell that the forum
                        // changed; repeated edits keep the same result.
                        setResult(RESULT_OK);
                    }
                }

                @Override
                public void onApiFailure(int errCode, String errMsg) {
                    if (!isFinishing()) {
                        ToastUtil.showSingleToast(VFansSettingsActivity.this, errMsg);
                    }
                }
            });
        }
    }

    /**
     * Writes one accepted edit into the Forum and its row, using the same edit types as the server
     * request. Images follow the same absolute-or-prefixed URL rule as showForumInfo, so a
     * relative URL returned by the upload is displayed correctly.
     */
    private void applyForumField(int type, String value) {
        if (type == 1) {
            forum.iconUrl = value;
            if (value.startsWith("http"))
                ImageLoader.loadImage(this, value, avatarImage, true);
            else
                ImageLoader.loadImage(this, "http://images.example" + value, avatarImage, true);
        } else if (type == 2) {
            // Updating the model keeps the next name dialog prefilled with the saved value.
            forum.name = value;
            nameText.setText(value);
        } else if (type == 3) {
            forum.borderImage = value;
            if (value.startsWith("http"))
                ImageLoader.loadImage(this, value, backgroundImage, true);
            else
                ImageLoader.loadImage(this, "http://images.example" + value, backgroundImage, true);
        } else if (type == 4) {
            // The nickname is stored as the forum's member name, which showForumInfo also reads.
            forum.memberName = value;
            nicknameText.setText(value);
        } else if (type == 5) {
            // The code row is backed by the subject name field.
            forum.subjectName = value;
            codeText.setText(value);
        } else if (type == 6) {
            forum.brief = value;
            descriptionText.setText(value);
        }
    }
}
