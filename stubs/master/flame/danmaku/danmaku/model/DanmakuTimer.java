package master.flame.danmaku.danmaku.model;

/**
 * Stand-in for DanmakuFlameMaster's timeline clock (the library is not served).
 */
public class DanmakuTimer {
    public long currMillisecond;

    public long update(long curr) {
        long delta = curr - currMillisecond;
        currMillisecond = curr;
        return delta;
    }
}
