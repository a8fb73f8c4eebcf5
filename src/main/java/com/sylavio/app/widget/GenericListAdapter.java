package com.sylavio.app.widget;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * Shows each item's text in a row inflated from layoutRes, whose root must be a TextView. The
 * adapter works on the given list itself, so changes to it show after notifyDataSetChanged.
 */
public class GenericListAdapter<T> extends ArrayAdapter<T> {

	public GenericListAdapter(Context context, int layoutRes, List<T> items) {
		super(context, layoutRes, items);
	}
}
