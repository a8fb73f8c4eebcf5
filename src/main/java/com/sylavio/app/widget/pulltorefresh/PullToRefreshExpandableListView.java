package com.sylavio.app.widget.pulltorefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.AbsListView;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.dallevex.sylavio.R;
import com.dallevex.sylavio.activity.comment.CommentTopBarHelper;

/**
 * Pull to Refresh container around an ExpandableListView that can also load
 * more items when scrolled to the end.
 */
public class PullToRefreshExpandableListView extends PullToRefreshBase<PullToRefreshExpandableListView.MyExpandableListView> {

	/**
	 * Assigned by a field initializer, so it stays null until the PullToRefreshBase constructor
	 * has returned; code run from inside that constructor sees null here.
	 */
	PullToRefreshExpandableListView self = this;

	public PullToRefreshExpandableListView(final Context context) {
		super(context);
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
	public PullToRefreshExpandableListView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected final MyExpandableListView createRefreshableView(final Context context, final AttributeSet attrs) {
		final MyExpandableListView lv = new MyExpandableListView(context, attrs);
		lv.setId(android.R.id.list);
		return lv;
	}

	@Override
	protected boolean isReadyForPullStart() {
		// Pulling from the top is allowed only while the first row is on screen and not scrolled
		// above the list's top edge.
		return isFirstItemVisible();
	}

	@Override
	protected boolean isReadyForPullEnd() {
		return isLastItemVisible();
	}

	/**
	 * Here is where you will need to decide whether the first item in the
	 * ListView is visible to the user.
	 * 
	 * @return true if the first item in the ListView is visible to the user
	 */
	private boolean isFirstItemVisible() {
		/**
		 * This is made up of getChildAt(0).getTop() and
		 * getFirstVisiblePosition() == 0. An empty list counts as visible.
		 */
		if (0 == refreshableView.getCount()) {
			// An empty list counts as ready, so pull to refresh still works with no items.
			return true;
		} else if (refreshableView.getFirstVisiblePosition() == 0) {

			final View firstVisibleChild = refreshableView.getChildAt(0);
			// 如果ListView整体向上滑动了，这个数值为一个负数
			if (firstVisibleChild != null) {
				// The child's top is in the list's own coordinates, while the list's top is in its
				// parent's. With the list at top 0 in its parent, a child top of -12 after a 12px
				// scroll gives false.
				return firstVisibleChild.getTop() >= refreshableView.getTop();
			}
		}

		// The first position is not 0, or no child has been laid out yet.
		return false;
	}

	/**
	 * Here is where you will need to decide whether the last item in the
	 * ListView is visible to the user.
	 * 
	 * @return true if the last item in the ListView is visible to the user
	 */
	private boolean isLastItemVisible() {
		final int count = refreshableView.getCount();
		// 最后可见
		final int lastVisiblePosition = refreshableView.getLastVisiblePosition();

		if (count == 0) {
			return true;
		} else if (lastVisiblePosition == count - 1) {
			// getChildAt counts from the first visible position. For example, first 5 and last 12
			// give child 7.
			final int index = lastVisiblePosition - refreshableView.getFirstVisiblePosition();
			final View lastVisibleChild = refreshableView.getChildAt(index);
			if (lastVisibleChild != null) {
				return lastVisibleChild.getBottom() <= refreshableView.getBottom();
			}
		}

		return false;
	}

	public MyExpandableListView getrefreshableView() {
		return refreshableView;
	}

	/**
	 * PullToRefreshExpandableListView使用的自定义ExpandableListView
	 */
	public class MyExpandableListView extends ExpandableListView implements AbsListView.OnScrollListener {

		private ProgressBar loadMoreProgress;
		private LinearLayout footerLayout;
		private PullToRefreshBase.OnLoadMoreListener onLoadMoreListener;
		/**
		 * Stays true from the start of a load until onLoadMoreComplete, and blocks further
		 * automatic loads in between.
		 */
		private boolean isLoading = false;
		private GestureDetector gestureDetector;

		/**
		 * topPending and topTrackingActive are set on every ACTION_DOWN. They are cleared once the
		 * top bar is hidden by an upward move or restored at the top.
		 */
		private boolean topTrackingActive;
		private int touchDownY;
		private RelativeLayout topView;
		private int topHeight;
		private boolean topPending;

		public MyExpandableListView(Context context, AttributeSet attrs) {
			super(context, attrs);
			initView(context);
		}

		public void setOnLoadMoreListener(PullToRefreshBase.OnLoadMoreListener onLoadMoreListener) {
			this.onLoadMoreListener = onLoadMoreListener;
		}

		// 抛出IndexOutOfBoundsException，忽略不处理
		@Override
		public void onInitializeAccessibilityNodeInfo(final AccessibilityNodeInfo info) {
			// An IndexOutOfBoundsException from the framework call is dropped, and the node info
			// is left as far as it got.
			try {
				super.onInitializeAccessibilityNodeInfo(info);
			} catch (final IndexOutOfBoundsException e) {
			}
		}

		@Override
		public void onScroll(final AbsListView view, final int firstVisibleItem, final int visibleItemCount,
				final int totalItemCount) {
			if (onLoadMoreListener != null) {
				// Everything, footer included, fits on one screen, so nothing more is loaded.
				if (visibleItemCount == totalItemCount) {
					loadMoreProgress.setVisibility(View.GONE);
					return;
				}

				// For example, first 10 and visible 6 with total 16 mean the end is reached.
				boolean loadMore = firstVisibleItem + visibleItemCount >= totalItemCount;

				// No load starts during a refresh or while one is pending. Unless
				// onLoadMoreComplete is called, no further load ever fires.
				if (!isLoading && loadMore && !self.isRefreshing()) {
					footerLayout.setVisibility(View.VISIBLE);
					loadMoreProgress.setVisibility(View.VISIBLE);
					isLoading = true;
					loadMore();
				}
			}
		}

		@Override
		public void onScrollStateChanged(AbsListView arg0, int arg1) {
		}

		public void loadMore() {
			// Without a listener this is a no-op. Calling it directly does not set isLoading.
			if (null != onLoadMoreListener) {
				footerLayout.setVisibility(View.VISIBLE);
				onLoadMoreListener.onLoadMore();
			}
		}

		/**
		 * The owner of the listener must call this when a load finishes, or automatic loading
		 * stays blocked.
		 */
		public void onLoadMoreComplete() {
			isLoading = false;
			hideFooter();
		}

		public void hideFooter() {
			footerLayout.setVisibility(View.GONE);
			loadMoreProgress.setVisibility(View.GONE);
		}

		private void initView(Context context) {
			// The list must stay its own scroll listener. Calling setOnScrollListener later
			// replaces it and stops load more.
			setOnScrollListener(this);
			footerLayout = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.load_more_footer, this, false);
			footerLayout.setVisibility(View.GONE);

			loadMoreProgress = (ProgressBar) footerLayout.findViewById(R.id.load_more_progressBar);
			// 在listView布局中添加头部或尾部布局，要注意一定要在setAdapter之前添加，否则会报错
			addFooterView(footerLayout);
		}

		@Override
		protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {

			// onTouchEvent resets this to false, so it lasts only until the next touch event
			// reaches this list.
			if (scrollY <= 0 && getFirstVisiblePosition() == 0) {
				//父类如果对touch事件进行拦截之后，该类的onTouchEvent事件将不再执行
				requestDisallowInterceptTouchEvent(true);
			}

			// topView is looked up on the first ACTION_DOWN, so it is null before any touch.
			if (topView != null) {
				int height = topView.getHeight();
				// 在滑动到顶部时，并且只有在第一个阶段恢复才生效
				if (scrollY <= 0 && getFirstVisiblePosition() == 0 && topPending && height == 0) {
					// topHeight comes from setTopHeight and is 0 if that was never called.
					CommentTopBarHelper.restoreTopBar(topView, topHeight);
					// 主动分发一次onDraw调用事件
					this.invalidate();
					// Clearing both flags keeps the restore from repeating on later overscroll
					// callbacks in the same gesture.
					topPending = false;
					topTrackingActive = false;
				}
			}

			super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
		}

		@Override
		public boolean onInterceptTouchEvent(MotionEvent ev) {

			switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// This is the reference point for the 10px upward threshold in onTouchEvent.
				touchDownY = (int) ev.getY();
				if (topView == null) {
					// The lookup searches the whole window for R.id.top and must find a
					// RelativeLayout. If nothing is found it stays null and is retried on the next
					// down.
					topView = (RelativeLayout) this.getRootView().findViewById(R.id.top);
				}
				topPending = true;
				topTrackingActive = true;
				break;
			}

			if (gestureDetector != null) {
				gestureDetector.onTouchEvent(ev);
			}
			return super.onInterceptTouchEvent(ev);
		}

