/*
 * Keeps one custom-layout status bar notification per download URL. All of them are built from one
 * shared builder and tracked in a static map from URL to notification id, title and current
 * RemoteViews. addNotify creates the entry for a URL. The progress, pause and complete setters
 * look the URL up and do nothing when it is absent, while setNotifyWaiting creates the entry
 * itself. Each update builds a new Notification and reposts it under the stored id, replacing the
 * one shown. The map and id counter are static, so every instance shares them, and clearAllNotify
 * resets both.
 */
package com.dallevex.sylavio.activity.web.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.widget.RemoteViews;

import com.dallevex.sylavio.R;
import com.dallevex.sylavio.activity.MainActivity;

import java.util.HashMap;

public class VideoDownloadNotification {
    private NotificationCompat.Builder mBuilder;
    public NotificationManager mNotificationManager;
    private Context mContext;
    /**
     * Last id handed out; addNotify pre-increments it, so the first notification gets 101 and each
     * later one the next integer.
     */
    private static int mNotifyId = 100;
    /**
     * Static, so a notification added through one instance can be updated or removed through
     * another; keyed by download URL.
     */
    private static HashMap<String, NotifyItem> mNotifyMap = new HashMap<String, NotifyItem>();

    public VideoDownloadNotification(Context mContext) {
        this.mContext = mContext;
        mNotificationManager = (NotificationManager) (this.mContext.getSystemService(Context.NOTIFICATION_SERVICE));
        // Shared by every notification this instance posts, so flags set on it in one method stay
        // set for later builds.
        mBuilder = new NotificationCompat.Builder(mContext);
        mBuilder.setWhen(System.currentTimeMillis())
                .setContentIntent(getDefalutIntent(0))
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setSmallIcon(R.drawable.tbs_logo);
    }

    public void addNotify(String url, String title, int progress) {
        // A URL already in the map is ignored, so repeated calls never post a second notification
        // for it.
        if (!mNotifyMap.containsKey(url)) {
            //设置通知栏显示内容
            RemoteViews view = new RemoteViews(mContext.getPackageName(), R.layout.activity_video_manager_notify_item);
            view.setImageViewResource(R.id.icon, R.drawable.tbs_logo);
            view.setTextViewText(R.id.title, title);
            view.setTextViewText(R.id.desc, "准备开始下载");
            // At 100 or more the bar is reset and hidden, so progress 100 shows only title and
            // text; 40 shows a bar at 40 of 100.
            if (progress >= 100) {
                view.setProgressBar(R.id.progress, 0, 0, false);
                view.setViewVisibility(R.id.progress, View.INVISIBLE);
            } else {
                view.setProgressBar(R.id.progress, 100, progress, false);
                view.setViewVisibility(R.id.progress, View.VISIBLE);
            }
            mNotifyMap.put(url, new NotifyItem(++mNotifyId, progress, title, view));
            //发送通知
            mBuilder.setContent(view).setContentIntent(getDefalutIntent(0)).setTicker("盒子视频下载").setAutoCancel(false).setOngoing(false);
            Notification nofity = mBuilder.build();
            // contentView is assigned on the built notification as well as through setContent on
            // the builder.
            nofity.contentView = view;
            mNotificationManager.notify(mNotifyId, nofity);
        }
    }

    public void removeNotify(String url) {
        // remove hands back the item so its id can be cancelled; an unknown URL does nothing.
        NotifyItem item = mNotifyMap.remove(url);
        if (item != null) {
            mNotificationManager.cancel(item.notifyId);
        }
    }

    public void setNotifyProgress(String url, int percent, String progress) {
        NotifyItem item = mNotifyMap.get(url);
        if (item != null) {
            // A fresh view replaces the stored one, so later pause, complete or waiting updates
            // edit the view that carries this latest progress.
            item.view = new RemoteViews(mContext.getPackageName(), R.layout.activity_video_manager_notify_item);
            item.view.setImageViewResource(R.id.icon, R.drawable.tbs_logo);
            item.view.setTextViewText(R.id.title, item.title);
            item.view.setTextViewText(R.id.desc, progress);
            item.view.setProgressBar(R.id.progress, 100, percent, false);
            item.view.setViewVisibility(R.id.progress, View.VISIBLE);
            Notification nofity = mBuilder.build();
            nofity.contentView = item.view;
            mNotificationManager.notify(item.notifyId, nofity);
        }
    }

    public void setNotifyComplete(String url) {
        NotifyItem item = mNotifyMap.get(url);
        if (item != null) {
            item.view.setTextViewText(R.id.desc, mContext.getResources().getString(R.string.video_download_complete_desc));
            item.view.setViewVisibility(R.id.progress, View.INVISIBLE);
            // The builder is shared, so auto-cancel stays on for later builds until addNotify sets
            // it back to false.
            mBuilder.setAutoCancel(true).setOngoing(false);
            Notification nofity = mBuilder.build();
            nofity.contentView = item.view;
            mNotificationManager.notify(item.notifyId, nofity);
        }
    }

    public void setNotifyPause(String url, int progress) {
        NotifyItem item = mNotifyMap.get(url);
        if (item != null) {
            item.view.setTextViewText(R.id.desc, mContext.getResources().getString(R.string.video_download_pause_desc));
            Notification nofity = mBuilder.build();
            nofity.contentView = item.view;
            mNotificationManager.notify(item.notifyId, nofity);
        }
    }

    public void setNotifyWaiting(String url, String title, int progress) {
        NotifyItem item = mNotifyMap.get(url);
        // Unlike the other setters this one creates a missing entry; addNotify always stores one
        // for a new URL, so the second lookup finds it.
        if (item == null) {
            addNotify(url, title, progress);
            item = mNotifyMap.get(url);
        }
        item.view.setTextViewText(R.id.desc, mContext.getResources().getString(R.string.video_download_waiting));
        Notification nofity = mBuilder.build();
        nofity.contentView = item.view;
        mNotificationManager.notify(item.notifyId, nofity);
    }

    public void clearAllNotify(){
        // Resetting to 100 makes the next addNotify use id 101 again, after cancelAll has removed
        // every notification posted by the app.
        mNotifyId = 100;
        mNotificationManager.cancelAll();
        mNotifyMap.clear();
    }
    public PendingIntent getDefalutIntent(int flags) {
        // Tapping any download notification opens MainActivity with this action, in a new task or
        // a reset existing one.
        Intent intent = new Intent(mContext, MainActivity.class);
        intent.setAction("com.dallevex.sylavio.videodownload");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        return PendingIntent.getActivity(mContext, 1, intent, 0);
    }

    /**
     * Per-URL record; view is replaced by setNotifyProgress and edited in place by the pause,
     * complete and waiting setters.
     */
    class NotifyItem {
        int notifyId;
        int progress;
        String title;
        RemoteViews view;

        public NotifyItem(int notifyId, int progress, String title, RemoteViews view) {
            this.notifyId = notifyId;
            this.progress = progress;
            this.title = title;
            this.view = view;
        }
    }
}
