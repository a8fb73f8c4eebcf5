/*
 * Wraps a RecyclerView in the pull-to-refresh base so that a refresh can start only by pulling
 * down from the top, because pulling from the end is never reported as ready. The base's readiness
 * check reads the item count and first visible position that MyRecyclerView exposes. When the
 * inner view is over-scrolled at its top, it asks its parents not to intercept the touch. Each
 * touch event it handles clears that request again.
 */
package com.sylavio.app.widget.pulltorefresh;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;

/**
 * Pull to Refresh container around a RecyclerView; only pulling from the top
 * is supported.
 */
public class PullToRefreshRecyclerView extends PullToRefreshBase<PullToRefreshRecyclerView.MyRecyclerView> {

	PullToRefreshRecyclerView self;

	public PullToRefreshRecyclerView(final Context context) {
		super(context);
		setDisableScrollingWhileRefreshing(false);
		self = this;
	}

	/**
	 * Constructor that is called when inflating a view from XML.
	 *
	 * @param context
	 *            - The Context the view is running in, through which it can
	 *            access the current theme, resources, etc.
	 * @param attrs
	 *            - The attributes of the XML tag that is inflating the view.
	 */
	public PullToRefreshRecyclerView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		setDisableScrollingWhileRefreshing(false);
		self = this;
	}

	@Override
	protected final MyRecyclerView createRefreshableView(final Context context, final AttributeSet attrs) {
		final MyRecyclerView lv = new MyRecyclerView(context, attrs);
		lv.setId(android.R.id.list);
		return lv;
	}

	@Override
	protected boolean isReadyForPullStart() {
		return isFirstItemVisible();
	}

	// 取消上拉刷新功能
	@Override
	protected boolean isReadyForPullEnd() {
		return false;
	}

	private boolean isFirstItemVisible() {
		// An empty list, or one with no adapter, counts as being at the top, so an empty list can
		// still be pulled to refresh.
		if (0 == getrefreshableView().getCount()) {
			return true;
		} else if (getrefreshableView().getFirstVisiblePosition() == 0) {

			final View firstVisibleChild = refreshableView.getChildAt(0);
			// 如果列表整体向上滑动了，这个数值为一个负数
			if (firstVisibleChild != null) {
				// Compares the child's top with the list's own top value, e.g. 0 >= 0 gives true,
				// while a first row scrolled up to -30 gives false.
				return firstVisibleChild.getTop() >= refreshableView.getTop();
			}
		}
		return false;
	}

	public MyRecyclerView getrefreshableView() {
		return refreshableView;
	}

	public class MyRecyclerView extends RecyclerView {

		public MyRecyclerView(final Context context, final AttributeSet attrs) {
			super(context, attrs);
			initView(context);
		}

		@Override
		public void onInitializeAccessibilityNodeInfo(final AccessibilityNodeInfo info) {
			try {
				super.onInitializeAccessibilityNodeInfo(info);
			} catch (final IndexOutOfBoundsException e) {
			}
		}

		@SuppressLint("NewApi")
        @Override
		protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {

			// Starts at 1 so that, with any layout manager other than LinearLayoutManager, the top
			// check below never passes.
			int firstVisiblePosition = 1;
			LayoutManager layoutManager = getLayoutManager();

			if (layoutManager instanceof LinearLayoutManager) {
				firstVisiblePosition = ((LinearLayoutManager) layoutManager).findFirstCompletelyVisibleItemPosition();
			}

			// Position 0 fully visible and no positive scroll means the list sits at its top, so
			// this view keeps the touch stream instead of letting a parent take it.
			if (scrollY <= 0 && firstVisiblePosition == 0) {
				//父类如果对touch事件进行拦截之后，该类的onTouchEvent事件将不再执行
				requestDisallowInterceptTouchEvent(true);
			}

			super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
		}

		@Override
		public boolean onTouchEvent(final MotionEvent ev) {
			// Undoes the request from onOverScrolled, so parents may intercept again on later
			// events.
			this.requestDisallowInterceptTouchEvent(false);

			boolean result = false;
			try {
				result = super.onTouchEvent(ev);
			} catch (IndexOutOfBoundsException exception) {
			}

			return result;
		}

		private void initView(Context context) {
		}

		public int getCount() {
			return null == getAdapter() ? 0 : getAdapter().getItemCount();
		}

		public int getFirstVisiblePosition() {
			// Requires a LinearLayoutManager to be set, and returns -1 when no item is laid out.
			return ((LinearLayoutManager) getLayoutManager()).findFirstVisibleItemPosition();
		}
	}
}
