/*
 * Runs video downloads as a started and bound Android service, with at most one
 * AsyncVideoDownloadTask running at a time. onStartCommand reads the video's extras, picks a
 * storage volume and folder, and saves a database record. It then calls addTask, which either
 * starts a task or appends the item to an in-memory waiting queue, marking the record RUNNING or
 * WAITING. The task reports back through onProgress and onOverTask, which update the record, the
 * notification and a UI broadcast; onOverTask also starts the head of the queue. pauseDownload,
 * startDownload and deleteDownload drive the same queue and the URL-keyed map of running tasks.
 */
package com.dallevex.sylavio.activity.web.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import com.dallevex.sylavio.R;
import com.sylavio.app.util.StorageUtils;
import com.sylavio.util.StringUtil;
import com.sylavio.model.persistence.VideoDownLoadItem;
import com.sylavio.persistence.VideoDownLoadItemDao;
import com.sylavio.util.NetToolUtil;
import com.sylavio.util.Preferences;
import com.sylavio.util.ToastUtil;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class VideoDownloadService extends Service implements AsyncVideoDownloadTask.OnDownloadStatusListener {
    /**
     * Status codes stored in each record and sent as the broadcast's status extra; all are
     * positive, which notifyActivityUpdate uses to tell them from -1.
     */
    public static final int STATUS_COMPLETE = 1;
    public static final int STATUS_PAUSE = 2;
    public static final int STATUS_WAITING = 3;
    public static final int STATUS_RUNNING = 4;

    public static final int MESSAGE_UPDATE_DB = 1;
    public static final int MESSAGE_UPDATE_PROGRESS = 2;
    public static final String ACTION_UPDATE_UI = "duowan_video_download_update_ui";
    private final IBinder mBinder = new LocalBinder();

    /**
     * Running tasks keyed by download URL; its size is compared with MAX_TASK to decide between
     * starting and queueing.
     */
    public HashMap<String, AsyncVideoDownloadTask> mTaskMap = new HashMap<String, AsyncVideoDownloadTask>();
    /**
     * With 1, a download requested while another runs goes to mWaitingList.
     */
    private static final int MAX_TASK = 1;
    private Context mContext;
    private VideoDownLoadItemDao mVideoDownloadDao;
    /**
     * Items waiting for a free slot, in arrival order; the head is started when a task ends or is
     * paused with removeFromQueue false.
     */
    private List<VideoDownLoadItem> mWaitingList = new ArrayList<VideoDownLoadItem>();
    private VideoDownloadNotification mVideoDownloadNotification;

    @Override
    public void onCreate() {
        super.onCreate();
        mContext = VideoDownloadService.this;
        mVideoDownloadDao = new VideoDownLoadItemDao(mContext);
        mVideoDownloadNotification = new VideoDownloadNotification(mContext);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String title = intent.getStringExtra("title");
            String url = intent.getStringExtra("uri");
            String image = intent.getStringExtra("image");
            long size = intent.getLongExtra("size", 0);
            String vid = intent.getStringExtra("vid");
            int definition = intent.getIntExtra("definition",0);
            // An intent without a URL, or with a URL already running, is ignored.
            if (url != null && !mTaskMap.containsKey(url)) {
                // A writable removable volume is used when the preference allows it; otherwise, or
                // when none is mounted, primary storage is used.
                boolean writeToSdcard = Preferences.VideoPrefs.isVideoStoreSd(this, true);
                StorageUtils.StorageVolume volume = null;
                if (writeToSdcard) {
                    volume = StorageUtils.getWritableMountedVolume(mContext);
                }
                if (volume == null) {
                    // 如果手机没有可写入sdcard,赋值为手机存储路径
                    volume = StorageUtils.getPrimaryStorageVolume(mContext);
                }
                if (volume != null) {
                    long availableSize = volume.getAvailableSize();
                    // Free space must strictly exceed the reported size: 500 MB free for a 500 MB
                    // video is rejected, with the message chosen by volume type.
                    if (availableSize <= size) {
                        ToastUtil.showSingleToast(
                                mContext,
                                getResources().getString(
                                        volume.isRemovable() ? R.string.video_download_sdcard_no_space : R.string.video_download_phone_no_space));
                    } else {
                        String filePath = null;
                        // Removable volumes use the app folder under the volume root; emulated
                        // storage uses a videos folder beside the external cache folder; otherwise
                        // the app's internal data folder.
                        if (volume.isRemovable()) {
                            // 使用sdcard存储路径
                            filePath = volume.getPath() + "/Android/data/" + mContext.getPackageName() + "/videos";
                        } else {
                            if (volume.isEmulated()) {
                                // Put it on the sdcard!
                                filePath = mContext.getExternalCacheDir().getParent() + "/videos";
                            } else {
                                // Put it into the internal storage
                                filePath = mContext.getFilesDir().getParent() + "/videos";
                            }
                        }
                        // An existing record is matched by vid, not by URL.
                        VideoDownLoadItem videoDownLoadItem = mVideoDownloadDao.findByVid(vid);
                        if (videoDownLoadItem == null) {
                            videoDownLoadItem = new VideoDownLoadItem();
                            videoDownLoadItem.setUrl(url);
                            videoDownLoadItem.setVid(vid);
                            videoDownLoadItem.setSize(size);
                            videoDownLoadItem.setName(title);
                            videoDownLoadItem.setImageUrl(image);
                            // Saved as paused; addTask then switches it to running or waiting,
                            // unless Wi-Fi is off, in which case it stays paused.
                            videoDownLoadItem.setStatus(STATUS_PAUSE);
                            videoDownLoadItem.setCreateTime(System.currentTimeMillis());
                            videoDownLoadItem.definitionType = definition;
                            File f = new File(filePath);
                            if (!f.exists() && !f.mkdirs()) {
                                ToastUtil.showSingleToast(mContext, "不能创建目录,下载失败");
                            } else {
                                videoDownLoadItem.setAddress(f.getAbsolutePath() + "/" + url.substring(url.lastIndexOf("/") + 1));
                                mVideoDownloadDao.save(videoDownLoadItem);
                                addTask(videoDownLoadItem);
                                // Compares the preferred definition name with the one this
                                // download has, and tells the user when they differ.
                                String currentDefinition = Preferences.VideoPrefs.getDownloadDefinition(this, "流畅");
                                String def = Utils.geDefinitionName(definition);
                                if(!StringUtil.isEmpty(def) && !currentDefinition.equals(def)){
                                    ToastUtil.showSingleToast(mContext, String.format("当前视频没有%s，为您下载%s视频", currentDefinition, def));
                                }else{
                                    ToastUtil.showSingleToast(mContext, getResources().getString(R.string.video_download_add_has));
                                }
                            }

                        } else {
                            // An unfinished existing record is queued again with a new creation
                            // time; addTask's updateDb saves it when Wi-Fi is available.
                            if (videoDownLoadItem.getProgress() != 100) {
                                videoDownLoadItem.setCreateTime(System.currentTimeMillis());
                                addTask(videoDownLoadItem);
                                ToastUtil.showSingleToast(mContext, getResources().getString(R.string.video_download_exist));
                            } else {
                                ToastUtil.showSingleToast(mContext, getResources().getString(R.string.video_download_has_download));
                            }
                        }

                    }
                }
            }
            return super.onStartCommand(intent, flags, startId);
        } else {
            return 0;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    public class LocalBinder extends Binder {
        /**
         * Package-private, so only classes in this package can get the service from the binder.
         */
        VideoDownloadService getService() {
            return VideoDownloadService.this;
        }
    }

    /**
     * removeFromQueue true removes this url from the waiting queue. false hands the freed slot to
     * the head of the queue.
     */
    public void pauseDownload(String url, boolean removeFromQueue) {
        // Removing from the map first frees the slot, so addTask for the queue head below can
        // start it at once.
        AsyncVideoDownloadTask task = mTaskMap.remove(url);
        if (task != null) {
            task.setPuase();
        }
        VideoDownLoadItem item = mVideoDownloadDao.findByUrl(url);
        if (item != null) {
            item.setStatus(STATUS_PAUSE);
            mVideoDownloadDao.save(item);
            if (mVideoDownloadNotification != null) {
                mVideoDownloadNotification.setNotifyPause(url, 0);
            }
        }
        if (mWaitingList.size() > 0) {
            if (removeFromQueue) {
                for (VideoDownLoadItem wItem : mWaitingList) {
                    // Only the first matching entry is removed, and break stops the loop right
                    // after the list changes.
                    if (wItem.getUrl().equals(url)) {
                        mWaitingList.remove(wItem);
                        break;
                    }
                }
            } else {
                addTask(mWaitingList.remove(0));
            }
        }

    }

    public void startDownload(String url) {
        // Reloads WAITING records from the database only when the in-memory queue is empty, then
        // starts or queues the requested record.
        addWaitingList();
        addTask(mVideoDownloadDao.findByUrl(url));
    }

    public void deleteDownload(String url) {
        // Pauses with removeFromQueue true, so the item leaves the queue instead of starting the next one.
        // The database record is kept; only the notification and the file are removed.
        pauseDownload(url, true);
        if (mVideoDownloadNotification != null) {
            mVideoDownloadNotification.removeNotify(url);
        }
        VideoDownLoadItem item = mVideoDownloadDao.findByUrl(url);
        if (item != null) {
            File file = new File(item.getAddress());
            if (file.exists()) {
                file.delete();
            }
        }
    }

    @Override
    public void onProgress(int percent, String url) {
        // Progress is saved to the database on every callback, not only when the task ends.
        VideoDownLoadItem item = mVideoDownloadDao.findByUrl(url);
        if (item != null) {
            item.setProgress(percent);
            mVideoDownloadDao.save(item);
            if (mVideoDownloadNotification != null) {
                // Shows bytes done and percent: a 104857600-byte video at 50 gives
                // 104857600*50/100 = 52428800 bytes, shown as "50.00 MB / 50%".
                mVideoDownloadNotification.setNotifyProgress(url, percent, sizeToMB(item.getSize() * percent / 100)
                        + " / " + percent + "%");
            }
        }
        // Status -1 leaves the status extra out, so receivers see only the new percent.
        notifyActivityUpdate(url, percent, -1);
    }

    @Override
    public void onOverTask(int percent, String url) {
        // Removed first so the queue head started at the end finds the slot free.
        mTaskMap.remove(url);
        VideoDownLoadItem item = mVideoDownloadDao.findByUrl(url);
        if (item != null) {
            item.setProgress(percent);
            // Only exactly 100 counts as complete; any lower value, e.g. 37, marks the record
            // paused and keeps that progress.
            if (percent == 100) {
                notifyActivityUpdate(url, percent, STATUS_COMPLETE);
                item.setStatus(STATUS_COMPLETE);
                if (mVideoDownloadNotification != null) {
                    mVideoDownloadNotification.setNotifyComplete(url);
                }
            } else {
                notifyActivityUpdate(url, percent, STATUS_PAUSE);
                item.setStatus(STATUS_PAUSE);
                if (mVideoDownloadNotification != null) {
                    mVideoDownloadNotification.setNotifyPause(url, percent);
                }
            }
            mVideoDownloadDao.save(item);
        }

        if (mWaitingList.size() > 0) {
            addTask(mWaitingList.remove(0));
        }
    }

    private void updateDb(VideoDownLoadItem item, int status) {
        if (item != null) {
            item.setStatus(status);
            mVideoDownloadDao.save(item);
        }

    }

    /**
     * Without Wi-Fi nothing is started or queued, and the record's status is left as it was.
     */
    private void addTask(VideoDownLoadItem item) {
        String url = item.getUrl();
        if (!NetToolUtil.isWifi(mContext)) {
            ToastUtil.showSingleToast(mContext, mContext.getResources().getString(R.string.no_wifi));
            return;
        }
        if (!mTaskMap.containsKey(url)) {
            if (mTaskMap.size() >= MAX_TASK) {
                // An item already queued is not added twice, but its status, broadcast and
                // notification are refreshed.
                if (!mWaitingList.contains(item)) {
                    mWaitingList.add(item);
                }
                updateDb(item, STATUS_WAITING);
                notifyActivityUpdate(url, -1, STATUS_WAITING);
                if (mVideoDownloadNotification != null) {
                    mVideoDownloadNotification.setNotifyWaiting(url, item.getName(), 0);
                }
            } else {
                updateDb(item, STATUS_RUNNING);
                // The notification is added before the task starts, so the first onProgress call
                // finds the URL in the notification map.
                mVideoDownloadNotification.addNotify(url, item.getName(), 0);
                AsyncVideoDownloadTask task = new AsyncVideoDownloadTask(this, item.getAddress(), url,
                        item.getSize(), this);
                mTaskMap.put(url, task);
                // From Honeycomb on, execute runs tasks one at a time on a shared serial executor,
                // so the thread pool is requested explicitly there.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                    task.execute();
                } else {
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
                notifyActivityUpdate(url, -1, STATUS_RUNNING);
            }
        }

    }

    private String sizeToMB(long size) {
        DecimalFormat format = new DecimalFormat("0.00");
        // Divides by 1048576 as a float and keeps two decimals, e.g. 1572864 bytes gives "1.50
        // MB".
        return format.format(size / (1024 * 1024 + 0f)) + " MB";
    }

    private void addWaitingList() {
        // Only an empty queue is refilled, so items already queued in memory are not added twice;
        // the DAO is recreated before reading.
        if (mWaitingList.size() == 0) {
            mVideoDownloadDao = new VideoDownLoadItemDao(mContext);
            List<VideoDownLoadItem> items = mVideoDownloadDao.findAll();
            for (VideoDownLoadItem item : items) {
                if (item.getStatus() == STATUS_WAITING) {
                    mWaitingList.add(item);
                }
            }
        }
    }

    private void notifyActivityUpdate(String url, int percent, int status) {
        Intent intent = new Intent(ACTION_UPDATE_UI);
        // Negative values are left out: percent -1 means no progress change, and status is added
        // only when positive.
        if (percent >= 0)
            intent.putExtra("percent", percent);
        intent.putExtra("url", url);
        if (status > 0)
            intent.putExtra("status", status);
        mContext.sendBroadcast(intent);
    }
}
