package com.sylavio.app.widget.pulltorefresh;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.dallevex.sylavio.R;

/**
 * Pull to Refresh container around a ListView that can also load more items
 * when scrolled to the end.
 */
public class PullToRefreshListView extends PullToRefreshBase<PullToRefreshListView.MyListView> {

	/**
	 * This is null until the PullToRefreshBase constructor returns and the assignment below runs.
	 */
	PullToRefreshListView self;

	public PullToRefreshListView(final Context context) {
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
	public PullToRefreshListView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		setDisableScrollingWhileRefreshing(false);
		self = this;
	}

	@Override
	protected final MyListView createRefreshableView(final Context context, final AttributeSet attrs) {
		final MyListView lv = new MyListView(context, attrs);
		lv.setId(android.R.id.list);
		return lv;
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
			return true;
		} else if (refreshableView.getFirstVisiblePosition() == 0) {

			final View firstVisibleChild = refreshableView.getChildAt(0);
			// 如果ListView整体向上滑动了，这个数值为一个负数
			if (firstVisibleChild != null) {
				return firstVisibleChild.getTop() >= refreshableView.getTop();
			}
		}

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
			final int index = lastVisiblePosition - refreshableView.getFirstVisiblePosition();
			final View lastVisibleChild = refreshableView.getChildAt(index);
			if (lastVisibleChild != null) {
				return lastVisibleChild.getBottom() <= refreshableView.getBottom();
			}
		}

		return false;
	}

	public MyListView getrefreshableView() {
		return refreshableView;
	}

	public class MyListView extends ListView implements AbsListView.OnScrollListener {

		private ProgressBar loadMoreProgress;
		private LinearLayout footerLayout;
		private OnLoadMoreListener loadMoreListener;
		private boolean isLoading = false;
		/**
		 * When false, loading waits until the list stops at the bottom. When true, it starts as
		 * soon as the last item appears.
		 */
		private boolean quickLoadMore = false;

		/**
		 * totalItemCount and lastVisibleItemIndex are recorded in onScroll for the idle check in
		 * onScrollStateChanged.
		 */
		private int totalItemCount;
		private int lastVisibleItemIndex;

		private OnScrollListener externalScrollListener;

		public MyListView(final Context context, final AttributeSet attrs) {
			super(context, attrs);
			initFooter(context);
		}

		/**
		 * 是否立即加载更多<br/>
		 * true:滑动中一出现最后一个item就加载更多<br/>
		 * false:滑动到底并停止滑动时加载更多
		 */
		public void setQuickLoadMore(final boolean isQuick) {
			this.quickLoadMore = isQuick;
		}

		public void setOnLoadMoreListener(final OnLoadMoreListener loadMoreListener) {
			this.loadMoreListener = loadMoreListener;
		}

		// 抛出IndexOutOfBoundsException，忽略不处理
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

			if (scrollY <= 0 && getFirstVisiblePosition() == 0) {
				//父类如果对touch事件进行拦截之后，该类的onTouchEvent事件将不再执行
				requestDisallowInterceptTouchEvent(true);
			}
			super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
		}

		@Override
		public boolean onTouchEvent(final MotionEvent ev) {
			this.requestDisallowInterceptTouchEvent(false);

			boolean result = false;
			try {
				result = super.onTouchEvent(ev);
			} catch (IndexOutOfBoundsException exception) {
			}

			return result;
		}

		@Override
		public void onScroll(final AbsListView view, final int firstVisibleItem, final int visibleItemCount,
				final int totalItemCount) {
			if (loadMoreListener != null) {
				// For example, first 10 and visible 6 give 16. That equals a total of 16 only at
				// the very bottom.
				lastVisibleItemIndex = firstVisibleItem + visibleItemCount;
				this.totalItemCount = totalItemCount;

				// INVISIBLE keeps the progress bar's space.
				if (visibleItemCount == totalItemCount) {
					loadMoreProgress.setVisibility(View.INVISIBLE);
				} else if (quickLoadMore) {
					boolean loadMore = firstVisibleItem + visibleItemCount >= totalItemCount;

					if (!isLoading && loadMore && !self.isRefreshing()) {
						footerLayout.setVisibility(View.VISIBLE);
						loadMoreProgress.setVisibility(View.VISIBLE);
						isLoading = true;
						loadMore();
					}
				}
			}

			if (null != externalScrollListener) {
				externalScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
			}
		}

		@Override
		public void onScrollStateChanged(final AbsListView view, final int scrollState) {

			// Without quickLoadMore, a load fires only when scrolling stops exactly at the bottom.
			if (!quickLoadMore && totalItemCount == lastVisibleItemIndex && scrollState == SCROLL_STATE_IDLE) {
				// 滑到底部后自动加载
				if (null != loadMoreListener && !isLoading && !self.isRefreshing()) {
					footerLayout.setVisibility(View.VISIBLE);
					loadMoreProgress.setVisibility(View.VISIBLE);
					// This has to be set before loadMore so that a scroll callback raised during
					// the load cannot start a second one.
					isLoading = true;
					loadMore();
				}
			}

			if (null != externalScrollListener) {
				externalScrollListener.onScrollStateChanged(view, scrollState);
			}
		}

		public void loadMore() {
			if (null != loadMoreListener) {
				footerLayout.setVisibility(View.VISIBLE);
				loadMoreListener.onLoadMore();
			}
		}

		public void onLoadMoreComplete() {
			isLoading = false;
			hideFooter();
		}

		public void hideFooter() {
			footerLayout.setVisibility(View.GONE);
			// INVISIBLE keeps the progress bar's space inside the footer, while the footer itself
			// is GONE.
			loadMoreProgress.setVisibility(View.INVISIBLE);
		}

		private void initFooter(Context context) {
			// This calls the superclass directly. The override would store this list as its own
			// external listener, and onScroll would then call itself forever.
			super.setOnScrollListener(this);
			footerLayout = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.load_more_footer, this, false);
			footerLayout.setVisibility(View.GONE);

			loadMoreProgress = (ProgressBar) footerLayout.findViewById(R.id.load_more_progressBar);
			// 在listView布局中添加头部或尾部布局，要注意一定要在setAdapter之前添加，否则会报错
			addFooterView(footerLayout);
		}

		@Override
		public void setOnScrollListener(final OnScrollListener l) {
			// The list stays the real listener, and the given one only receives forwarded calls.
			// Passing null removes forwarding.
			externalScrollListener = l;
			super.setOnScrollListener(this);
		}

	}

}
