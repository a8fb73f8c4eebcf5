package com.dallevex.sylavio.activity.video.danmaku;

import android.graphics.Color;

import com.sylavio.model.entity.video.DanmaItem;
import com.sylavio.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

import master.flame.danmaku.danmaku.model.BaseDanmaku;
import master.flame.danmaku.danmaku.model.IDanmakus;
import master.flame.danmaku.danmaku.model.android.Danmakus;
import master.flame.danmaku.danmaku.parser.BaseDanmakuParser;

/**
 * Copies the caller's list, so later changes to it are not seen. A null or empty list leaves
 * danmaItems null, and parse() then returns null.
 */
public class DanmakuDataSource extends BaseDanmakuParser {

    private List<DanmaItem> danmaItems;
    private Danmakus cache = new Danmakus();

    public DanmakuDataSource(List<DanmaItem> list) {
        if (list != null && list.size() > 0) {
            this.danmaItems = new ArrayList<DanmaItem>();
            this.danmaItems.addAll(list);
        }
    }

    @Override
    protected IDanmakus parse() {
        IDanmakus drawItem = null;
        if (this.danmaItems == null || this.danmaItems.size() <= 0) return drawItem;
        for (DanmaItem item: this.danmaItems) {
            // DanmakuManager.init must have run first. Otherwise config is null and the field
            // reads below throw.
            DanmakuManager.DanmakuConfig config = DanmakuManager.getInstance().getConfig();
            // Item values below 1 fall back to the config defaults. fontSize follows the same
            // rule.
            int showType = item.showType < 1 ? config.showType : item.showType;
            BaseDanmaku danmaku = mContext.mDanmakuFactory.createDanmaku(showType, mContext);
            if (danmaku == null) continue;
            danmaku.text = item.content;
            danmaku.setTime(item.showTime);
            int fontSize = item.fontSize < 1 ? config.fontSize : item.fontSize;
            danmaku.textSize = (mDispDensity - 0.6f) * fontSize;
            String fontColor = item.fontColor;
            if (StringUtil.isEmpty(fontColor)) {
                fontColor = config.fontColor;
            }
            // parseColor throws on an unparseable string, which aborts the rest of the loop.
            danmaku.textColor = Color.parseColor(fontColor);
            // This is a signed int comparison. Color.BLACK is -16777216, so any opaque colour
            // other than black gets a black shadow, and pure black gets white.
            danmaku.textShadowColor = (danmaku.textColor > Color.BLACK)? Color.BLACK : Color.WHITE;
            danmaku.setTimer(mTimer);
            danmaku.flags = mContext.mGlobalFlagValues;
            // Adds are serialized on the cache's synchronizer.
            synchronized (cache.obtainSynchronizer()) {
                cache.addItem(danmaku);
            }
        }
        // The same cache instance is returned every time and never cleared here. Calling parse() again
        // appends every item a second time.
        drawItem = cache;
        return drawItem;
    }


}
