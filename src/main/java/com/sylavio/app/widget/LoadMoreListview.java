/*
 * Listens to its own scrolling, storing from each onScroll how many rows exist and the index just
 * past the last visible one. When scrolling stops with the two equal and no load running, it sets
 * isLoading, shows the footer and calls onLoadMore. The footer stays visible and further requests
 * stay blocked until onLoadMoreComplete. Events reach a listener given through setOnScrollListener
 * after this check.
 */
package com.sylavio.app.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.dallevex.sylavio.R;
import com.sylavio.app.widget.pulltorefresh.PullToRefreshBase;

/**
 * ListView that asks its listener for more items when it comes to rest on its last row, showing
 * the load_more_footer row until {@link #onLoadMoreComplete()}.
 */
public class LoadMoreListview extends ListView implements AbsListView.OnScrollListener {

	private LinearLayout footerLayout;
	private PullToRefreshBase.OnLoadMoreListener loadMoreListener;
	private OnScrollListener externalScrollListener;
	private boolean isLoading = false;
	private int totalItemCount;
	private int lastVisibleItemIndex;

	public LoadMoreListview(Context context) {
		super(context);
		initFooter(context);
	}

	public LoadMoreListview(Context context, AttributeSet attrs) {
		super(context, attrs);
		initFooter(context);
	}

	private void initFooter(Context context) {
		// The list listens to itself; setOnScrollListener only forwards to the given listener.
		super.setOnScrollListener(this);
		// Inflating with this list as parent but not attaching supplies the layout params;
		// addFooterView then attaches the footer.
		footerLayout = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.load_more_footer, this, false);
		footerLayout.setVisibility(View.GONE);
		addFooterView(footerLayout);
	}

	public void setOnLoadMoreListener(PullToRefreshBase.OnLoadMoreListener loadMoreListener) {
		this.loadMoreListener = loadMoreListener;
	}

	/**
	 * Must be called after every load, failed ones included, or isLoading stays true and no
	 * further load is requested.
	 */
	public void onLoadMoreComplete() {
		isLoading = false;
		footerLayout.setVisibility(View.GONE);
	}

	@Override
	public void setOnScrollListener(OnScrollListener l) {
		// Registering this again keeps the load-more check in place while the given listener is
		// only forwarded to.
		externalScrollListener = l;
		super.setOnScrollListener(this);
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// firstVisibleItem + visibleItemCount is one past the last visible row, footer counted:
		// rows 15 to 19 visible out of 20 give 20, matching the total.
		this.lastVisibleItemIndex = firstVisibleItem + visibleItemCount;
		this.totalItemCount = totalItemCount;
		if (externalScrollListener != null) {
			externalScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Only an idle state triggers a load, so one gesture asks at most once; isLoading stops a
		// repeated idle at the bottom from asking again.
		if (scrollState == SCROLL_STATE_IDLE && totalItemCount == lastVisibleItemIndex
				&& loadMoreListener != null && !isLoading) {
			isLoading = true;
			footerLayout.setVisibility(View.VISIBLE);
			loadMoreListener.onLoadMore();
		}
		if (externalScrollListener != null) {
			externalScrollListener.onScrollStateChanged(view, scrollState);
		}
	}

	public interface OnLoadMoreListener extends PullToRefreshBase.OnLoadMoreListener {
	}
}
