/*
 * Keeps one process-wide danmaku controller that owns the display view, its DanmakuContext, the
 * parser feeding it and a DanmakuConfig of defaults. A caller attaches a view with attachView,
 * then calls init, which creates the config, derives a screen-based scale and runs configure to
 * build the context and prepare the view. DanmakuDataSource reads the same config through
 * getInstance while parsing, so init must run before the view parses. The playback and visibility
 * methods forward to the view and do nothing while no view is attached.
 */
package com.dallevex.sylavio.activity.video.danmaku;

import android.content.Context;
import android.graphics.Color;

import com.sylavio.model.entity.video.DanmaItem;
import com.sylavio.util.DensityUtil;

import java.util.HashMap;
import java.util.List;

import master.flame.danmaku.controller.IDanmakuView;
import master.flame.danmaku.danmaku.model.BaseDanmaku;
import master.flame.danmaku.danmaku.model.IDanmakus;
import master.flame.danmaku.danmaku.model.IDisplayer;
import master.flame.danmaku.danmaku.model.android.DanmakuContext;
import master.flame.danmaku.danmaku.model.android.Danmakus;
import master.flame.danmaku.danmaku.parser.BaseDanmakuParser;

public class DanmakuManager {

    /**
     * Created by the first init call and kept afterwards; getConfig returns null before that.
     */
    private DanmakuConfig config;

    private DanmakuContext danmakuContext;
    private IDanmakuView danmakuView;
    /**
     * Set only by configure when a view is attached; sendDanmaku reads its displayer density and
     * returns early while it is null.
     */
    private BaseDanmakuParser dataSource;

    //--单例--//
    private static volatile DanmakuManager instance = null;

    private DanmakuManager() {
    }

    /**
     * Double-checked locking: the volatile field lets the unlocked first check see a fully built
     * instance, and the second check inside the lock stops two threads from each creating one.
     */
    public static DanmakuManager getInstance() {
        if (instance == null) {
            synchronized (DanmakuManager.class) {
                if (instance == null) {
                    instance = new DanmakuManager();
                }
            }
        }
        return instance;
    }

    //--get/set--//
    public DanmakuConfig getConfig() {
        return config;
    }

    public DanmakuManager attachView(IDanmakuView danmakuView) {
        // Releases and drops any earlier view before storing the new one, so one view is driven at
        // a time; the old view is released even when it is the one passed in.
        this.release();
        this.danmakuView = danmakuView;
        return this;
    }

    public void init(Context context, List<DanmaItem> danmakuList) {
        // Only the first call builds the config, so values changed on it survive later init calls.
        if (this.config == null) {
            this.config = new DanmakuConfig();
        }
        // The float cast makes this real division: a 1920 by 1080 screen gives 1.78, and with
        // baseScale 1.4 scale becomes about 2.49. It is only stored here; configure applies
        // baseScale, and scale takes effect through updateScale.
        float scale = (float) DensityUtil.getScreenHeight(context) / DensityUtil.getScreenWidth(context);
        this.config.scale = scale * this.config.baseScale;
        this.configure(danmakuList);
    }

    //--open func--//

    /**
     * 恢复弹幕
     */
    public void resume() {
        // Resumes only a prepared view that reports paused, so a call while playing or before
        // prepare does nothing.
        if (this.danmakuView != null && this.danmakuView.isPrepared() && this.danmakuView.isPaused()) {
            this.danmakuView.resume();
        }
    }

    /**
     * 暂停弹幕
     */
    public void pause() {
        if (this.danmakuView != null && this.danmakuView.isPrepared()) {
            this.danmakuView.pause();
        }
    }

    /**
     * 销毁弹幕
     */
    public void release() {
        if (this.danmakuView != null) {
            // Nulling the field makes a second release call do nothing and turns every
            // view-dependent method into a no-op until attachView runs again.
            this.danmakuView.release();
            this.danmakuView = null;
        }
    }

    /**
     * 隐藏弹幕
     */
    public void hide() {
        if (this.danmakuView != null) {
            this.danmakuView.hide();
        }
    }

    /**
     * 是否显示弹幕
     */
    public boolean isShown() {
        return this.danmakuView != null ? this.danmakuView.isShown() : false;
    }

    /**
     * 显示弹幕
     */
    public void show() {
        if (this.danmakuView != null) {
            this.danmakuView.show();
        }
    }

    /**
     * 更新字体大小
     */
    public void updateScale() {
        if (this.danmakuContext != null && this.config != null) {
            // Applies the screen-derived scale from init; before init both fields are null and
            // nothing happens.
            this.danmakuContext.setScaleTextSize(this.config.scale);
        }
    }

    /**
     * 恢复基准缩放
     */
    public void restoreBaseScale() {
        // Passes baseScale to the same context setter that updateScale uses. No speed value is
        // touched.
        if (this.danmakuContext != null && this.config != null) {
            this.danmakuContext.setScaleTextSize(this.config.baseScale);
        }
    }

