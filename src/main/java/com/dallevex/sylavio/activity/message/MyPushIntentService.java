package com.dallevex.sylavio.activity.message;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.dallevex.sylavio.R;
import com.umeng.message.UmengMessageService;
import com.umeng.message.entity.UMessage;

import org.json.JSONObject;

public class MyPushIntentService extends UmengMessageService {

    public static NotificationManager notificationManager = null;
    private static final String LOG_TAG = MyPushIntentService.class.getName();

    public static int notificationId = -1001;

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    }

    @Override
    public void onMessage(final Context context, final Intent intent) {
        try {
            Handler handler = new Handler(getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    String message = intent.getStringExtra("body");
                    try {
                        UMessage msg = new UMessage(new JSONObject(message));
                        if (msg.display_type.equals("notification")) {
                            String content = msg.text;
                            String title = msg.title;
                            String ticker = msg.ticker;

                            // 自定义消息的点击删除
                            Intent deletedIntent = new Intent(context, NotifyMessageBroadCastReceiver.class);
                            deletedIntent.setAction("com_dallevex_sylavio_action_message_notify_delete");
                            deletedIntent.putExtra("message", message);
                            PendingIntent deletePendingIntent = PendingIntent.getBroadcast(context, 0, deletedIntent,
                                    PendingIntent.FLAG_UPDATE_CURRENT);

                            // 自定义消息的点击事件
                            Intent clickIntent = new Intent(context, NotifyMessageBroadCastReceiver.class);
                            clickIntent.setAction("com_dallevex_sylavio_action_message_notify_click");
                            clickIntent.putExtra("message", message);
                            PendingIntent clickPendingIntent = PendingIntent.getBroadcast(context, 0, clickIntent,
                                    PendingIntent.FLAG_UPDATE_CURRENT);

                            Notification notification = new NotificationCompat.Builder(context).setWhen(System.currentTimeMillis())
                                    .setContentText(content).setContentTitle(title)
                                    .setSmallIcon(R.drawable.tbs_logo).setContentIntent(clickPendingIntent)
                                    .setDeleteIntent(deletePendingIntent).setTicker(ticker).setAutoCancel(true)
                                    .setOngoing(false).setDefaults(Notification.DEFAULT_SOUND)
                                    .setPriority(NotificationCompat.PRIORITY_MAX).build();

                            notificationManager.notify(notificationId, notification);
                        } else if (msg.display_type.equals("custom")) {
                            Intent broadcastIntent = new Intent("com_dallevex_sylavio_action_application_custom_message");
                            broadcastIntent.putExtra("message", message);
                            MyPushIntentService.this.sendBroadcast(broadcastIntent);
                        }
                    } catch (Exception ex) {
                        Log.e(LOG_TAG, ex.getMessage());
                    }
                }
            });
        } catch (Exception e) {
            Log.e(LOG_TAG, e.getMessage());
        }
    }

}
