/*
 * Lets the user pick the video download definition, the storage location (SD card or phone
 * storage) and whether videos play automatically. All three live in Preferences.VideoPrefs;
 * onCreate sets the on-screen labels from it, and saveDefinition and setStorageExternal update
 * them after each dialog choice. The stored definition string is also the shown text and the value
 * used to preselect a radio button, so the four strings must match across the default, the dialog
 * checks and the save calls. SD storage is offered, and kept, only while StorageUtils reports
 * storage available.
 */
package com.dallevex.sylavio.activity.setting;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.dallevex.sylavio.R;
import com.dallevex.sylavio.activity.base.BaseActionBarActivity;
import com.sylavio.app.util.StorageUtils;
import com.sylavio.app.widget.WiperSwitch;
import com.sylavio.util.Preferences;
import com.sylavio.util.ToastUtil;

/**
 * 视频缓存设置
 */
public class VideoDownloadSettings extends BaseActionBarActivity implements View.OnClickListener {

    private TextView definitionText;

    private TextView storageText;

    private WiperSwitch autoPlaySwitch;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting_video_download);
        setActionBarTitle(getResources().getString(R.string.video_settings));

        // The same default label is used here and in the dialog when nothing is stored yet.
        String definition = Preferences.VideoPrefs.getDownloadDefinition(this, "流畅");
        boolean storeSd = Preferences.VideoPrefs.isVideoStoreSd(this, true);

        // Without available storage, the label shows phone storage even if the preference says SD;
        // the stored preference itself is not changed here.
        if (!StorageUtils.isStorageAvailable(this)) {
            storeSd = false;
        }

        definitionText = (TextView) findViewById(R.id.download_definition_choose);
        definitionText.setText(definition);

        storageText = (TextView) findViewById(R.id.download_dir_choose);
        storageText.setText(storeSd ? "SD卡" : "手机存储");

        autoPlaySwitch = (WiperSwitch) findViewById(R.id.auto_play_video_switch);

        findViewById(R.id.video_definition_layout).setOnClickListener(this);
        findViewById(R.id.video_storage_layout).setOnClickListener(this);

        // The initial state comes from the stored flag and defaults to on.
        autoPlaySwitch.setChecked(Preferences.VideoPrefs.isAutoPlay(this, true));

        autoPlaySwitch.setOnChangedListener(new WiperSwitch.OnChangedListener() {
            @Override
            public void onChanged(WiperSwitch wiperSwitch, boolean checkState) {
                // Writes the negation of the stored flag instead of using checkState, so each
                // change event flips the preference once.
                Preferences.VideoPrefs.setAutoPlay(VideoDownloadSettings.this, !Preferences.VideoPrefs.isAutoPlay(VideoDownloadSettings.this, true));
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.video_definition_layout:
                showDefinitionDialog();
                break;
            case R.id.video_storage_layout:
                showStorageDialog();
                break;
        }

    }


    /**
     * 设置默认清晰度对话框
     */
    private void showDefinitionDialog() {
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_video_settings, null);
        final AlertDialog dialog = new AlertDialog.Builder(this).setView(view).show();
        dialog.setCanceledOnTouchOutside(true);

        RadioGroup radioGroup = (RadioGroup) view.findViewById(R.id.radio_group);

        // Read fresh each time the dialog opens, so it reflects the last saveDefinition.
        String definition = Preferences.VideoPrefs.getDownloadDefinition(this, "流畅");

        // A stored string that matches none of the four labels leaves no button checked.
        if (definition.equals("流畅")) {
            radioGroup.check(R.id.radio_flow);
        } else if (definition.equals("标清")) {
            radioGroup.check(R.id.radio_standard);
        } else if (definition.equals("高清")) {
            radioGroup.check(R.id.radio_high);
        } else if (definition.equals("原画")) {
            radioGroup.check(R.id.radio_original);
        }

        // One listener serves all four buttons: each saves its label and then closes the dialog.
        // Because the listener is on the buttons themselves, reselecting the current option still
        // closes it.
        View.OnClickListener listener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.radio_original:
                        saveDefinition("原画");
                        break;
                    case R.id.radio_high:
                        saveDefinition("高清");
                        break;
                    case R.id.radio_standard:
                        saveDefinition("标清");
                        break;
                    case R.id.radio_flow:
                        saveDefinition("流畅");
                        break;
                }

                dialog.dismiss();
            }
        };

        view.findViewById(R.id.radio_original).setOnClickListener(listener);
        view.findViewById(R.id.radio_high).setOnClickListener(listener);
        view.findViewById(R.id.radio_standard).setOnClickListener(listener);
        view.findViewById(R.id.radio_flow).setOnClickListener(listener);
    }

    /**
     * 设置下载目录对话框
     */
    private void showStorageDialog() {
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_video_storage_settings, null);
        final AlertDialog dialog = new AlertDialog.Builder(this).setView(view).show();
        dialog.setCanceledOnTouchOutside(true);

        RadioGroup radioGroup = (RadioGroup) view.findViewById(R.id.radio_group);
        boolean storeSd = Preferences.VideoPrefs.isVideoStoreSd(this, true);
        // Follows the same rule as onCreate. Unavailable storage forces the internal option and
        // also hides the external button and its divider, so only phone storage can be picked.
        if (!StorageUtils.isStorageAvailable(this)) {
            storeSd = false;

            view.findViewById(R.id.div).setVisibility(View.GONE);
            view.findViewById(R.id.radio_external).setVisibility(View.GONE);
        }

        if (storeSd) {
            radioGroup.check(R.id.radio_external);
        } else {
            radioGroup.check(R.id.radio_internal);
        }

        View.OnClickListener listener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.radio_internal:
                        setStorageExternal(false);
                        break;
                    case R.id.radio_external:
                        setStorageExternal(true);
                        break;
                }

                dialog.dismiss();
            }
        };

        view.findViewById(R.id.radio_internal).setOnClickListener(listener);
        view.findViewById(R.id.radio_external).setOnClickListener(listener);
    }

    /**
     * Persists the label and shows it at once; the dialog only calls this with one of the four
     * labels.
     */
    private void saveDefinition(String definition) {
        Preferences.VideoPrefs.setDownloadDefinition(this, definition);

        definitionText.setText(definition);
    }

    private void setStorageExternal(boolean isExternal) {
        // Availability is checked again at save time, since storage may have become unavailable
        // after the dialog opened. An SD request then falls back to phone storage and a toast is
        // shown.
        if (isExternal && !StorageUtils.isStorageAvailable(this)) {
            isExternal = false;
            ToastUtil.showToast(getApplicationContext(), "没有插入SD卡");
        }

        Preferences.VideoPrefs.setVideoStoreSd(this, isExternal);

        storageText.setText(isExternal ? "SD卡" : "手机存储");
    }

}