    /**
     * 跳到某个时间，ms
     * @param timeMs
     */
    public void seekTo(long timeMs) {
        if (this.danmakuView != null && this.danmakuView.isPrepared()) {
            // Near the start (target at most 2000 ms while the view clock is still 0) it calls start()
            // instead of seeking. Otherwise it seeks only when the drift exceeds 2000 ms. From
            // 10000, a target of 11500 is ignored and 12500 seeks.
            if (timeMs <= 2000 && this.danmakuView.getCurrentTime() == 0) {
                this.danmakuView.start();
            } else {
                if (Math.abs(this.danmakuView.getCurrentTime() - timeMs) > 2000) {
                    this.danmakuView.seekTo(timeMs);
                }
            }
        }
    }

    /**
     * 发送一条弹幕
     * @param message
     */
    public void sendDanmaku(String message, boolean showSelf) {
        if (this.danmakuContext == null || this.dataSource == null) return;
        BaseDanmaku danmaku = this.danmakuContext.mDanmakuFactory.createDanmaku(BaseDanmaku.TYPE_SCROLL_RL);
        if (danmaku != null && this.danmakuView != null) {
            danmaku.text = message;
            danmaku.padding = 5;
            danmaku.priority = 1;
            danmaku.isLive = showSelf;
            // Scheduled 200 ms after the view's current time, so it lands just ahead of the
            // playback position.
            danmaku.setTime(this.danmakuView.getCurrentTime() + 200);
            // Derived from the display density: a density of 1.6 gives (1.6 - 0.6) * 20 = 20.
            danmaku.textSize = (this.dataSource.getDisplayer().getDensity() - 0.6f) * 20;
            danmaku.textColor = Color.WHITE;    // 默认字体颜色
            danmaku.textShadowColor = Color.BLACK;     // 默认阴影颜色
            danmaku.underlineColor = Color.WHITE;    // 默认相对阴影颜色
            this.danmakuView.addDanmaku(danmaku);
        }
    }

    //--inner class--//
    class DanmakuConfig {
        public String fontColor = "#ffffff";    // 默认全局字体颜色
        public int fontSize = 20;               // 默认全局字体大小
        public int showType = 1;                // 默认全局位置
        public boolean outline = false;          // 是否显示空心字体
        /**
         * Fixed factor; init multiplies it by the screen's height-to-width ratio to produce scale.
         */
        public float baseScale = 1.4f;          // 设备基准缩放
        public float scale = 2.4f;              // 字体缩放
        public float speed = 1.0f;              // 滚动速度
        public int lineLimit = 5;               // 滚动弹幕显示最大行数
        public int shadowColor = Color.WHITE;   // 阴影颜色
    }

    //--private func--//

    /**
     * 配置弹幕
     * @param list 弹幕列表
     */
    private void configure (List<DanmaItem> list) {
        // Only the right-to-left scrolling type gets a line cap here, lineLimit, which defaults to
        // 5.
        HashMap<Integer, Integer> maplines = new HashMap<Integer, Integer>();
        maplines.put(BaseDanmaku.TYPE_SCROLL_RL, this.config.lineLimit);                   // 滚动弹幕最大显示行数

        // Overlap prevention is switched on for scrolling and top-fixed items.
        HashMap<Integer, Boolean> overlappingEnablePair = new HashMap<Integer, Boolean>();
        overlappingEnablePair.put(BaseDanmaku.TYPE_SCROLL_RL, true);
        overlappingEnablePair.put(BaseDanmaku.TYPE_FIX_TOP, true);

        // Each call creates a new context that replaces the previous one, and the view is prepared
        // again with it below.
        this.danmakuContext = DanmakuContext.create();
        // Duplicate merging is driven by config.outline, false by default; text starts at
        // baseScale rather than the screen-derived scale.
        this.danmakuContext.setDanmakuStyle(IDisplayer.DANMAKU_STYLE_DEFAULT, 3.0f)                   // 设置描边
                .setDuplicateMergingEnabled(this.config.outline)            // 是否显示空心字体
                .setScaleTextSize(this.config.baseScale)                    // 设置基准缩放
                .setScrollSpeedFactor(this.config.speed)                    // 设置滚动速度
                .setMaximumLines(maplines)                                  // 设置滚动最大显示行
                .setDanmakuMargin(0)
                .preventOverlapping(overlappingEnablePair);                 // 设置防弹幕重叠
        if (this.danmakuView != null) {
            this.dataSource = this.createDataSource(list);
            // Prepares the view with the fresh parser and context; seekTo later calls start near
            // time zero.
            this.danmakuView.prepare(this.dataSource, this.danmakuContext);
            this.danmakuView.showFPS(false);
            this.danmakuView.enableDanmakuDrawingCache(true);
        }
    }

    /**
     * A null or empty list gets an anonymous source whose parse() returns a newly constructed item
     * instead of null.
     */
    private BaseDanmakuParser createDataSource(List<DanmaItem> list) {
        BaseDanmakuParser dataSource = null;
        boolean hasDanmaku = (list != null && list.size() != 0);
        if (hasDanmaku) {
            dataSource = new DanmakuDataSource(list);
        } else {
            dataSource = new BaseDanmakuParser() {
                @Override
                protected IDanmakus parse() {
                    return this.createDrawItem();
                }

                protected Danmakus createDrawItem() {
                    return new Danmakus();
                }
            };
        }
        return dataSource;
    }
}
