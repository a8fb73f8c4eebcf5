package com.sylavio.app.widget.recyclerview;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.dallevex.sylavio.R;
import com.sylavio.app.widget.pulltorefresh.PullToRefreshBase;

/**
 * RecyclerView whose first row is a {@link RefreshHeader} and whose last row is a load-more
 * footer. Pulling the header open past its height refreshes; stopping at the last row loads more.
 * The adapter given to setAdapter is wrapped; its own notifications reach the list.
 */
public class PullToRefreshRecyclerView extends RecyclerView {

  private static final float DRAG_RATE = 3;
  private static final int TYPE_REFRESH_HEADER = -5;
  private static final int TYPE_FOOTER = -3;

  private RefreshHeader refreshHeader;
  private View footerView;
  private WrapAdapter wrapAdapter;
  private OnRefreshListener refreshListener;
  private OnLoadMoreListener loadMoreListener;
  private boolean canRefresh = true;
  private boolean isLoadingData = false;
  private float lastY = -1;
  private final AdapterDataObserver dataObserver = new DataObserver();

  public PullToRefreshRecyclerView(Context context) {
    super(context);
    init();
  }

  public PullToRefreshRecyclerView(Context context, AttributeSet attrs) {
    super(context, attrs);
    init();
  }

  private void init() {
    refreshHeader = new RefreshHeader(getContext());
    // Inflated without this list as parent: a RecyclerView builds child params only once it
    // has a layout manager, which callers set after construction.
    footerView = LayoutInflater.from(getContext()).inflate(R.layout.load_more_footer, null, false);
    footerView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    footerView.setVisibility(View.GONE);
  }

  @Override
  public void setAdapter(Adapter adapter) {
    if (wrapAdapter != null) {
      wrapAdapter.adapter.unregisterAdapterDataObserver(dataObserver);
    }
    wrapAdapter = new WrapAdapter(adapter);
    super.setAdapter(wrapAdapter);
    adapter.registerAdapterDataObserver(dataObserver);
  }

  public void setOnRefreshListener(OnRefreshListener listener) {
    this.refreshListener = listener;
  }

  public void setOnLoadMoreListener(OnLoadMoreListener listener) {
    this.loadMoreListener = listener;
  }

  public void setCanRefresh(boolean canRefresh) {
    this.canRefresh = canRefresh;
  }

  /**
   * Shows the refreshing header and calls the refresh listener. With refresh turned off by
   * setCanRefresh, only the listener is called.
   */
  public void startRefresh() {
    if (canRefresh) {
      refreshHeader.setState(RefreshHeader.STATE_REFRESHING);
    }
    if (refreshListener != null) {
      refreshListener.onRefresh();
    }
  }

  public void finishRefresh() {
    if (refreshHeader.getState() == RefreshHeader.STATE_REFRESHING) {
      refreshHeader.finishRefreshing();
    }
  }

  public void finishLoadMore() {
    isLoadingData = false;
    footerView.setVisibility(View.GONE);
  }

  @Override
  public void onScrollStateChanged(int state) {
    super.onScrollStateChanged(state);
    if (state != SCROLL_STATE_IDLE || loadMoreListener == null || isLoadingData) {
      return;
    }
    LayoutManager layoutManager = getLayoutManager();
    if (!(layoutManager instanceof LinearLayoutManager)) {
      return;
    }
    int lastVisibleItemPosition = ((LinearLayoutManager) layoutManager).findLastVisibleItemPosition();
    // Only a list longer than the screen, resting on its last row, and not refreshing loads more.
    if (layoutManager.getChildCount() > 0
        && lastVisibleItemPosition >= layoutManager.getItemCount() - 1
        && layoutManager.getItemCount() > layoutManager.getChildCount()
        && refreshHeader.getState() < RefreshHeader.STATE_REFRESHING) {
      isLoadingData = true;
      footerView.setVisibility(View.VISIBLE);
      loadMoreListener.onLoadMore();
    }
  }

