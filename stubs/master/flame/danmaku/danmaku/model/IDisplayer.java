package master.flame.danmaku.danmaku.model;

/**
 * Stand-in for DanmakuFlameMaster's display metrics interface (the library is not served).
 */
public interface IDisplayer {
    int DANMAKU_STYLE_DEFAULT = -1;

    int getWidth();

    int getHeight();

    float getDensity();

    float getScaledDensity();
}
