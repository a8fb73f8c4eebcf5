package com.dallevex.sylavio.activity.emoticon;

import android.text.Spanned;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One emoticon pack. Its items are split into pages of rows * columns cells; tips holds the lock
 * text of a page, keyed by the page index within the group.
 */
public class EmoticonGroup {
	public int id;
	public String name;
	public String prefix;
	public int iconResId;
	public int rows;
	public int columns;
	public int itemWidth;
	public int itemHeight;
	public Map<Integer, Spanned> tips = new HashMap<Integer, Spanned>();
	public List<List<EmoticonItem>> pages;
	public int pageCount;
	public int showingPageIndex;
}
