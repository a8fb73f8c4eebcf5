package master.flame.danmaku.controller;

import master.flame.danmaku.danmaku.model.BaseDanmaku;
import master.flame.danmaku.danmaku.model.IDanmakus;
import master.flame.danmaku.danmaku.model.android.DanmakuContext;
import master.flame.danmaku.danmaku.parser.BaseDanmakuParser;

/**
 * Stand-in for DanmakuFlameMaster's danmaku view interface (the library is not served): the
 * members the app's danmaku manager uses, plus the listing of what is on screen.
 */
public interface IDanmakuView {

    boolean isPrepared();

    boolean isPaused();

    void enableDanmakuDrawingCache(boolean enable);

    void showFPS(boolean show);

    void addDanmaku(BaseDanmaku item);

    IDanmakus getCurrentVisibleDanmakus();

    long getCurrentTime();

    boolean isShown();

    void prepare(BaseDanmakuParser parser, DanmakuContext config);

    void seekTo(Long ms);

    void start();

    void start(long position);

    void pause();

    void resume();

    void release();

    void show();

    void hide();
}
