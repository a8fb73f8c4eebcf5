package com.sylavio.app.widget.pulltorefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;

import com.dallevex.sylavio.R;
import com.sylavio.app.widget.recyclerview.RefreshHeader;

/**
 * Vertical container of a refresh header and the view created by {@link #createRefreshableView}.
 * Pulling down while the view is at its start opens the header; releasing it past the header's
 * height starts a refresh, which lasts until {@link #onRefreshComplete()}.
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

	/**
	 * The header grows by half the finger's travel.
	 */
	static final float FRICTION = 2.0f;

	protected T refreshableView;

	private RefreshHeader header;

	private OnRefreshListener onRefreshListener;

	private boolean canRefresh = true;

	private boolean disableScrollingWhileRefreshing = true;

	private boolean isBeingDragged = false;

	private int touchSlop;

	private float lastMotionX;

	private float lastMotionY;

	public PullToRefreshBase(Context context) {
		super(context);
		init(context, null);
	}

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	private void init(Context context, AttributeSet attrs) {
		setOrientation(LinearLayout.VERTICAL);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		header = new RefreshHeader(context);
		addView(header);
		refreshableView = createRefreshableView(context, attrs);
		addView(refreshableView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1.0f));
	}

	protected abstract T createRefreshableView(Context context, AttributeSet attrs);

	protected abstract boolean isReadyForPullStart();

	protected abstract boolean isReadyForPullEnd();

	public void setOnRefreshListener(OnRefreshListener listener) {
		this.onRefreshListener = listener;
	}

	public void setCanRefresh(boolean canRefresh) {
		this.canRefresh = canRefresh;
	}

	/**
	 * With true (the default), touches do not reach the view while a refresh is running.
	 */
	public void setDisableScrollingWhileRefreshing(boolean disable) {
		this.disableScrollingWhileRefreshing = disable;
	}

	public boolean isRefreshing() {
		return header.getState() == RefreshHeader.STATE_REFRESHING;
	}

	/**
	 * Shows the refreshing header and calls the refresh listener, as a pull would. With refresh
	 * turned off by setCanRefresh, only the listener is called.
	 */
	public void startRefreshing() {
		if (isRefreshing()) {
			return;
		}
		if (canRefresh) {
			setRefreshingInternal(true);
		}
		if (onRefreshListener != null) {
			onRefreshListener.onRefresh();
		}
	}

	/**
	 * Shows the refreshing header without calling the listener; doScroll animates it open,
	 * otherwise it opens at once.
	 */
	public void setRefreshingInternal(boolean doScroll) {
		if (!doScroll) {
			header.setVisibleHeight(header.headerHeight);
		}
		header.setState(RefreshHeader.STATE_REFRESHING);
	}

	public void onRefreshComplete() {
		if (isRefreshing()) {
			header.finishRefreshing();
		}
	}

	/**
	 * Ends the refresh with the tip shown in the header for durationMillis.
	 */
	public void completeWithTip(CharSequence tip, int durationMillis) {
		header.finishRefreshing(tip, durationMillis);
	}

	/**
	 * Away from the first page, pulling down loads the page before, and the header says so.
	 */
	public void setAtFirstPage(boolean atFirstPage) {
		header.setNormalHint(atFirstPage ? R.string.listview_header_hint_normal : R.string.listview_header_hint_previous);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		if (!canRefresh) {
			return false;
		}
		if (isRefreshing() && disableScrollingWhileRefreshing) {
			return true;
		}
		final int action = event.getAction() & MotionEvent.ACTION_MASK;
		if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP) {
			isBeingDragged = false;
			return false;
		}
		if (action != MotionEvent.ACTION_DOWN && isBeingDragged) {
			return true;
		}
		switch (action) {
			case MotionEvent.ACTION_DOWN:
				if (isReadyForPullStart()) {
					lastMotionY = event.getY();
					lastMotionX = event.getX();
					isBeingDragged = false;
				}
				break;
			case MotionEvent.ACTION_MOVE:
				if (isReadyForPullStart()) {
					final float y = event.getY();
					final float dy = y - lastMotionY;
					final float xDiff = Math.abs(event.getX() - lastMotionX);
					// Only a downward move that is mostly vertical starts a pull.
					if (dy > touchSlop && dy > xDiff) {
						lastMotionY = y;
						isBeingDragged = true;
					}
				}
				break;
			default:
				break;
		}
		return isBeingDragged;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!canRefresh) {
			return false;
		}
		if (isRefreshing() && disableScrollingWhileRefreshing) {
			return true;
		}
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				if (isReadyForPullStart()) {
					lastMotionY = event.getY();
					return true;
				}
				break;
			case MotionEvent.ACTION_MOVE:
				if (isBeingDragged) {
					final float y = event.getY();
					header.onPull((y - lastMotionY) / FRICTION);
					lastMotionY = y;
					return true;
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (isBeingDragged) {
					isBeingDragged = false;
					if (header.onRelease() && onRefreshListener != null) {
						onRefreshListener.onRefresh();
					}
					return true;
				}
				break;
			default:
				break;
		}
		return false;
	}

	public interface OnRefreshListener {
		public void onRefresh();
	}

	public interface OnLoadMoreListener {
		public void onLoadMore();
	}
}
