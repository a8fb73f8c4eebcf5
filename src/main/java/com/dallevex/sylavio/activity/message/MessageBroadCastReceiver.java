/*
 * Turns custom push messages into system notifications for the logged-in user. onReceive accepts
 * only the custom-message action, parses the JSON with Gson into ResultPush and its nested Custom
 * payload, and drops messages addressed to another user. When the app is in the foreground it
 * forwards only the type and subType; otherwise each type checks its notification preference,
 * skips messages already in the local stores, raises its unread and push counters, and posts a
 * notification whose click and delete go to NotifyMessageBroadCastReceiver. The static manager and
 * the isForeground flag are shared by all receiver instances.
 */
package com.dallevex.sylavio.activity.message;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.dallevex.sylavio.MyApplication;
import com.dallevex.sylavio.R;
import com.sylavio.model.persistence.MessageOfficialList;
import com.sylavio.model.persistence.MessagePrivateList;
import com.sylavio.model.persistence.MessageReplyList;
import com.sylavio.model.persistence.MessageSystemList;
import com.sylavio.persistence.MessagePrivateDao;
import com.sylavio.persistence.MessageReplyDao;
import com.sylavio.persistence.MessageSystemDao;
import com.sylavio.persistence.MessageUpdateTimeStore;
import com.sylavio.persistence.OfficialMessageStore;
import com.sylavio.pesdk.mcfloat.util.LauncherUtil;

import java.lang.reflect.Type;
import java.util.List;

public class MessageBroadCastReceiver extends BroadcastReceiver {
    /**
     * Cached on the first onReceive; until then cancelNotifications clears only the push counts.
     */
    public static NotificationManager notificationManager;
    /**
     * Fixed notification ids and count keys for the grouped types; private messages use the sender
     * id and official messages use the message id instead.
     */
    public static int officialMsgNotifyId = -1001;
    public static int systemMsgNotifyId = -1002;
    public static int replyMsgNotifyId = -1003;
    public static int privateMsgNotifyId = -1004;
    /**
     * When true, messages are forwarded as a broadcast and no notification or counter is touched.
     */
    public static boolean isForeground = false;

