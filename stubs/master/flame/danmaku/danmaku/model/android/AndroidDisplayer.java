/*
 * Unlike the library's displayer, this one has no canvas and draws or measures nothing; it only
 * stores the metrics set on it.
 */
package master.flame.danmaku.danmaku.model.android;

import master.flame.danmaku.danmaku.model.AbsDisplayer;

/**
 * Stand-in for DanmakuFlameMaster's Android displayer (the library is not served): it keeps the
 * screen metrics the view gives it.
 */
public class AndroidDisplayer extends AbsDisplayer {
    private int width;
    private int height;
    private float density = 1;
    private int densityDpi = 160;
    private float scaledDensity = 1;

    @Override
    public void setDensities(float density, int densityDpi, float scaledDensity) {
        this.density = density;
        this.densityDpi = densityDpi;
        this.scaledDensity = scaledDensity;
    }

    @Override
    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public int getHeight() {
        return height;
    }

    @Override
    public float getDensity() {
        return density;
    }

    @Override
    public float getScaledDensity() {
        return scaledDensity;
    }
}
