package master.flame.danmaku.ui.widget;

import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.SurfaceView;

import master.flame.danmaku.controller.IDanmakuView;
import master.flame.danmaku.danmaku.model.AbsDisplayer;
import master.flame.danmaku.danmaku.model.BaseDanmaku;
import master.flame.danmaku.danmaku.model.DanmakuTimer;
import master.flame.danmaku.danmaku.model.IDanmakus;
import master.flame.danmaku.danmaku.model.android.DanmakuContext;
import master.flame.danmaku.danmaku.model.android.Danmakus;
import master.flame.danmaku.danmaku.parser.BaseDanmakuParser;

/**
 * Stand-in for DanmakuFlameMaster's surface view (the library is not served). It draws nothing:
 * it keeps the danmakus the parser gives it and those added later, runs the danmaku clock
 * (start, pause, resume, seek), and lists the danmakus that are on screen at the current time.
 */
public class DanmakuSurfaceView extends SurfaceView implements IDanmakuView {
    /** How long a danmaku stays on screen, as in the library's default. */
    private static final long DANMAKU_DURATION_MS = 3800;

    private final DanmakuTimer timer = new DanmakuTimer();
    private IDanmakus danmakus = new Danmakus();
    private boolean prepared;
    private boolean started;
    private boolean paused = true;
    private boolean danmakuVisible = true;
    private boolean drawingCacheEnabled;
    private boolean showFps;
    private long timeBase;
    private long clockStart;

    public DanmakuSurfaceView(Context context) {
        super(context);
    }

    public DanmakuSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DanmakuSurfaceView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Parses at once on the calling thread, so the view is prepared when this returns. The library
     * hands preparation to its drawing thread and reports readiness later through its callback.
     */
    @Override
    public synchronized void prepare(BaseDanmakuParser parser, DanmakuContext config) {
        DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
        AbsDisplayer displayer = config.getDisplayer();
        displayer.setDensities(metrics.density, metrics.densityDpi, metrics.scaledDensity);
        displayer.setSize(getWidth() > 0 ? getWidth() : metrics.widthPixels,
                getHeight() > 0 ? getHeight() : metrics.heightPixels);
        parser.setConfig(config).setDisplayer(displayer).setTimer(timer);
        IDanmakus parsed = parser.getDanmakus();
        danmakus = parsed != null ? parsed : new Danmakus();
        prepared = true;
    }

    @Override
    public synchronized boolean isPrepared() {
        return prepared;
    }

    @Override
    public synchronized boolean isPaused() {
        return paused;
    }

    /**
     * Only records the flag, since nothing is drawn here. The library turns its drawing cache on
     * or off.
     */
    @Override
    public void enableDanmakuDrawingCache(boolean enable) {
        drawingCacheEnabled = enable;
    }

    @Override
    public void showFPS(boolean show) {
        showFps = show;
    }

    @Override
    public synchronized void addDanmaku(BaseDanmaku item) {
        if (item == null) {
            return;
        }
        if (item.getTimer() == null) {
            item.setTimer(timer);
        }
        IDanmakus target = danmakus;
        if (target instanceof Danmakus) {
            synchronized (((Danmakus) target).obtainSynchronizer()) {
                target.addItem(item);
            }
        } else {
            target.addItem(item);
        }
    }

    @Override
    public synchronized IDanmakus getCurrentVisibleDanmakus() {
        Danmakus visible = new Danmakus();
        if (!prepared || !danmakuVisible || !(danmakus instanceof Danmakus)) {
            return visible;
        }
        long now = getCurrentTime();
        for (BaseDanmaku item : ((Danmakus) danmakus).getCollection()) {
            // Any item counts as on screen for a fixed 3800 ms from its time, whatever its own
            // duration, while the library lists what its draw pass laid out. An unprepared view
            // gives an empty set here where the library gives null.
            if (item.getTime() <= now && now < item.getTime() + DANMAKU_DURATION_MS) {
                visible.addItem(item);
            }
        }
        return visible;
    }

    @Override
    public synchronized long getCurrentTime() {
        long now = timeBase;
        if (started && !paused) {
            now += SystemClock.elapsedRealtime() - clockStart;
        }
        timer.update(now);
        return now;
    }

    @Override
    public boolean isShown() {
        return danmakuVisible && super.isShown();
    }

    @Override
    public synchronized void seekTo(Long ms) {
        if (!prepared || ms == null) {
            return;
        }
        timeBase = Math.max(0, ms);
        clockStart = SystemClock.elapsedRealtime();
        timer.update(timeBase);
    }

    @Override
    public void start() {
        start(0);
    }

    @Override
    public synchronized void start(long position) {
        if (!prepared) {
            return;
        }
        started = true;
        paused = false;
        timeBase = Math.max(0, position);
        clockStart = SystemClock.elapsedRealtime();
        timer.update(timeBase);
    }

    @Override
    public synchronized void pause() {
        if (started && !paused) {
            timeBase = getCurrentTime();
            paused = true;
        }
    }

    @Override
    public synchronized void resume() {
        if (prepared && paused) {
            started = true;
            paused = false;
            clockStart = SystemClock.elapsedRealtime();
        }
    }

    @Override
    public synchronized void release() {
        prepared = false;
        started = false;
        paused = true;
        timeBase = 0;
        danmakus = new Danmakus();
    }

    @Override
    public void show() {
        danmakuVisible = true;
    }

    @Override
    public void hide() {
        danmakuVisible = false;
    }
}