    public static void cancelNotifications(Context ctx) {
        if (notificationManager != null) {
            notificationManager.cancelAll();
        }
        MessageStateUtil.clearPushCounts(ctx);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            if (notificationManager == null) {
                notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            }
            // The manager is cached before the action check, so any broadcast this receiver gets
            // fills it.
            if (!intent.getAction().equals("com_dallevex_sylavio_action_application_custom_message")) return;
            String message = intent.getStringExtra("message");
            // Messages that arrive while logged out are dropped without being counted.
            if (!((MyApplication) context.getApplicationContext()).isLoggedIn()) return;
            String title;
            String messageContent;
            ResultPush resultPush = null;
            int type = 0;
            try {
                ResultPush.Custom custom = null;
                // Two-step parse: body.custom is itself a JSON string that is decoded into Custom.
                // Any parse failure leaves custom null, and the message is then silently ignored.
                try {
                    Type resultPushType = new TypeToken<ResultPush>() {
                    }.getType();
                    Gson gson = new Gson();
                    resultPush = gson.fromJson(message, resultPushType);
                    Type customType = new TypeToken<ResultPush.Custom>() {
                    }.getType();
                    custom = gson.fromJson(resultPush.body.custom, customType);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // A receiveUserId of 0 or less skips the recipient check, so the message goes to
                // whoever is logged in.
                if (custom != null && custom.receiveUserId > 0) {
                    //判断是否是给当前用户的 不是当前用户的消息直接丢弃
                    if (((MyApplication) context.getApplicationContext()).getLoginUserId() != custom.receiveUserId)
                        return;
                }

                // 发送通知
                if (resultPush != null && custom != null) {
                    type = custom.type;
                    // Only this path sends subType; the foreground UI receives the event without
                    // any counters being changed.
                    if (isForeground) {
                        Intent broadcastIntent = new Intent("com_dallevex_sylavio_action_umeng_custom_message");
                        broadcastIntent.putExtra("type", type);//通知类型
                        broadcastIntent.putExtra("subType", custom.subType);//通知子类型
                        context.sendBroadcast(broadcastIntent);
                        return;
                    }
                    messageContent = resultPush.body.text;
                    title = custom.title;
                    SharedPreferences sharedPreferences = LauncherUtil.getPrefs(Context.MODE_PRIVATE);
                    int msgId = 0;
                    long userId = ((MyApplication) context.getApplicationContext()).getLoginUserId();

                    // Types 1 to 4 have their own handling; any other type falls through with id
                    // 0, the push text and the custom title.
                    switch (type) {
                        case 4:
                            // Defaults differ: private and official notifications are on unless
                            // set to 0, while reply and system notifications stay off unless set
                            // to a non-zero value.
                            if (sharedPreferences.getInt("PrivateMessageNotify", 1) == 0)// 默认开启
                                return;
                            List<MessagePrivateList> messagePrivateLists = new MessagePrivateDao(context).queryByUser(custom.sendUserId, userId);
                            msgId = (int) custom.sendUserId;
                            title = custom.sendUserNickName;
                            // 会话过滤：重复消息
                            if (messagePrivateLists != null && messagePrivateLists.size() > 0) {
                                for (MessagePrivateList it : messagePrivateLists) {
                                    if (it.messageId != -1 && it.messageId == custom.mcMsgId)//去除同一条消息可能重复推送的情况
                                        return;
                                }
                            }
                            MessageUpdateTimeStore messageUpdateTimeStore = new MessageUpdateTimeStore(context);
                            // The unread key is the negated sender id; for example, sender 42 is
                            // counted under key -42 for the current user.
                            int userMsgCount = MessageStateUtil.getCount(messageUpdateTimeStore, userId, -msgId) + 1;
                            MessageStateUtil.setCount(messageUpdateTimeStore, userId, -msgId, userMsgCount);
                            // The per-sender push count prefixes the text; for example, a third
                            // push from a sender shows "[3条]" followed by the message text.
                            int num = MessageStateUtil.getPushCount(context, custom.sendUserId) + 1;
                            messageContent = "[" + num + "条]" + messageContent;
                            MessageStateUtil.setPushCount(context, custom.sendUserId, num);
                            break;
                        case 3:
                            if (sharedPreferences.getInt("CommentReplyNotify", 0) == 0)// 默认关闭
                                return;
                            title = "评论/帖子回复提醒";
                            MessageReplyDao messageReplyDao = new MessageReplyDao(context);
                            msgId = replyMsgNotifyId;
                            // Duplicates are checked against subType 1 and subType 71 replies; the
                            // 71 list is merged only when the subType 1 query returned a list.
                            List<MessageReplyList> messageReplyLists = messageReplyDao.queryByUserAndSubType(userId, 1);
                            if (messageReplyLists != null) {
                                List<MessageReplyList> mirrorMessageReplyLists = messageReplyDao.queryByUserAndSubType(userId, 71);
                                if (mirrorMessageReplyLists != null && mirrorMessageReplyLists.size() > 0) {
                                    messageReplyLists.addAll(mirrorMessageReplyLists);
                                }
                            }
                            // 会话过滤：重复消息
                            if (messageReplyLists != null && messageReplyLists.size() > 0) {
                                for (MessageReplyList it : messageReplyLists) {
                                    if (it.messageId == custom.mcMsgId)//去除同一条消息可能重复推送的情况
                                        return;
                                }
                            }
                            messageUpdateTimeStore = new MessageUpdateTimeStore(context);
                            userMsgCount = MessageStateUtil.getCount(messageUpdateTimeStore, userId, replyMsgNotifyId) + 1;
                            MessageStateUtil.setCount(messageUpdateTimeStore, userId, replyMsgNotifyId, userMsgCount);
                            // For example, after two earlier reply pushes num1 is 3, and that
                            // number goes into the summary text.
                            int num1 = MessageStateUtil.getPushCount(context, replyMsgNotifyId) + 1;
                            messageContent = String.format("您有%d条新的评论/帖子回复提醒，请点击查看。", num1);
                            MessageStateUtil.setPushCount(context, msgId, num1);
                            break;
                        case 2:
                            if (sharedPreferences.getInt("SystemMessageNotify", 0) == 0)// 默认关闭
                                return;
                            title = "系统消息通知";
                            MessageSystemDao messageSystemDao = new MessageSystemDao(context);
                            msgId = systemMsgNotifyId;
                            List<MessageSystemList> messageSystemLists = messageSystemDao.queryByUserId(userId);
                            // 会话过滤：重复消息
                            if (messageSystemLists != null && messageSystemLists.size() > 0) {
                                for (MessageSystemList it : messageSystemLists) {
                                    if (it.messageId == custom.mcMsgId)//去除同一条消息可能重复推送的情况
                                        return;
                                }
                            }
                            messageUpdateTimeStore = new MessageUpdateTimeStore(context);
                            userMsgCount = MessageStateUtil.getCount(messageUpdateTimeStore, userId, systemMsgNotifyId) + 1;
                            MessageStateUtil.setCount(messageUpdateTimeStore, userId, systemMsgNotifyId, userMsgCount);
                            int num2 = MessageStateUtil.getPushCount(context, msgId) + 1;
                            messageContent = String.format("您有%d条新的系统消息通知，请点击查看。", num2);
                            MessageStateUtil.setPushCount(context, msgId, num2);
                            break;
                        case 1:
                            if (sharedPreferences.getInt("MessagePushNotify", 1) == 0)//默认开启
                                return;
                            OfficialMessageStore officialMessageStore = new OfficialMessageStore(context);
                            List<MessageOfficialList> messageOfficialLists = officialMessageStore.getMessagesByUser(userId);
                            // The message id becomes the notification id, so each official message
                            // gets its own notification, and no push count is kept for it.
                            msgId = custom.mcMsgId;
                            // 会话过滤：重复消息
                            if (messageOfficialLists != null && messageOfficialLists.size() > 0) {
                                for (MessageOfficialList it : messageOfficialLists) {
                                    if (it.messageId == custom.mcMsgId)//去除同一条消息可能重复推送的情况
                                        return;
                                }
                            }
                            title = "盒子君";
                            messageUpdateTimeStore = new MessageUpdateTimeStore(context);
                            userMsgCount = MessageStateUtil.getCount(messageUpdateTimeStore, userId, officialMsgNotifyId) + 1;
                            MessageStateUtil.setCount(messageUpdateTimeStore, userId, officialMsgNotifyId, userMsgCount);
                            messageContent = custom.title;
                            break;
                    }
                    // show notification
                    Intent delIntent = new Intent(context, NotifyMessageBroadCastReceiver.class);
                    delIntent.setAction("com_dallevex_sylavio_action_message_notify_delete");
                    delIntent.putExtra("message", message);
                    PendingIntent delPendingIntent = PendingIntent.getBroadcast(context, msgId, delIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                    Intent clickIntent = new Intent(context, NotifyMessageBroadCastReceiver.class);
                    clickIntent.setAction("com_dallevex_sylavio_action_message_notify_click_custom");
                    clickIntent.putExtra("message", message);
                    PendingIntent clickPendingIntent = PendingIntent.getBroadcast(context, msgId, clickIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                    Notification notification = new NotificationCompat.Builder(context)
                            .setWhen(System.currentTimeMillis())
                            .setContentText(messageContent)
                            .setContentTitle(title)
                            .setSmallIcon(R.drawable.tbs_logo)
                            .setContentIntent(clickPendingIntent)//点击意图处理
                            .setDeleteIntent(delPendingIntent)//消除意图处理
                            .setTicker("您有一条盒子消息")
                            .setAutoCancel(true)
                            .setOngoing(false)
                            .setDefaults(Notification.DEFAULT_SOUND)
                            .setPriority(Notification.PRIORITY_MAX)
                            .build();
                    // Notifying with an id that is already shown replaces that notification, so
                    // each grouped type shows a single notification with the latest count.
                    notificationManager.notify(msgId, notification);
                    // After posting, only the type is broadcast so that open screens can refresh;
                    // subType is not included here.
                    Intent broadcastIntent = new Intent("com_dallevex_sylavio_action_umeng_custom_message");
                    broadcastIntent.putExtra("type", type);//通知类型
                    context.sendBroadcast(broadcastIntent);
                }
            } catch (Exception e) {
                Log.e("MessageBroadCast", e.toString());
            }
        } catch (Exception e) {
            Log.e("MessageBroadCast", e.toString());
        }
    }
}
