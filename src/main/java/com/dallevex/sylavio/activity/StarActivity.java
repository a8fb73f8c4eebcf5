/*
 * Shows a splash screen that opens MainActivity about one second after creation, or closes at once
 * when canShowSplash is false. A handler on the creating thread receives the delayed message and
 * calls goToMain, which navigates only while canEnterMain holds. The activity also registers as an
 * application state listener to start the push agent when task 0 completes.
 */
package com.dallevex.sylavio.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.dallevex.sylavio.MyApplication;
import com.dallevex.sylavio.R;
import com.sylavio.base.BaseApp;
import com.sylavio.model.entity.AdInfo;
import com.umeng.message.PushAgent;

@SuppressWarnings("deprecation")
public class StarActivity extends Activity implements BaseApp.StateListener {
    private String TAG = "StarActivity";

    private Button skipButton = null;
    private ImageView adImage = null;
    private ImageView logoImage = null;
    private FrameLayout adLayout = null;
    private AdInfo adInfo = null;
    private Context context = null;

    private boolean waitingForDelay = true;
    private boolean canEnterMain = true;

    private boolean skipped = false;

    /**
     * Static, so it is shared by every instance; when false, onCreate finishes before posting the
     * delay or registering the listener.
     */
    public static boolean canShowSplash = true;

    @
            Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.start_activity);
        context = this;
        if (!canShowSplash) {
            finish();
            return;
        }
        // Message 0 arrives after 1000 ms and is honoured only while waitingForDelay is true.
        handler.sendEmptyMessageDelayed(0, 1000);

        MyApplication.getInstance().addStateListener(this);

    }

    @
            Override
    public void onTaskDone(int action, int result, int status) {

        // Only the completion of task 0 starts the push agent; other actions are ignored.
        if (MyApplication.getInstance().isTaskDone(0, action)) {
            PushAgent.getInstance(this).onAppStart();
        }

    }

    /**
     * 跳转至主页
     */

    private void goToMain() {
        if (canEnterMain == false) {
            return;
        }

        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        // Finishing removes the splash from the back stack, so Back from MainActivity does not
        // return here.
        finish();
    }

    Handler handler = new Handler() {
        @
                Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    if (waitingForDelay) {
                        goToMain();
                    }
                    break;

                case 1:
                    // Messages 1 and 2 navigate without checking waitingForDelay.
                    goToMain();
                    break;

                case 2:
                    goToMain();
                    break;
            }
            super.handleMessage(msg);
        }

    };

    @
            Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, not only the first.
        MyApplication.getInstance().scheduleStart(100);

    }
}
