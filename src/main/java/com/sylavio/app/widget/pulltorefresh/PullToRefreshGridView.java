package com.sylavio.app.widget.pulltorefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.View;
import android.widget.GridView;

import com.dallevex.sylavio.R;

/**
 * Grid that can be pulled from both ends. It has no load-more footer.
 */
public class PullToRefreshGridView extends PullToRefreshBase<GridView> {

	public PullToRefreshGridView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected final GridView createRefreshableView(final Context context, final AttributeSet attrs) {
		final GridView gv = new GridView(context, attrs);
		gv.setId(R.id.gridview);
		return gv;
	}

	public void setNumColumns(int numColumns) {
		refreshableView.setNumColumns(numColumns);
	}

	@Override
	public ContextMenu.ContextMenuInfo getContextMenuInfo() {
		// This always returns null, so context menus on this view get no item info.
		return null;
	}

	@Override
	protected boolean isReadyForPullStart() {
		return isFirstItemVisible();
	}

	@Override
	protected boolean isReadyForPullEnd() {
		return isLastItemVisible();
	}

	/**
	 * Here is where you will need to decide whether the first item in the
	 * GridView is visible to the user.
	 * 
	 * @return true if the first item in the GridView is visible to the user
	 */
	private boolean isFirstItemVisible() {
		/**
		 * This is made up of getChildAt(0).getTop() and
		 * getFirstVisiblePosition() == 0. An empty grid counts as visible.
		 */
		if (0 == refreshableView.getCount()) {
			// An empty grid counts as ready at both ends.
			return true;
		} else if (refreshableView.getFirstVisiblePosition() == 0) {

			final View firstVisibleChild = refreshableView.getChildAt(0);
			// 如果GridView整体向上滑动了，这个数值为一个负数
			if (firstVisibleChild != null) {
				// The child's top is in grid coordinates and the grid's top in its parent's. They
				// agree only when the grid sits at its parent's top edge.
				return firstVisibleChild.getTop() >= refreshableView.getTop();
			}
		}

		return false;
	}

	/**
	 * Here is where you will need to decide whether the last item in the
	 * GridView is visible to the user.
	 * 
	 * @return true if the last item in the GridView is visible to the user
	 */
	private boolean isLastItemVisible() {
		final int count = refreshableView.getCount();
		// 最后可见
		final int lastVisiblePosition = refreshableView.getLastVisiblePosition();

		if (count == 0) {
			return true;
		} else if (lastVisiblePosition == count - 1) {
			// getChildAt counts from the first visible position. In a grid this is the last
			// visible cell, not a whole row.
			final int index = lastVisiblePosition - refreshableView.getFirstVisiblePosition();
			final View lastVisibleChild = refreshableView.getChildAt(index);
			if (lastVisibleChild != null) {
				return lastVisibleChild.getBottom() <= refreshableView.getBottom();
			}
		}

		return false;
	}
}
