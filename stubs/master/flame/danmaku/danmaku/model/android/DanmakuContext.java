/*
 * These setters only store their values, whereas the library's setters also pass changes on to its
 * displayer and global flags and notify config listeners; nothing here reacts to a change.
 */
package master.flame.danmaku.danmaku.model.android;

import java.util.HashMap;
import java.util.Map;

import master.flame.danmaku.danmaku.model.AbsDisplayer;
import master.flame.danmaku.danmaku.model.GlobalFlagValues;

/**
 * Stand-in for DanmakuFlameMaster's display settings (the library is not served): it keeps the
 * settings the app makes.
 */
public class DanmakuContext {

    public static DanmakuContext create() {
        return new DanmakuContext();
    }

    public int danmakuStyle = -1;
    public float[] danmakuStyleValues;
    public boolean duplicateMergingEnabled;
    public float scaleTextSize = 1.0f;
    public float scrollSpeedFactor = 1.0f;
    public int margin;
    public final Map<Integer, Integer> maximumLines = new HashMap<Integer, Integer>();
    public final Map<Integer, Boolean> overlappingEnabled = new HashMap<Integer, Boolean>();

    private final AbsDisplayer mDisplayer = new AndroidDisplayer();

    public final GlobalFlagValues mGlobalFlagValues = new GlobalFlagValues();

    public final DanmakuFactory mDanmakuFactory = new DanmakuFactory(this);

    public AbsDisplayer getDisplayer() {
        return mDisplayer;
    }

    public DanmakuContext setDanmakuStyle(int style, float... values) {
        danmakuStyle = style;
        danmakuStyleValues = values;
        return this;
    }

    public DanmakuContext setDuplicateMergingEnabled(boolean enable) {
        duplicateMergingEnabled = enable;
        return this;
    }

    public DanmakuContext setScaleTextSize(float p) {
        scaleTextSize = p;
        return this;
    }

    public DanmakuContext setScrollSpeedFactor(float p) {
        scrollSpeedFactor = p;
        return this;
    }

    public DanmakuContext setMaximumLines(Map<Integer, Integer> pairs) {
        maximumLines.clear();
        if (pairs != null) {
            maximumLines.putAll(pairs);
        }
        return this;
    }

    public DanmakuContext setDanmakuMargin(int m) {
        margin = m;
        return this;
    }

    public DanmakuContext preventOverlapping(Map<Integer, Boolean> pairs) {
        overlappingEnabled.clear();
        if (pairs != null) {
            overlappingEnabled.putAll(pairs);
        }
        return this;
    }
}
