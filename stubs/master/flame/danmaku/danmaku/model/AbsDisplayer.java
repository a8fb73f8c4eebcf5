package master.flame.danmaku.danmaku.model;

/**
 * Stand-in for DanmakuFlameMaster's displayer base (the library is not served).
 */
public abstract class AbsDisplayer implements IDisplayer {

    public abstract void setDensities(float density, int densityDpi, float scaledDensity);

    public abstract void setSize(int width, int height);
}
