/*
 * Plays one live stream full screen and closes itself when the stream ends or fails. onCreate
 * hides the controls that a live stream has no use for and attaches the player's listeners.
 * onResume starts the stream from the intent's data and onPause stops it, so a return to the
 * screen replays from the live point. The stopping flag links onPause to onCompletion, so that the
 * stop does not finish the screen.
 */
package com.dallevex.sylavio.activity.baiduvideo;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.baidu.cyberplayer.core.BVideoView;
import com.dallevex.sylavio.R;
import com.sylavio.util.ToastUtil;

/**
 * Full-screen live stream in the Baidu player, started for a result by WebDirectionsActivity (extra
 * isZhiBo, the stream's Uri as data) once the player's native libraries are installed. A live stream
 * has no duration or definitions, so only the close button and the loading view of video_playing show.
 */
public class VideoViewPlayingActivity extends Activity implements BVideoView.OnPreparedListener,
        BVideoView.OnCompletionListener, BVideoView.OnErrorListener {

    private BVideoView videoView;
    private View loadingLayout;
    private String streamUrl;
    /**
     * Set while onPause stops the stream, so the completion that stopPlayback reports does not close
     * the screen.
     */
    private boolean stopping;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.video_playing);

        Uri data = getIntent().getData();
        // A missing data Uri leaves streamUrl null, and onResume then closes the screen.
        streamUrl = data == null ? null : data.toString();

        loadingLayout = findViewById(R.id.video_loading);
        findViewById(R.id.video_control).setVisibility(View.GONE);
        findViewById(R.id.video_title).setVisibility(View.GONE);
        findViewById(R.id.type_video_tv).setVisibility(View.GONE);
        findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Keys come from VideoReadyHandler and are set before the view starts any playback.
        BVideoView.setAKSK(VideoReadyHandler.apiKey, VideoReadyHandler.secretKey);
        videoView = (BVideoView) findViewById(R.id.video_view);
        videoView.setOnPreparedListener(this);
        videoView.setOnCompletionListener(this);
        videoView.setOnErrorListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Checked here, not in onCreate, because this method also runs on each return to the
        // screen.
        if (streamUrl == null) {
            finish();
            return;
        }
        // Cleared before start so that a later real end of stream closes the screen.
        stopping = false;
        // The loading view stays up until onPrepared hides it.
        loadingLayout.setVisibility(View.VISIBLE);
        videoView.setVideoPath(streamUrl);
        videoView.start();
    }

    @Override
    protected void onPause() {
        super.onPause();
        stopping = true;
        videoView.stopPlayback();
    }

    @Override
    public void onPrepared() {
        // The player's callbacks are posted to the UI thread with runOnUiThread before they touch
        // any view or call finish.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loadingLayout.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public void onCompletion() {
        if (stopping) {
            return;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        });
    }

    @Override
    public boolean onError(final int what, final int extra) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loadingLayout.setVisibility(View.GONE);
                ToastUtil.showSingleToast(getApplicationContext(), String.format("视频播放错误: (%d, %d)", what, extra));
                finish();
            }
        });
        // Reports the error as handled once the toast and finish have been posted.
        return true;
    }
}
