package master.flame.danmaku.danmaku.parser;

import master.flame.danmaku.danmaku.model.DanmakuTimer;
import master.flame.danmaku.danmaku.model.IDanmakus;
import master.flame.danmaku.danmaku.model.IDisplayer;
import master.flame.danmaku.danmaku.model.android.DanmakuContext;

/**
 * Stand-in for DanmakuFlameMaster's parser base (the library is not served): the view gives it the
 * settings, metrics and clock, then asks it once for the danmakus.
 */
public abstract class BaseDanmakuParser {
    protected DanmakuTimer mTimer;
    protected int mDispWidth;
    protected int mDispHeight;
    protected float mDispDensity;
    protected float mScaledDensity;
    protected IDisplayer mDisp;
    protected DanmakuContext mContext;

    private IDanmakus mDanmakus;

    public BaseDanmakuParser setConfig(DanmakuContext config) {
        mContext = config;
        return this;
    }

    public BaseDanmakuParser setDisplayer(IDisplayer disp) {
        mDisp = disp;
        mDispWidth = disp.getWidth();
        mDispHeight = disp.getHeight();
        mDispDensity = disp.getDensity();
        mScaledDensity = disp.getScaledDensity();
        return this;
    }

    public IDisplayer getDisplayer() {
        return mDisp;
    }

    public BaseDanmakuParser setTimer(DanmakuTimer timer) {
        mTimer = timer;
        return this;
    }

    public DanmakuTimer getTimer() {
        return mTimer;
    }

    public IDanmakus getDanmakus() {
        if (mDanmakus != null) {
            return mDanmakus;
        }
        mDanmakus = parse();
        return mDanmakus;
    }

    protected abstract IDanmakus parse();

    /**
     * Does nothing in this stub, whereas the library's release frees the data source given to
     * load.
     */
    public void release() {
    }
}
