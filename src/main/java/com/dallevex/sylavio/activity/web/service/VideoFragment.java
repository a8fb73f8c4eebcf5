/*
 * Lists the locally stored video download records and keeps each row's progress and status in step
 * with broadcasts from the download service. From the rows the user can play finished files, pause
 * or resume downloads, and delete entries. onActivityCreated loads all records from the DAO into
 * mItemList, registers the receiver and binds VideoDownloadService. The adapter renders mItemList
 * directly, so every change to the list or to an item is followed by notifyDataSetChanged.
 * Deletion runs from the row menu to a confirmation dialog to deleteSelectedVideo, with the chosen
 * item held in deltEntity between those steps.
 */
package com.dallevex.sylavio.activity.web.service;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dallevex.sylavio.R;
import com.dallevex.sylavio.activity.baiduvideo.VideoPlayingActivity;
import com.dallevex.sylavio.activity.base.BaseFragment;
import com.sylavio.util.DensityUtil;
import com.sylavio.app.util.ImageLoader;
import com.sylavio.model.persistence.VideoDownLoadItem;
import com.sylavio.persistence.VideoDownLoadItemDao;
import com.sylavio.util.ToastUtil;

import java.io.File;
import java.text.DecimalFormat;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 下载视频管理界面
 */
public class VideoFragment extends BaseFragment implements AdapterView.OnItemClickListener {

    /**
     * Status codes stored on each VideoDownLoadItem and carried in the update broadcast. The
     * receiver reads a status of 0 as "no change", so 0 must not be used as a status.
     */
    public static final int STATUS_COMPLETE = 1;
    public static final int STATUS_PAUSE = 2;
    public static final int STATUS_WAITING = 3;
    public static final int STATUS_RUNNING = 4;
    /**
     * Starts as an empty copy-on-write list but is replaced by whatever findAll returns in
     * onActivityCreated. The adapter, receiver and onResume all treat null the same as empty.
     */
    private List<VideoDownLoadItem> mItemList = new CopyOnWriteArrayList<VideoDownLoadItem>();
    private ListView listview;
    private TextView tvVideoNone;
    private Activity mContext;
    private VideoManagerAdapter mVideoManagerAdapter;
    private VideoDownLoadItemDao mVideoDownloadDao;
    private RelativeLayout rlTip;

    /**
     * Stays null until onServiceConnected runs. Every use is null-checked, so until the bind
     * completes, pausing, resuming or deleting an unfinished download changes only local state.
     */
    private VideoDownloadService mVideoDownloadService;
    private ServiceConnection mServiceConnection;
    private Dialog mDialog;
    /**
     * Item picked for deletion: set by the menu's delete button, read when OK is pressed, and
     * reset to null whenever the confirmation dialog is dismissed.
     */
    private VideoDownLoadItem deltEntity;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null parent, so the root element's layout parameters are not resolved
        // against the container.
        return inflater.inflate(R.layout.mine_video_fragment, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mContext = getActivity();
        //注册广播
        IntentFilter filter = new IntentFilter();
        // The same action string is checked again in onReceive; this receiver is unregistered in
        // onDestroy.
        filter.addAction("duowan_video_download_update_ui");
        mContext.registerReceiver(mBroadcastReceiver, filter);

        mServiceConnection = new ServiceConnection() {

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // The cast only succeeds when the service returns its LocalBinder, that is, when
                // it runs in the same process.
                mVideoDownloadService = ((VideoDownloadService.LocalBinder) service).getService();
            }
        };

        listview = (ListView) getView().findViewById(R.id.video_list);
        tvVideoNone = (TextView) getView().findViewById(R.id.tv_video_none);
        rlTip = (RelativeLayout) getView().findViewById(R.id.rl_tip);

