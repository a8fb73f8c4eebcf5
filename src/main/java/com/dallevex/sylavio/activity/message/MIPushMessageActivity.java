/*
 * Handles a tap on a push notification delivered through UmengNotifyClickActivity. onMessage posts
 * work to the main thread that parses the intent's "body" JSON into a UMessage, opens MainActivity
 * and finishes this Activity. For "notification" messages, after_open then chooses between
 * launching a named activity with the message extras, opening the message URL, or opening
 * MainActivity again. "custom" messages are rebroadcast with the raw body on the action that
 * MessageBroadCastReceiver accepts.
 */
package com.dallevex.sylavio.activity.message;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.dallevex.sylavio.R;
import com.dallevex.sylavio.activity.MainActivity;
import com.umeng.message.UmengNotifyClickActivity;
import com.umeng.message.entity.UMessage;

import java.util.Map;

import org.json.JSONObject;

public class MIPushMessageActivity extends UmengNotifyClickActivity {
    private static String logTag = MIPushMessageActivity.class.getName();
    /**
     * Set in onCreate and read by the posted runnable, so it is null if onMessage runs before
     * onCreate.
     */
    private Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mipush);
        context = this;
    }

    @Override
    public void onMessage(final Intent intent) {
        super.onMessage(intent);
        try {
            // Posting to the main looper makes startActivity and finish run on the UI thread,
            // whatever thread onMessage is called on.
            Handler handler = new Handler(getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    String message = intent.getStringExtra("body");
                    try {
                        UMessage msg = new UMessage(new JSONObject(message));
                        // This local shadows the intent parameter; the body was already read from
                        // the parameter above.
                        Intent intent = new Intent(context, MainActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        // MainActivity is opened and this Activity finished before the type is
                        // checked, so any later launch is added on top with
                        // FLAG_ACTIVITY_NEW_TASK.
                        startActivity(intent);
                        finish();

                        if (msg.display_type.equals("notification")) {
                            if ("go_activity".equals(msg.after_open)) {
                                Intent intentJump = new Intent();
                                // The target class name comes from the message and is resolved
                                // inside the "com.dallevex.sylavio" package; extras are copied as
                                // strings.
                                intentJump.setClassName("com.dallevex.sylavio", msg.activity);
                                if (msg.extra != null) {
                                    for (Map.Entry<String, String> entry :
                                            msg.extra.entrySet()) {
                                        intentJump.putExtra(entry.getKey(), entry.getValue());
                                    }
                                }
                                intentJump.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intentJump);
                            }
                            else if ("go_url".equals(msg.after_open)) {
                                Intent intentJump = new Intent();
                                intentJump.setAction(Intent.ACTION_VIEW);
                                intentJump.setData(Uri.parse(msg.url));
                                intentJump.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intentJump);
                            }
                            else {
                                // Reached for any other after_open value, including null.
                                Intent intentJump = new Intent(context, MainActivity.class);
                                intentJump.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intentJump);
                            }
                        }
                        else if (msg.display_type.equals("custom")) {
                            // The raw JSON body is sent, and the receiver parses it again itself.
                            Intent intentJump = new Intent("com_dallevex_sylavio_action_application_custom_message");
                            intentJump.putExtra("message", message);
                            sendBroadcast(intentJump);
                        }
                    }
                    catch (Exception e) {
                        Log.e(logTag, e.getMessage());
                    }
                }
            });
        }
        catch (Exception e) {
            Log.e(logTag, e.getMessage());
        }
    }
}
