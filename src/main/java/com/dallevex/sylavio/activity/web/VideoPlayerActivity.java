/*
 * Builds the player screen from its extras and fills the parallel definitions and definitionUrls
 * lists. It then creates a Player on the surface and seek bar and registers itself as its
 * listener. Player reports back through stateChange, whose view updates are posted to the main
 * thread, and through sizeChange, which resizes the surface. The seek bar seeks only when a drag
 * ends, and the definition dialog swaps the source with changeResource. Playback pauses in onPause
 * while playing and is released in onDestroy.
 */
package com.dallevex.sylavio.activity.web;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dallevex.sylavio.R;
import com.sylavio.model.entity.JsToJavaResponse.ClearItem;
import com.sylavio.util.ToastUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * MediaPlayer playback of a web or downloaded video, started by VideoPlayingActivity when the Baidu
 * player's native libraries are not installed. Extras as VideoPlayingActivity: vid, uri (a URL or a
 * local file path), title, definition (0 流畅, 1 标清, 2 高清, 3 原画) and items (each definition's URLs).
 */
public class VideoPlayerActivity extends Activity implements View.OnClickListener, Player.PlayerState {

    /**
     * Index i of both arrays is definition i. DEFINITION_CODES holds the value matched against
     * ClearItem.getDefinition, and DEFINITION_NAMES holds the label shown.
     */
    private static final String[] DEFINITION_CODES = {"350", "1000", "1300", "yuanhua"};
    private static final String[] DEFINITION_NAMES = {"流畅", "标清", "高清", "原画"};

    private Player player;
    private SurfaceView surfaceView;
    private ImageView startButton;
    private TextView definitionText;
    private View loadingLayout;

    private int definition;
    /**
     * Parallel lists: definitions.get(i) is an array index and definitionUrls.get(i) is its URL.
     * loadUrls fills them together.
     */
    private final List<Integer> definitions = new ArrayList<Integer>();
    private final List<String> definitionUrls = new ArrayList<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.video_player_activity);

        Intent intent = getIntent();
        String videoUrl = intent.getStringExtra("uri");
        definition = intent.getIntExtra("definition", 0);
        // A missing extra gives null, which loadUrls skips, leaving both lists empty.
        loadUrls((List<ClearItem>) intent.getSerializableExtra("items"));

        surfaceView = (SurfaceView) findViewById(R.id.video_surface);
        SeekBar seekBar = (SeekBar) findViewById(R.id.seek_bar);
        startButton = (ImageView) findViewById(R.id.start);
        definitionText = (TextView) findViewById(R.id.type_video_tv);
        loadingLayout = findViewById(R.id.video_loading);
        ((TextView) findViewById(R.id.title)).setText(intent.getStringExtra("title"));
        findViewById(R.id.close).setOnClickListener(this);
        startButton.setOnClickListener(this);
        definitionText.setOnClickListener(this);
        // The switch is offered only when at least two definitions exist. An out-of-range
        // definition extra is shown with the first name.
        if (definitions.size() > 1) {
            definitionText.setVisibility(View.VISIBLE);
            definitionText.setText(DEFINITION_NAMES[definition >= 0 && definition < DEFINITION_NAMES.length ? definition : 0]);
        } else {
            definitionText.setVisibility(View.GONE);
        }

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Tells Player a drag is in progress until onStopTrackingTouch clears it.
                player.setDragging(true);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Seeks only when a media player exists and its state is neither 0 nor ERROR. The
                // progress is passed to seekTo, which reads it as milliseconds.
                if (player.getMediaPlayer() != null && player.getState() != 0 && player.getState() != Player.ERROR) {
                    player.getMediaPlayer().seekTo(seekBar.getProgress());
                }
                player.setDragging(false);
            }
        });

        // Stays visible until the first stateChange hides it.
        loadingLayout.setVisibility(View.VISIBLE);
        // A value starting with "/" is handed over as a local file path String. Anything else is
        // parsed as a Uri, and null stays null.
        if (videoUrl != null && videoUrl.startsWith("/")) {
            player = new Player(this, surfaceView, seekBar, videoUrl);
        } else {
            player = new Player(this, surfaceView, seekBar, videoUrl == null ? null : Uri.parse(videoUrl));
        }
        player.setStateChangeListener(this);
    }

    /**
     * Keeps the first URL of each definition the page offered, in DEFINITION_CODES order.
     */
    private void loadUrls(List<ClearItem> items) {
        if (items == null) {
            return;
        }
        // The outer loop follows DEFINITION_CODES order, and break keeps the first usable item per
        // code. Items offering "1300" then "350" give definitions [0, 2] with URLs in that same
        // order.
        for (int type = 0; type < DEFINITION_CODES.length; type++) {
            for (ClearItem item : items) {
                if (item != null && DEFINITION_CODES[type].equals(item.getDefinition())
                        && item.getUrls() != null && item.getUrls().size() > 0) {
                    definitions.add(type);
                    definitionUrls.add(item.getUrls().get(0));
                    break;
                }
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (player.getState() == Player.PLAYING) {
            player.pause();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        player.release();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.close:
                finish();
                break;
            case R.id.start:
                if (player.getState() == Player.PLAYING) {
                    player.pause();
                } else {
                    player.play();
                }
                break;
            case R.id.type_video_tv:
                chooseDefinition();
                break;
            default:
                break;
        }
    }

    private void chooseDefinition() {
        String[] names = new String[definitions.size()];
        // Stays -1 when the current definition is not among those offered, so the dialog opens
        // with no row checked.
        int checked = -1;
        for (int i = 0; i < names.length; i++) {
            names[i] = DEFINITION_NAMES[definitions.get(i)];
            if (definitions.get(i) == definition) {
                checked = i;
            }
        }
        new AlertDialog.Builder(this).setSingleChoiceItems(names, checked, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Picking the current definition only closes the dialog. Otherwise which indexes
                // both parallel lists, so the label, loading view and source all switch to the
                // same entry.
                if (definitions.get(which) == definition) {
                    return;
                }
                definition = definitions.get(which);
                definitionText.setText(DEFINITION_NAMES[definition]);
                loadingLayout.setVisibility(View.VISIBLE);
                player.changeResource(Uri.parse(definitionUrls.get(which)));
            }
        }).show();
    }

    @Override
    public void stateChange(final int state, int arg1, int arg2) {
        // Posted to the main thread so the view updates run there whichever thread Player reports
        // from. Any state change hides the loading view.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loadingLayout.setVisibility(View.GONE);
                startButton.setImageResource(state == Player.PLAYING ? R.drawable.video_pause : R.drawable.video_play);
                if (state == Player.ERROR) {
                    ToastUtil.showSingleToastResId(getApplicationContext(), R.string.comment_check_network);
                }
            }
        });
    }

    /**
     * Fits the surface into the screen with the video's aspect ratio.
     */
    @Override
    public void sizeChange(int width, int height) {
        // A zero or negative size is ignored, since the ratios below divide by both values.
        if (width <= 0 || height <= 0) {
            return;
        }
        DisplayMetrics dm = getResources().getDisplayMetrics();
        ViewGroup.LayoutParams lp = surfaceView.getLayoutParams();
        // Compares aspect ratios by cross-multiplying. A 1280x720 video on a 1080x1920 screen
        // gives 1280×1920 > 720×1080, so the width fills 1080 and the height is 1080×720/1280 =
        // 607.
        if (width * dm.heightPixels > height * dm.widthPixels) {
            lp.width = dm.widthPixels;
            lp.height = dm.widthPixels * height / width;
        } else {
            lp.height = dm.heightPixels;
            lp.width = dm.heightPixels * width / height;
        }
        surfaceView.setLayoutParams(lp);
    }
}
