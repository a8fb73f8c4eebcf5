package master.flame.danmaku.danmaku.model;

/**
 * Stand-in for DanmakuFlameMaster's danmaku collection interface (the library is not served).
 */
public interface IDanmakus {

    boolean addItem(BaseDanmaku item);

    boolean removeItem(BaseDanmaku item);

    int size();

    void clear();

    BaseDanmaku first();

    BaseDanmaku last();

    boolean isEmpty();
}