  @Override
  public boolean onTouchEvent(MotionEvent ev) {
    if (lastY == -1) {
      lastY = ev.getRawY();
    }
    switch (ev.getActionMasked()) {
      case MotionEvent.ACTION_DOWN:
        lastY = ev.getRawY();
        break;
      case MotionEvent.ACTION_POINTER_DOWN:
      case MotionEvent.ACTION_POINTER_UP:
        lastY = -1;
        break;
      case MotionEvent.ACTION_MOVE:
        final float deltaY = ev.getRawY() - lastY;
        lastY = ev.getRawY();
        if (isOnTop() && canRefresh) {
          refreshHeader.onPull(deltaY / DRAG_RATE);
          // While the open header is being pulled, the list itself does not scroll.
          if (refreshHeader.getVisibleHeight() > 0 && refreshHeader.getState() < RefreshHeader.STATE_REFRESHING) {
            return false;
          }
        }
        break;
      default:
        lastY = -1;
        if (isOnTop() && canRefresh) {
          if (refreshHeader.onRelease() && refreshListener != null) {
            refreshListener.onRefresh();
          }
        }
        break;
    }
    return super.onTouchEvent(ev);
  }

  /**
   * The header row is attached only while the list shows its top.
   */
  private boolean isOnTop() {
    return refreshHeader.getParent() != null;
  }

  public interface OnRefreshListener extends PullToRefreshBase.OnRefreshListener {
  }

  public interface OnLoadMoreListener extends PullToRefreshBase.OnLoadMoreListener {
  }

  private class DataObserver extends AdapterDataObserver {
    @Override
    public void onChanged() {
      wrapAdapter.notifyDataSetChanged();
    }

    @Override
    public void onItemRangeChanged(int positionStart, int itemCount) {
      wrapAdapter.notifyItemRangeChanged(positionStart + 1, itemCount);
    }

    @Override
    public void onItemRangeChanged(int positionStart, int itemCount, Object payload) {
      wrapAdapter.notifyItemRangeChanged(positionStart + 1, itemCount, payload);
    }

    @Override
    public void onItemRangeInserted(int positionStart, int itemCount) {
      wrapAdapter.notifyItemRangeInserted(positionStart + 1, itemCount);
    }

    @Override
    public void onItemRangeRemoved(int positionStart, int itemCount) {
      wrapAdapter.notifyItemRangeRemoved(positionStart + 1, itemCount);
    }

    @Override
    public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
      wrapAdapter.notifyItemMoved(fromPosition + 1, toPosition + 1);
    }
  }

  /**
   * Position 0 is the header and the last position the footer; the rows in between are the
   * wrapped adapter's, shifted by one.
   */
  private class WrapAdapter extends Adapter<ViewHolder> {

    private final Adapter adapter;

    WrapAdapter(Adapter adapter) {
      this.adapter = adapter;
    }

    @Override
    public int getItemCount() {
      return adapter.getItemCount() + 2;
    }

    @Override
    public int getItemViewType(int position) {
      if (position == 0) {
        return TYPE_REFRESH_HEADER;
      }
      if (position == getItemCount() - 1) {
        return TYPE_FOOTER;
      }
      return adapter.getItemViewType(position - 1);
    }

    @Override
    public long getItemId(int position) {
      if (position > 0 && position < getItemCount() - 1) {
        return adapter.getItemId(position - 1);
      }
      return NO_ID;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      if (viewType == TYPE_REFRESH_HEADER) {
        return new SimpleViewHolder(refreshHeader);
      }
      if (viewType == TYPE_FOOTER) {
        return new SimpleViewHolder(footerView);
      }
      return adapter.onCreateViewHolder(parent, viewType);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
      if (position > 0 && position < getItemCount() - 1) {
        adapter.onBindViewHolder(holder, position - 1);
      }
    }
  }

  private static class SimpleViewHolder extends ViewHolder {
    SimpleViewHolder(View itemView) {
      super(itemView);
    }
  }
}
