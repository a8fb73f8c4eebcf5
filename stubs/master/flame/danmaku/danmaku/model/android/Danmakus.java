package master.flame.danmaku.danmaku.model.android;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import master.flame.danmaku.danmaku.model.BaseDanmaku;
import master.flame.danmaku.danmaku.model.IDanmakus;

/**
 * Stand-in for DanmakuFlameMaster's danmaku collection (the library is not served): the items in
 * time order.
 */
public class Danmakus implements IDanmakus {
    private final List<BaseDanmaku> items = new ArrayList<BaseDanmaku>();
    private final Object lock = new Object();

    public Object obtainSynchronizer() {
        return lock;
    }

    @Override
    public boolean addItem(BaseDanmaku item) {
        if (item == null) {
            return false;
        }
        synchronized (lock) {
            int index = items.size();
            while (index > 0 && items.get(index - 1).getTime() > item.getTime()) {
                index--;
            }
            items.add(index, item);
        }
        return true;
    }

    @Override
    public boolean removeItem(BaseDanmaku item) {
        synchronized (lock) {
            return items.remove(item);
        }
    }

    @Override
    public int size() {
        synchronized (lock) {
            return items.size();
        }
    }

    @Override
    public void clear() {
        synchronized (lock) {
            items.clear();
        }
    }

    @Override
    public BaseDanmaku first() {
        synchronized (lock) {
            return items.isEmpty() ? null : items.get(0);
        }
    }

    @Override
    public BaseDanmaku last() {
        synchronized (lock) {
            return items.isEmpty() ? null : items.get(items.size() - 1);
        }
    }

    @Override
    public boolean isEmpty() {
        return size() == 0;
    }

    /**
     * Returns a read-only copy taken under the lock, unlike DanmakuFlameMaster, whose
     * getCollection hands back the live collection that callers must guard with the synchronizer.
     */
    public Collection<BaseDanmaku> getCollection() {
        synchronized (lock) {
            return Collections.unmodifiableList(new ArrayList<BaseDanmaku>(items));
        }
    }
}