		@Override
		public boolean onTouchEvent(MotionEvent ev) {
			// This clears the flag set in onOverScrolled, so parents may intercept again.
			this.requestDisallowInterceptTouchEvent(false);

			switch (ev.getAction()) {
			case MotionEvent.ACTION_MOVE:
				if (topView != null && topTrackingActive) {
					// For example, a down at 300 followed by a move at 289 hides the bar.
					if (ev.getY() < touchDownY - 10) {
						// 移除之，不在回复
						CommentTopBarHelper.moveTopBar(topView, 0);
						// Clearing the flags handles the bar at most once per gesture and stops
						// onOverScrolled from restoring it.
						topTrackingActive = false;
						topPending = false;
					}
				}
				break;
			}

			if (gestureDetector != null) {
				gestureDetector.onTouchEvent(ev);
			}
			boolean result = false;
			try {
				// A swallowed IndexOutOfBoundsException makes this event report as not handled.
				result = super.onTouchEvent(ev);
			} catch (IndexOutOfBoundsException exception) {
			}

			return result;
		}

		public void setGestureDetector(GestureDetector gestureDetector) {
			this.gestureDetector = gestureDetector;
		}

		/**
		 * This is the height the top bar is restored to in onOverScrolled.
		 */
		public void setTopHeight(int topHeight) {
			this.topHeight = topHeight;
		}

	}

}
