package com.dallevex.sylavio.activity.message;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.dallevex.sylavio.activity.MainActivity;
import com.umeng.message.UTrack;
import com.umeng.message.entity.UMessage;

import java.lang.reflect.Type;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 处理点击通知栏上的消息
 */
public class NotifyMessageBroadCastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        String message = intent.getStringExtra("message");

        UMessage msg = null;
        try {
            msg = new UMessage(new JSONObject(message));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if ("com_dallevex_sylavio_action_message_notify_delete".equals(action)) {
            // 友盟看统计
            UTrack.getInstance(context).trackMsgDismissed(msg);
        } else if ("com_dallevex_sylavio_action_message_notify_click".equals(action)) {
            // 友盟看统计
            UTrack.getInstance(context).trackMsgClick(msg);

            if (msg.display_type.equals("notification")) {
                if ("go_activity".equals(msg.after_open)) {
                    Intent i = new Intent();
                    i.setClassName("com.dallevex.sylavio", msg.activity);
                    if (msg.extra != null) {
                        for (Map.Entry<String, String> e : msg.extra.entrySet()) {
                            i.putExtra(e.getKey(), e.getValue());
                        }
                    }
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(i);
                } else if ("go_url".equals(msg.after_open)) {
                    Intent i = new Intent();
                    i.setAction(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(msg.url));
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(i);
                } else {
                    // 其他情况跳转到MainActivity
                    Intent i = new Intent(context, MainActivity.class);
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(i);
                }
            }
        } else if ("com_dallevex_sylavio_action_message_notify_click_custom".equals(action)) {
            // 友盟看统计
            UTrack.getInstance(context).trackMsgClick(msg);
            // 自定义消息的点击触发
            Intent statusBarClickIntent = null;
            ResultPush.Custom custom = null;
            Type t = new TypeToken<ResultPush>() {}.getType();
            Type t2 = new TypeToken<ResultPush.Custom>() {}.getType();

            try {
                Gson gsonDecodeMessage = new Gson();
                Gson gsonDecodeBody = new Gson();
                ResultPush body = gsonDecodeMessage.fromJson(message, t);
                custom = gsonDecodeBody.fromJson(body.body.custom, t2);
            }catch (Exception e){
                e.printStackTrace();
            }
            
            if (custom == null) {
                return;
            }
            switch (custom.type) {
                case 1:
                    statusBarClickIntent = new Intent(context, MainActivity.class);
                    statusBarClickIntent.setAction("com_dallevex_sylavio_action_status_bar_click_notify");
                    statusBarClickIntent.setFlags(270532608);
                    break;
                case 2:
                    statusBarClickIntent = new Intent(context, MainActivity.class);
                    statusBarClickIntent.setAction("com_dallevex_sylavio_action_status_bar_click_system");
                    statusBarClickIntent.setFlags(270532608);
                    break;
                case 3:
                    // 点击回复（评论）通知

                    statusBarClickIntent = new Intent(context, MainActivity.class);
                    statusBarClickIntent.setAction("com_dallevex_sylavio_action_status_bar_click_reply");
                    statusBarClickIntent.setFlags(270532608);
                    break;
                case 4:
                    // 点击私信通知
                    statusBarClickIntent = new Intent(context, MainActivity.class);
                    statusBarClickIntent.setAction("com_dallevex_sylavio_action_status_bar_click_private");
                    statusBarClickIntent.putExtra("sendUserId", custom.sendUserId);
                    statusBarClickIntent.putExtra("nickName", custom.sendUserNickName);
                    statusBarClickIntent.setFlags(270532608);
                    break;
                default:
                    break;
            }

            if (statusBarClickIntent != null) {
                context.startActivity(statusBarClickIntent);
            }
        }
    }

}