        mVideoManagerAdapter = new VideoManagerAdapter();
        listview.setAdapter(mVideoManagerAdapter);
        listview.setOnItemClickListener(this);
        mVideoDownloadDao = new VideoDownLoadItemDao(mContext);
        mItemList = mVideoDownloadDao.findAll();
        Intent it = new Intent(mContext, VideoDownloadService.class);
        // BIND_AUTO_CREATE starts the service if it is not running. The connection callback
        // arrives later, so mVideoDownloadService is still null when this method returns.
        mContext.bindService(it, mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The empty-state tip is only evaluated here, so it shows the list as it stood at the
        // latest resume.
        if (mItemList == null || mItemList.size() == 0) {
            tvVideoNone.setText(R.string.video_none);
            rlTip.setVisibility(View.VISIBLE);
        } else {
            rlTip.setVisibility(View.GONE);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mContext.unregisterReceiver(mBroadcastReceiver);
        // unbindService can throw if the service was never bound. The empty catch swallows that,
        // and mContext then stays set.
        try {
            mContext.unbindService(mServiceConnection);
            mContext = null;
        } catch (Exception e) {
        }
    }

    /**
     * 视屏下载状态变化广播
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("duowan_video_download_update_ui")) {
                // The defaults (status 0, percent -1) mark missing extras, so only the fields that
                // were sent get applied. An intent with percent 40 and no status updates progress
                // to 40 and leaves the status alone.
                int status = intent.getIntExtra("status", 0);
                int percent = intent.getIntExtra("percent", -1);
                String url = intent.getStringExtra("url");

                if (mItemList != null && mItemList.size() > 0) {
                    // Rows are matched by URL and the first match wins. The list's null check
                    // means no URL is compared against an absent list.
                    for (VideoDownLoadItem item : mItemList) {
                        if (item.getUrl().equals(url)) {
                            if (percent >= 0) {
                                item.setProgress(percent);
                            }
                            if (status != 0) {
                                item.setStatus(status);
                            }
                            break;
                        }
                    }
                }
                // Redraws even when no row matched the URL.
                mVideoManagerAdapter.notifyDataSetChanged();
            }
        }
    };


    /**
     * One menu dialog is reused. Its listener and title are replaced on every showMenue call, so
     * it always acts on the most recently tapped row.
     */
    VideoMenueDialog menueDialog = null;

    public void showMenue(final VideoDownLoadItem vItem) {
        if (menueDialog == null) {
            menueDialog = new VideoMenueDialog(mContext);
        }
        menueDialog.setDialogListener(new VideoMenueDialog.OnMenueDialogListener() {
            @Override
            public void onMenueItemClick(int id) {
                // Only the delete button leads anywhere; any other button id just closes the menu.
                if (id == R.id.btn_delt) {
                    deltEntity = vItem;
                    showDialog();
                }
                menueDialog.dismiss();
            }
        });
        // The long size is formatted inside the dialog; an empty resolution string is passed.
        menueDialog.setTitleData(vItem.getName(), vItem.getSize(), "");
        menueDialog.show();

    }

    /**
     * listview item 点击事件
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The list position is used directly as the index into mItemList, matching getItemId,
        // which returns the position.
        VideoDownLoadItem item = mVideoManagerAdapter.getItem(position);
        playVideo(item);
    }

    /**
     * 播放视频（百度视频播放）
     */
    private void playVideo(VideoDownLoadItem item) {
        // Tapping a row only plays completed items; for other statuses the play/pause button in
        // the row does the work.
        if (item.getStatus() == STATUS_COMPLETE) {// 已下载
            // The stored path can outlive the file, so the file is checked before launching the
            // player.
            if (new File(item.getAddress()).exists()) {
                VideoPlayingActivity.launch(mContext, item.getVid(), item.getAddress(), item.getName(), item.definitionType, null);
            } else {
                ToastUtil.showSingleToast(mContext, "未找到视频文件");
            }
        }
    }

    private void deleteSelectedVideo() {
        if (deltEntity != null) {
            // At progress 100 with a stored path, only the local file is removed. Otherwise the
            // service is asked to drop the download by URL; if the service is not bound yet, only
            // the record and the row go.
            if (deltEntity.getProgress() == 100 && deltEntity.getAddress() != null) {
                File file = new File(deltEntity.getAddress());
                if (file.exists())
                    file.delete();
            } else if (mVideoDownloadService != null) {
                mVideoDownloadService.deleteDownload(deltEntity.getUrl());
            }

            // The database record and the list entry are removed in both branches, whatever the
            // result of file.delete().
            mVideoDownloadDao.deleteById(deltEntity.getId());
            mItemList.remove(deltEntity);
            mVideoManagerAdapter.notifyDataSetChanged();
        }
    }

    /**
     * The Dialog object is created once, but its content view and both button listeners are
     * rebuilt on every call.
     */
    private void showDialog() {
        if (mDialog == null) {
            mDialog = new Dialog(mContext, R.style.loading_dialog);
        }
        View view = LayoutInflater.from(mContext).inflate(R.layout.dialog_delete_video, null);

        Button ok = (Button) view.findViewById(R.id.ok);
        Button cancel = (Button) view.findViewById(R.id.cancel);

        ok.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Delete runs before dismiss because the dismiss listener resets deltEntity to
                // null. In the reverse order, deleteSelectedVideo would find nothing to delete.
                deleteSelectedVideo();
                mDialog.dismiss();
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mDialog.dismiss();
            }
        });

        Display display = mContext.getWindowManager().getDefaultDisplay();
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // 设置对话框的宽度为屏幕宽度的83%
        lp.width = (int) (display.getWidth() * 0.83);
        mDialog.setCanceledOnTouchOutside(true);// 外部点击取消
        mDialog.setCancelable(true);
        // lp.width overrides FILL_PARENT. On a display 1080 pixels wide, (int)(1080 * 0.83) =
        // (int)896.4 = 896 pixels.
        mDialog.setContentView(view, lp);
        mDialog.show();

        // Fires on every kind of dismissal (OK, cancel, outside touch, back), so a later OK can
        // never act on an old selection.
        mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                deltEntity = null;
                mVideoManagerAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Reads the fragment's mItemList directly instead of keeping its own copy.
     */
    class VideoManagerAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mItemList == null ? 0 : mItemList.size();
        }

        @Override
        public VideoDownLoadItem getItem(int position) {
            return mItemList == null ? null : mItemList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            // Views are inflated and looked up only for new rows. Recycled rows reuse the holder
            // stored in the tag, so every field set below has to be reset on each bind.
            if (convertView == null) {
                convertView = LayoutInflater.from(mContext).inflate(R.layout.activity_video_manager_list_item, null);
                holder = new ViewHolder();
                holder.icon = (ImageView) convertView.findViewById(R.id.icon);
                holder.title = (TextView) convertView.findViewById(R.id.title);
                holder.progress = (ProgressBar) convertView.findViewById(R.id.progress);
                holder.size = (TextView) convertView.findViewById(R.id.size);
                holder.desc = (TextView) convertView.findViewById(R.id.desc);
                holder.status = (TextView) convertView.findViewById(R.id.status);
                holder.del = (ImageView) convertView.findViewById(R.id.del_bt);
                holder.openBtn = convertView.findViewById(R.id.sprend_action);
                holder.definition = (ImageView) convertView.findViewById(R.id.definition_type);
                holder.ivMenueBtn = (RelativeLayout) convertView.findViewById(R.id.iv_menue_btn);
                holder.ivPlayBtn = (ImageView) convertView.findViewById(R.id.iv_play_btn);
                holder.ivPlay = (ImageView) convertView.findViewById(R.id.iv_play);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // If binding fails, the error is printed and the row is returned partly bound instead
            // of failing the whole list.
            try {
                final VideoDownLoadItem item = getItem(position);
                if (item != null) {
                    // Thumbnails are requested at 86 × 65 dp, converted to pixels for the current
                    // screen density.
                    if (item.getImageUrl() != null) {
                        ImageLoader.loadResized(mContext, item.getImageUrl(), holder.icon, DensityUtil.dpToPx(mContext, 86), DensityUtil.dpToPx(mContext, 65));
                    } else {
                        holder.icon.setImageResource(R.drawable.no_data_cry);
                    }
                    holder.title.setText(item.getName());
                    final int percent = item.getProgress();
                    // A negative progress leaves the bar as it was; for the four known statuses,
                    // the branch below sets its final visibility.
                    if (percent >= 0) {
                        holder.progress.setVisibility(View.VISIBLE);
                        holder.progress.setProgress(percent);
                    }
                    // definitionType values 0 to 3 choose the quality badge. Any other value keeps
                    // the badge from the recycled row.
                    switch (item.definitionType) {
                        case 0:
                            holder.definition.setImageResource(R.drawable.quality_flow);
                            break;
                        case 1:
                            holder.definition.setImageResource(R.drawable.quality_standard);
                            break;
                        case 2:
                            holder.definition.setImageResource(R.drawable.quality_high);
                            break;
                        case 3:
                            holder.definition.setImageResource(R.drawable.quality_original);
                            break;

                    }
                    long size = item.getSize();
                    if (size > 0) {
                        holder.size.setText(sizeToMB(size));
                        // The downloaded amount uses integer arithmetic: 52428800 bytes at 40%
                        // gives 20971520, shown as "20.00 MB / 40%".
                        holder.desc.setText(sizeToMB(size * percent / 100) + " / " + percent + "%");
                    } else {
                        holder.size.setText("");
                        holder.desc.setText("");
                    }
                    // status设置成4表示正在下载
                    final int status = item.getStatus();
                    // Views are reset to defaults before the status branch because the row may be
                    // recycled from one in a different state.
                    holder.status.setVisibility(View.GONE);
                    holder.ivPlayBtn.setVisibility(View.VISIBLE);
                    holder.ivPlay.setVisibility(View.GONE);
                    holder.ivMenueBtn.setVisibility(View.VISIBLE);
                    // Running shows the pause icon, paused and waiting show the play icon, and
                    // complete hides the progress bar and toggle and shows the play overlay
                    // instead. Paused and waiting also replace the size text in desc.
                    if (status == STATUS_RUNNING) {
                        holder.ivPlayBtn.setBackgroundResource(R.drawable.play_pause_big_img);
                        holder.progress.setVisibility(View.VISIBLE);
                    } else if (status == STATUS_COMPLETE) { //status设置成1表示下载完成,并且显示全屏播放图标
                        holder.progress.setVisibility(View.GONE);
                        holder.ivPlay.setVisibility(View.VISIBLE);
                        holder.ivPlayBtn.setVisibility(View.GONE);
                    } else if (status == STATUS_PAUSE) {
                        holder.progress.setVisibility(View.VISIBLE);
                        holder.ivPlayBtn.setBackgroundResource(R.drawable.play_big_img);
                        holder.desc.setText(mContext.getResources().getString(R.string.video_download_pause_desc));
                    } else if (status == STATUS_WAITING) {
                        holder.progress.setVisibility(View.VISIBLE);
                        holder.desc.setText(mContext.getResources().getString(R.string.video_download_waiting));
                        holder.ivPlayBtn.setBackgroundResource(R.drawable.play_big_img);
                    }

                    holder.ivMenueBtn.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            showMenue(item);

                        }
                    });
                    // Final copy so the anonymous click listener can reach this row's holder.
                    final ViewHolder holder2 = holder;
                    holder.ivPlayBtn.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // Switches on the status captured at bind time. Each change below
                            // calls notifyDataSetChanged, which rebinds the row and captures the
                            // new status.
                            switch (status) {
                                case STATUS_COMPLETE://已下载
                                    if (new File(item.getAddress()).exists()) {
                                        VideoPlayingActivity.launch(mContext, item.getVid(), item.getAddress(), item.getName(), item.definitionType, null);
                                    } else {
                                        ToastUtil.showSingleToast(mContext, "未找到视频文件");
                                    }
                                    break;
                                case STATUS_RUNNING://下载中
                                    // The status is changed locally before calling the service, so
                                    // the row redraws as paused at once; a later broadcast can
                                    // still overwrite it.
                                    item.setStatus(STATUS_PAUSE);//变成暂停状态
                                    if (mVideoDownloadService != null) {
                                        mVideoDownloadService.pauseDownload(item.getUrl(), false);
                                    }
                                    mVideoManagerAdapter.notifyDataSetChanged();
                                    break;
                                case STATUS_WAITING://等待下载
                                    ToastUtil.showSingleToast(mContext, mContext.getResources().getString(R.string.video_download_waiting_tips));
                                    break;
                                case STATUS_PAUSE://暂停状态
                                    // The icon is swapped at once; the following
                                    // notifyDataSetChanged rebinds the row from the new status
                                    // anyway.
                                    holder2.ivPlayBtn.setBackgroundResource(R.drawable.play_pause_big_img);
                                    item.setStatus(STATUS_RUNNING);//变成下载状态
                                    if (mVideoDownloadService != null) {
                                        mVideoDownloadService.startDownload(item.getUrl());
                                    }
                                    mVideoManagerAdapter.notifyDataSetChanged();
                                    break;

                            }

                        }
                    });
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return convertView;
        }

        /**
         * Caches one row's views so recycled rows skip findViewById.
         */
        class ViewHolder {
            ImageView icon, del;
            TextView title, size, desc, status;
            RelativeLayout ivMenueBtn;
            ImageView ivPlayBtn, ivPlay;
            ProgressBar progress;
            View openBtn;
            ImageView definition;
        }
    }

    /**
     * Divides bytes by 1048576 and keeps two decimals: 1572864 becomes "1.50 MB". DecimalFormat
     * follows the default locale, so the separator may be a comma.
     */
    private String sizeToMB(long size) {
        DecimalFormat df = new DecimalFormat("0.00");
        return df.format(((float) size) / (1024 * 1024)) + " MB";
    }

}
