/*
 * Wraps the caller's adapter in FooterAdapter so the grid shows the items, then blank cells to
 * complete the last row, then one row per footer view. The first cell of a footer row returns the
 * footer inside FullWidthLayout, which stretches over the whole row and moves itself to the left
 * edge. The other cells of that row are invisible spacers. FooterAdapter observes the wrapped
 * adapter and passes its changes on to the grid.
 */
package com.sylavio.app.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListAdapter;

import java.util.ArrayList;

/**
 * GridView with footer views below the items, each footer taking a whole row. Footers must be
 * added before setAdapter.
 */
public class GridViewWithHeaderAndFooter extends GridView {

	private final ArrayList<View> footerViews = new ArrayList<View>();

	public GridViewWithHeaderAndFooter(Context context) {
		super(context);
	}

	public GridViewWithHeaderAndFooter(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void addFooterView(View view) {
		footerViews.add(view);
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		ListAdapter current = getAdapter();
		// Releasing the old wrapper unregisters its observer from the previous adapter, so that
		// adapter no longer drives this grid.
		if (current instanceof FooterAdapter) {
			((FooterAdapter) current).release();
		}
		// Without footers, or with a null adapter, the adapter is set as is, so footers added
		// afterwards do not show.
		super.setAdapter(footerViews.isEmpty() || adapter == null ? adapter : new FooterAdapter(adapter));
	}

	private int getColumnCount() {
		// The floor of one keeps the row arithmetic below from dividing by zero when getNumColumns
		// reports zero or less.
		return Math.max(1, getNumColumns());
	}

	/**
	 * The wrapped items, blank cells to the end of their last row, then for each footer a row
	 * whose first cell holds the footer at the grid's full width.
	 */
	private class FooterAdapter extends BaseAdapter {

		private final ListAdapter adapter;
		private final DataSetObserver observer;

		FooterAdapter(ListAdapter adapter) {
			this.adapter = adapter;
			adapter.registerDataSetObserver(observer = new DataSetObserver() {
				@Override
				public void onChanged() {
					notifyDataSetChanged();
				}

				@Override
				public void onInvalidated() {
					notifyDataSetInvalidated();
				}
			});
		}

		void release() {
			adapter.unregisterDataSetObserver(observer);
		}

		private int getPaddedItemCount() {
			int columns = getColumnCount();
			// Rounds up to whole rows: 7 items in 3 columns give (7+2)/3*3 = 9, so positions 7 and
			// 8 are blanks.
			return (adapter.getCount() + columns - 1) / columns * columns;
		}

		@Override
		public int getCount() {
			// Each footer takes a full row of cells: 9 padded cells, 3 columns and 2 footers give
			// a count of 15.
			return getPaddedItemCount() + footerViews.size() * getColumnCount();
		}

		@Override
		public Object getItem(int position) {
			return position < adapter.getCount() ? adapter.getItem(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return position < adapter.getCount() ? adapter.getItemId(position) : -1;
		}

		@Override
		public int getViewTypeCount() {
			// The extra type, numbered after the wrapped adapter's own types, is for the blank
			// cells.
			return adapter.getViewTypeCount() + 1;
		}

		@Override
		public int getItemViewType(int position) {
			if (position < adapter.getCount()) {
				return adapter.getItemViewType(position);
			}
			// Footer cells return IGNORE_ITEM_VIEW_TYPE so the grid does not recycle them into
			// other positions.
			return position < getPaddedItemCount() ? adapter.getViewTypeCount() : IGNORE_ITEM_VIEW_TYPE;
		}

		@Override
		public boolean isEnabled(int position) {
			// Blanks and footer cells are never enabled, which is why areAllItemsEnabled returns
			// false.
			return position < adapter.getCount() && adapter.isEnabled(position);
		}

		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (position < adapter.getCount()) {
				return adapter.getView(position, convertView, parent);
			}
			if (position < getPaddedItemCount()) {
				View blank = convertView != null ? convertView : new View(parent.getContext());
				blank.setVisibility(INVISIBLE);
				return blank;
			}
			// Continuing the example with 9 padded cells and 3 columns, position 12 is column 0 of
			// footer (12-9)/3 = 1 and gets the footer; position 13 is column 1 and gets a spacer.
			int footerIndex = (position - getPaddedItemCount()) / getColumnCount();
			final View footer = footerViews.get(footerIndex);
			if ((position - getPaddedItemCount()) % getColumnCount() == 0) {
				// After the first time, the footer already sits in its FullWidthLayout, so that
				// container is returned again rather than adding the footer to a second parent,
				// which addView would reject.
				ViewGroup container = (ViewGroup) footer.getParent();
				if (container == null) {
					container = new FullWidthLayout(parent.getContext());
					container.addView(footer);
				}
				return container;
			}
			// The other cells of a footer row stand in at the footer's height.
			View spacer = new View(parent.getContext()) {
				@Override
				protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
					setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), footer.getMeasuredHeight());
				}
			};
			spacer.setVisibility(INVISIBLE);
			return spacer;
		}
	}

	/**
	 * Holder of a footer that is as wide as the grid's content and starts at its left edge,
	 * whatever cell it is laid out in.
	 */
	private class FullWidthLayout extends FrameLayout {

		FullWidthLayout(Context context) {
			super(context);
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			// The cell offers only one column's width; this replaces it with the grid's width
			// inside its padding.
			int targetWidth = GridViewWithHeaderAndFooter.this.getMeasuredWidth()
					- GridViewWithHeaderAndFooter.this.getPaddingLeft()
					- GridViewWithHeaderAndFooter.this.getPaddingRight();
			super.onMeasure(MeasureSpec.makeMeasureSpec(targetWidth, MeasureSpec.EXACTLY), heightMeasureSpec);
		}

		@Override
		protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
			// Whatever column the cell was given, the holder is shifted to the grid's left padding
			// plus its own, so the footer starts at the grid's content edge.
			int realLeft = GridViewWithHeaderAndFooter.this.getPaddingLeft() + getPaddingLeft();
			if (realLeft != left) {
				offsetLeftAndRight(realLeft - left);
			}
			super.onLayout(changed, left, top, right, bottom);
		}
	}
}
