/*
 * Grid adapter for one page of an emoticon group: the constructor picks that page's item list and
 * getView draws each item as a centred image in a reusable frame cell. The cell's ImageView is
 * stored as the frame's tag so that recycled cells skip building the views again.
 */
package com.dallevex.sylavio.activity.emoticon;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * The cells of one page of a group, drawn as images of itemWidth by itemHeight pixels.
 */
public class EmoticonGridAdapter extends BaseAdapter {
	private Context context;
	private EmoticonGroup group;
	private List<EmoticonItem> items;

	public EmoticonGridAdapter(Context context, EmoticonGroup group, int page) {
		this.context = context;
		this.group = group;
		// A null page list or a page index past the end gives an empty grid instead of failing;
		// for example page 3 of a two-page group shows no cells.
		this.items = group.pages != null && page < group.pages.size() ? group.pages.get(page) : new ArrayList<EmoticonItem>();
	}

	public EmoticonItem getEmoticon(int position) {
		return items.get(position);
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return getEmoticon(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView image;
		if (convertView == null) {
			FrameLayout cell = new FrameLayout(context);
			// The cell fills the column width while its height follows the image.
			cell.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			image = new ImageView(context);
			image.setScaleType(ImageView.ScaleType.FIT_CENTER);
			// A width or height of 0 or less falls back to wrap content, so the image's own size
			// is used.
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
					group.itemWidth > 0 ? group.itemWidth : ViewGroup.LayoutParams.WRAP_CONTENT,
					group.itemHeight > 0 ? group.itemHeight : ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
			cell.addView(image, params);
			cell.setTag(image);
			convertView = cell;
		} else {
			image = (ImageView) convertView.getTag();
		}
		EmoticonItem item = items.get(position);
		// A filler cell with resId 0 clears the drawable, so a recycled cell does not keep showing
		// its previous emoticon.
		if (item.resId != 0) {
			image.setImageResource(item.resId);
		} else {
			image.setImageDrawable(null);
		}
		return convertView;
	}
}
