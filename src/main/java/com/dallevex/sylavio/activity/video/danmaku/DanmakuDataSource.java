package com.dallevex.sylavio.activity.video.danmaku;

import android.graphics.Color;

import com.sylavio.model.entity.video.DanmaItem;
import com.sylavio.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

import master.flame.danmaku.danmaku.a.a;
import master.flame.danmaku.danmaku.model.android.d;
import master.flame.danmaku.danmaku.model.l;

/**
 * Copies the caller's list, so later changes to it are not seen. A null or empty list leaves
 * danmaItems null, and b() then returns null.
 */
public class DanmakuDataSource extends a {

    private List<DanmaItem> danmaItems;
    private d cache = new d();

    public DanmakuDataSource(List<DanmaItem> list) {
        if (list != null && list.size() > 0) {
            this.danmaItems = new ArrayList<DanmaItem>();
            this.danmaItems.addAll(list);
        }
    }

    @Override
    protected l b() {
        l drawItem = null;
        if (this.danmaItems == null || this.danmaItems.size() <= 0) return drawItem;
        for (DanmaItem item: this.danmaItems) {
            // DanmakuManager.init must have run first. Otherwise config is null and the field
            // reads below throw.
            DanmakuManager.DanmakuConfig config = DanmakuManager.getInstance().getConfig();
            // Item values below 1 fall back to the config defaults. fontSize follows the same
            // rule.
            int showType = item.showType < 1 ? config.showType : item.showType;
            master.flame.danmaku.danmaku.model.d danmaku = i.u.a(showType, i);
            if (danmaku == null) continue;
            danmaku.b_3 = item.content;
            danmaku.d(item.showTime);
            int fontSize = item.fontSize < 1 ? config.fontSize : item.fontSize;
            danmaku.j = (f - 0.6f) * fontSize;
            String fontColor = item.fontColor;
            if (StringUtil.isEmpty(fontColor)) {
                fontColor = config.fontColor;
            }
            // parseColor throws on an unparseable string, which aborts the rest of the loop.
            danmaku.e = Color.parseColor(fontColor);
            // This is a signed int comparison. Color.BLACK is -16777216, so any opaque colour
            // other than black gets a black shadow, and pure black gets white.
            danmaku.h = (danmaku.e > Color.BLACK)? Color.BLACK : Color.WHITE;
            danmaku.a(c);
            danmaku.F = i.s;
            // Adds are serialized on the object returned by cache.f().
            synchronized (cache.f()) {
                cache.a(danmaku);
            }
        }
        // The same cache instance is returned every time and never cleared here. Calling b() again
        // appends every item a second time.
        drawItem = cache;
        return drawItem;
    }


}
