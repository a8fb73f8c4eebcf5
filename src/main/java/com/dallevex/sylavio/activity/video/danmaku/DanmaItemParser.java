/*
 * Turns a list of DanmaItem entries into a Danmakus collection for the flame danmaku engine. The
 * constructor copies the input, and parse, called by the base parser, builds one BaseDanmaku per
 * item with the engine's factory. Any type, size or colour an item leaves unset comes from
 * DanmakuManager's shared config.
 */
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

public class DanmaItemParser extends BaseDanmakuParser {
    
    private List<DanmaItem> items;
    private Danmakus danmakus = new Danmakus();
    
    public DanmaItemParser(List<DanmaItem> danmakuItems) {
        // A null or empty list leaves items null, so parse returns null instead of an empty
        // collection.
        if (danmakuItems != null && danmakuItems.size() > 0) {
            items = new ArrayList<DanmaItem>();
            items.addAll(danmakuItems);
        }
    }
    
    @Override
    protected IDanmakus parse() {
    	if (items == null || items.size() <= 0) {
    		return null;
    	}
    	
        for (DanmaItem item : items) {

        	DanmakuManager.DanmakuConfig config = DanmakuManager.getInstance().getConfig();

        	// A showType or fontSize below 1 falls back to the config's showType or fontSize.
        	int showType = item.showType < 1 ? config.showType : item.showType;
            BaseDanmaku danmaku = mContext.mDanmakuFactory.createDanmaku(showType, mContext);
            if (danmaku != null) {
                danmaku.text = item.content;
                danmaku.setTime(item.showTime);
                int fontSize = item.fontSize < 1 ? config.fontSize : item.fontSize;
                // For example, font size 20 with a display density of 1.0 gives 20 * 0.4 = 8.
                danmaku.textSize = (fontSize * (mDispDensity - 0.6f));

                String fontColor = item.fontColor;
                if (StringUtil.isEmpty(fontColor)) {
                    fontColor = config.fontColor;
                }

                // parseColor throws IllegalArgumentException for text it cannot read, and that
                // ends parse for all remaining items.
                danmaku.textColor = Color.parseColor(fontColor);
                // As ints, opaque colours run from BLACK (-16777216) up to -1, so among them only
                // pure black gets a white shadow.
                danmaku.textShadowColor = danmaku.textColor <= Color.BLACK ? Color.WHITE : Color.BLACK;
                danmaku.setTimer(mTimer);
                danmaku.flags = mContext.mGlobalFlagValues;
                // Adding under the collection's own synchronizer keeps the addition from
                // interleaving with code that holds the same lock.
                synchronized (danmakus.obtainSynchronizer()) {
                    danmakus.addItem(danmaku);
                }
            }
        }
        return danmakus;
    }
}
