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
 * Turns DanmaItem entries into danmaku, using defaults from DanmakuManager's config, which setup
 * must have created.
 */
public class DanmaItemParser extends a {
    
    private List<DanmaItem> items;
    private d danmakus = new d();
    
    /**
     * Copies the list, so later changes by the caller don't reach parsing. Null or empty input
     * leaves items null.
     */
    public DanmaItemParser(List<DanmaItem> danmakuItems) {
        if (danmakuItems != null && danmakuItems.size() > 0) {
            items = new ArrayList<DanmaItem>();
            items.addAll(danmakuItems);
        }
    }
    
    @Override
    protected l b() {
    	if (items == null || items.size() <= 0) {
    		return null;
    	}
    	
        for (DanmaItem item : items) {

        	DanmakuManager.DanmakuConfig config = DanmakuManager.getInstance().getConfig();

        	// A showType or fontSize below 1 falls back to the config's scrollMode or textSize.
        	int showType = item.showType < 1 ? config.scrollMode : item.showType;
            master.flame.danmaku.danmaku.model.d danmaku = i.u.a(showType, i);
            if (danmaku != null) {
                danmaku.b_3 = item.content;
                danmaku.d(item.showTime);
                int fontSize = item.fontSize < 1 ? config.textSize : item.fontSize;
                // For example, font size 20 with f at 1.0 gives 20 * 0.4 = 8.
                danmaku.j = (fontSize * (f - 0.6f));

                String fontColor = item.fontColor;
                if (StringUtil.isEmpty(fontColor)) {
                    fontColor = config.textColor;
                }

                // parseColor throws IllegalArgumentException for a string it can't read.
                danmaku.e = Color.parseColor(fontColor);
                // Compared as a signed int. Opaque black (0xFF000000 = -16777216) and colours with
                // alpha 0x80-0xFE get WHITE; other opaque colours, e.g. #ffffff = -1, get BLACK.
                danmaku.h = danmaku.e <= -16777216 ? Color.WHITE : Color.BLACK;
                danmaku.a(c);
                danmaku.F = i.s;
                synchronized (danmakus.f()) {
                    danmakus.a(danmaku);
                }
            }
        }
        return danmakus;
    }
}
