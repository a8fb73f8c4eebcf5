/*
 * Drives a PullToRefreshListView from paged data that a subclass supplies through loadData, and
 * keeps the fetched groups, the selection and two overlay layouts together. A pull refresh loads
 * page 1, and load-more loads the page after the last accepted one. Both go through
 * loadDataInternal, which checks the network and then calls loadData; its callback reaches
 * onLoadedData. onLoadedData accepts only the reply for the page most recently requested, resets
 * the store on a successful page 1 and appends the new groups into ItemStore. The swipe adapter
 * reads rows from ItemStore and pushes the picking and swipe flags into each ItemView it binds.
 */
package com.dallevex.sylavio.activity.list;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Toast;

import com.daimajia.swipe.adapters.BaseSwipeAdapter;
import com.dallevex.sylavio.R;
import com.dallevex.sylavio.activity.list.data.GroupData;
import com.dallevex.sylavio.activity.list.view.ItemView;
import com.sylavio.app.widget.pulltorefresh.PullToRefreshBase;
import com.sylavio.app.widget.pulltorefresh.PullToRefreshListView;
import com.sylavio.model.item.ListItem;
import com.sylavio.util.NetToolUtil;

import java.util.ArrayList;
import java.util.List;

public abstract class ListController {
    /**
     * These values index mLayouts and mLayoutIds, and LAYOUT_COUNT sizes both arrays, so only 0
     * and 1 are valid layout arguments.
     */
    public static final int LAYOUT_CONNECT = 0;
    public static final int LAYOUT_EMPTY = 1;
    private static final int LAYOUT_COUNT = 2;

    public static final int SWIPE_ACTION_NONE = 0;
    public static final int SWIPE_ACTION_EDIT = 1;
    public static final int SWIPE_ACTION_DELETE = 2;

    private Activity mActivity;
    private PullToRefreshListView mPullView;
    private BaseAdapter mAdapter;
    private ItemStore mItems;
    /**
     * Items are matched with List.contains and remove, so by equals. The list is cleared when
     * either picking mode changes and when page 1 loads successfully.
     */
    private List<ListItem> mPicked;
    private boolean mPicking;
    private boolean isSinglePicking;

    private boolean mSwipeEnabled;
    private SwipeListener mSwipeListener;

    /**
     * mLayouts holds the overlay views, inflated lazily and null until first shown. mLayoutIds
     * holds the resource for each slot; a value of 0 or less means nothing is inflated.
     */
    private View[] mLayouts;
    private int[] mLayoutIds;

    private boolean mNoMoreData;
    /**
     * mCursor is the page most recently requested and mLoadedCursor the page most recently loaded
     * with success. They differ while a request is pending or after one fails.
     */
    private int mCursor;
    private int mLoadedCursor;
    private boolean mDestroyed;


    public interface SwipeListener extends ItemView.OnSwipeItemClickedListener {
    }

    /**
     * setupViews runs last because the adapter and listeners it creates read mItems, mPicked and
     * the layout arrays.
     */
    protected ListController(Activity activity, PullToRefreshListView pullView) {
        mActivity = activity;
        mPullView = pullView;

        mItems = new ItemStore();
        mPicked = new ArrayList<>();

        mLayouts = new View[LAYOUT_COUNT];
        mLayoutIds = new int[LAYOUT_COUNT];
        mLayoutIds[0] = R.layout.connect_layout;
        mLayoutIds[1] = R.layout.cannot_find_result_layout;
        setupViews();
    }

    public ListController onCreate() {
        return this;
    }

    /**
     * true goes through the pull view's startRefreshing; false loads page 1 directly.
     */
    public ListController refresh(boolean view) {
        if (view) {
            mPullView.startRefreshing();
        } else {
            loadDataInternal(1);
        }
        return this;
    }

    /**
     * Toggling picking empties the selection and redraws, so every row picks up the new mode.
     * Passing the current value does nothing.
     */
    public ListController picking(boolean picking) {
        if (mPicking != picking) {
            mPicking = picking;
            mPicked.clear();
            mAdapter.notifyDataSetChanged();
        }
        return this;
    }

    /**
     * Unlike picking, this clears the selection without redrawing, so rows see the new flag only
     * on their next bind.
     */
    public ListController singlePicking(boolean singlePicking) {
        if (isSinglePicking != singlePicking) {
            isSinglePicking = singlePicking;
            mPicked.clear();
        }
        return this;
    }

    public List<ListItem> pickedItems() {
        return mPicked;
    }

    public void removePickedItems() {
        removeItems(mPicked);
    }

    /**
     * Removes the items from their groups, drops groups left empty and rebuilds the flat rows.
     * While picking, it also drops those items from the selection. Passing the selection list
     * itself, as removePickedItems does, empties the selection too.
     */
    public void removeItems(List<ListItem> items) {
        if (items != null && items.size() > 0) {
            mItems.removeItems(items);
            if (mPicking && mPicked.size() > 0) {
                mPicked.removeAll(items);
            }
            mAdapter.notifyDataSetChanged();
        }
    }

    public ListController withPullDisabled(boolean disabled) {
        mPullView.setCanRefresh(!disabled);
        return this;
    }

    public ListController withGroupDisabled(boolean disabled) {
        mItems.setGroupDisabled(disabled);
        mAdapter.notifyDataSetChanged();
        return this;
    }

    public ListController withSwipeEnabled(boolean enabled, SwipeListener listener) {
        mSwipeEnabled = enabled;
        mSwipeListener = listener;
        mAdapter.notifyDataSetChanged();
        return this;
    }

    /**
     * Detaches any view already inflated for this slot, so the next showLayout inflates the new
     * resource in its place.
     */
    public ListController withLayoutId(int layout, int layoutId) {
        View view = mLayouts[layout];
        if (view != null && view.getParent() != null) {
            ViewGroup parent = (ViewGroup) view.getParent();
            parent.removeView(view);
        }
        mLayouts[layout] = null;
        mLayoutIds[layout] = layoutId;
        return this;
    }

    /**
     * The destroyed flag makes onLoadedData ignore late loadData replies. The adapter is not
     * notified of the cleared store.
     */
    public void onDestroy() {
        mItems.clear();
        mDestroyed = true;
    }

    private void setupViews() {
        mPullView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadDataInternal(1);
            }
        });

        PullToRefreshListView.MyListView body = mPullView.getrefreshableView();
        body.setOnLoadMoreListener(new PullToRefreshListView.OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                // Once the last accepted load reported no more data, load-more finishes at once
                // with a toast instead of requesting the page after the last loaded one.
                if (mNoMoreData) {
                    mPullView.getrefreshableView().onLoadMoreComplete();
                    Toast.makeText(mActivity, "无更多数据了", Toast.LENGTH_SHORT).show();
                } else {
                    loadDataInternal(mLoadedCursor + 1);
                }
            }
        });

        final ItemView.OnPickedListener pickedListener = new ItemView.OnPickedListener() {
            @Override
            public void onPicked(ItemView view, boolean picked) {
                ListItem item = view.getBoundData();

                // In single-picking mode a pick replaces the whole selection. An unpick, or any
                // change in multi-picking mode, adds or removes just that item.
                if (isSinglePicking && picked) {
                    mPicked.clear();
                    mPicked.add(item);
                } else {
                    if (picked) {
                        mPicked.add(item);
                    } else {
                        mPicked.remove(item);
                    }
                }
            }
        };

        final ItemView.OnNotifyDataSetChangedListener notifyListener = new ItemView.OnNotifyDataSetChangedListener() {
            @Override
            public void notifyDataSetChanged() {
                if (mAdapter != null) {
                    mAdapter.notifyDataSetChanged();
                }
            }
        };

        mAdapter = new BaseSwipeAdapter() {
            @Override
            public int getSwipeLayoutResourceId(int position) {
                return R.id.swipe;
            }

            @Override
            public int getCount() {
                return mItems.size();
            }

            @Override
            public Object getItem(int position) {
                return mItems.getItem(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public int getViewTypeCount() {
                return ItemView.IDS.length;
            }

            @Override
            public int getItemViewType(int position) {
                ListItem item = mItems.getItem(position);
                // group headers use view type 1
                if (item instanceof GroupData) {
                    return ItemView.VIEW_TYPE_GROUP;
                } else {
                    return itemViewType(item);
                }
            }

            @Override
            public View generateView(int position, ViewGroup parent) {
                // generateView runs only for new rows. The ItemView is kept in the view's tag so
                // that fillValues can recover it when the row is recycled.
                ItemView itemView = ItemView.fromViewType(mActivity, getItemViewType(position));
                assert itemView != null;
                itemView.getView().setTag(itemView);
                return itemView.getView();
            }

            @Override
            public void fillValues(int position, View convertView) {
                ItemView itemView = (ItemView) convertView.getTag();
                ListItem item = mItems.getItem(position);
                assert itemView != null;
                // Listeners and all flags are applied again on each bind, because a recycled row
                // still carries the previous item's state. The picked flag comes from
                // mPicked.contains.
                itemView.setOnPickedListener(pickedListener);
                if (mSwipeEnabled && mSwipeListener != null) {
                    itemView.setOnSwipeItemClickedListener(mSwipeListener);
                }
                itemView.setSinglePicking(isSinglePicking, false, notifyListener);
                itemView.setPicking(mPicking, false);
                itemView.setPicked(mPicked.contains(item), false);
                itemView.setSwipeEnabled(mSwipeEnabled, false);
                itemView.bindData(item);
            }
        };

        body.setAdapter(mAdapter);
    }

    private void showAllLayouts(boolean show) {
        for (int i = 0; i < mLayoutIds.length; ++i) {
            showLayout(i, show);
        }
    }

    /**
     * On its first show a layout is inflated into the pull view's parent and then kept; a hide
     * call never inflates. For the connect layout, a btn_connect button, when present, restarts
     * refreshing. An inflation error is printed and leaves the slot null, so inflation is tried
     * again on the next show.
     */
    private void showLayout(int layout, boolean show) {
        View view = mLayouts[layout];
        if (view == null && show) {
            int layoutId = mLayoutIds[layout];
            if (layoutId > 0) {
                try {
                    ViewGroup parent = (ViewGroup) mPullView.getParent();
                    view = mActivity.getLayoutInflater().inflate(layoutId, parent, false);
                    parent.addView(view);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (layout == LAYOUT_CONNECT && view != null) {
                View connectButton = view.findViewById(R.id.btn_connect);
                if (connectButton != null) {
                    connectButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            mPullView.startRefreshing();
                        }
                    });
                }
            }
            mLayouts[layout] = view;
        }
        if (view != null && show) {
            view.setVisibility(View.VISIBLE);
            onLayoutShown(layout, view);
        }
        if (view != null && !show) {
            view.setVisibility(View.GONE);
            onLayoutHidden(layout, view);
        }
    }

    private void loadDataInternal(int cursor) {
        // mCursor is set before the network check, so a reply still pending for an earlier page is
        // discarded even if this request goes no further. When offline, both loading indicators
        // are finished and the connect layout is shown; when online, every overlay is hidden
        // first.
        mCursor = cursor;
        if (NetToolUtil.isNetworkAvailable(mActivity)) {
            showAllLayouts(false);
            loadData(cursor, new LoadCallback() {
                @Override
                public void onLoaded(boolean success, boolean noMoreData, int cursor, List<ItemGroup> list) {
                    onLoadedData(success, noMoreData, cursor, list);
                }
            });
        } else {
            mPullView.onRefreshComplete();
            mPullView.getrefreshableView().onLoadMoreComplete();
            showLayout(LAYOUT_CONNECT, true);
        }
    }

    private void onLoadedData(boolean succ, boolean noMoreData, int cursor, List<ItemGroup> data) {
        // Example: load-more asks for page 3, then a pull refresh sets mCursor to 1. The page 3
        // reply carries cursor 3 and is dropped, so it cannot append to the fresh list.
        if (!mDestroyed && cursor == mCursor) {
            mPullView.onRefreshComplete();
            mPullView.getrefreshableView().onLoadMoreComplete();
            if (succ && cursor == 1) {
                mItems.clear();
                mPicked.clear();
            }
            // On failure the store and mLoadedCursor stay as they were, so the next load-more asks
            // for the same page again.
            if (succ) {
                mLoadedCursor = cursor;
                mNoMoreData = noMoreData;
                mItems.addGroups(data);
                mAdapter.notifyDataSetChanged();
            } else {
                Toast.makeText(mActivity, "网络请求异常", Toast.LENGTH_SHORT).show();
            }
            // Header rows count toward the size, so the empty layout shows only when the store has
            // no rows of any kind.
            showLayout(LAYOUT_EMPTY, mItems.size() == 0);
        }
    }

    /**
     * Load list of item
     *
     * @param cursor should start from 1
     */
    public abstract void loadData(int cursor, LoadCallback callback);

    public void onLayoutShown(int layout, View layoutView) {
    }

    public void onLayoutHidden(int layout, View layoutView) {
    }

    /**
     * Default view type for rows that are not group headers. An override must return a value below
     * ItemView.IDS.length, because that is what getViewTypeCount reports.
     */
    public int itemViewType(ListItem item) {
        return ItemView.VIEW_TYPE_CLASSIFIED;
    }

    public interface LoadCallback {
        void onLoaded(boolean success, boolean noMoreData, int cursor, List<ItemGroup> list);
    }

    /**
     * A group with a null key gets no header row and is never merged with another group.
     */
    public static class ItemGroup {
        public String key;
        public int iconResId;
        public List<ListItem> items;
    }

    /**
     * groups is the source data, and items is the flat list the adapter reads. items is rebuilt
     * from groups after every change, with a GroupData header placed before each keyed group
     * unless grouping is disabled.
     */
    private static class ItemStore {
        boolean groupDisabled;
        List<ItemGroup> groups;
        List<ListItem> items;

        ItemStore() {
            this.groupDisabled = false;
            this.groups = new ArrayList<>();
            this.items = new ArrayList<>();
        }

        int size() {
            return items.size();
        }

        ListItem getItem(int position) {
            return items.get(position);
        }

        void setGroupDisabled(boolean disabled) {
            if (groupDisabled != disabled) {
                groupDisabled = disabled;
                rebuildItems();
            }
        }

        void removeItems(List<ListItem> deleteItems) {
            if (deleteItems != null && deleteItems.size() > 0) {
                List<ItemGroup> willRemove = new ArrayList<ItemGroup>();
                for (ItemGroup group : groups) {
                    // Group item lists are changed in place, so the lists handed in through
                    // LoadCallback are mutated.
                    group.items.removeAll(deleteItems);
                    if (group.items.size() == 0) {
                        willRemove.add(group);
                    }
                }
                groups.removeAll(willRemove);
                rebuildItems();
            }
        }

        /**
         * Groups are merged one at a time, and the flat rows are rebuilt once at the end. Null or
         * empty input leaves everything unchanged.
         */
        void addGroups(List<ItemGroup> newGroups) {
            if (newGroups != null && newGroups.size() > 0) {
                for (ItemGroup group : newGroups) {
                    addGroup(group, false);
                }
                rebuildItems();
            }
        }

        /**
         * Example: with A[a1] stored, adding A[a2] and then B[b1] gives A[a1, a2] and B[b1], so
         * the flat rows become header A, a1, a2, header B, b1. On a match the stored group keeps
         * its own list and grows it, and the incoming group object is not kept.
         */
        private void addGroup(ItemGroup group, boolean rebuild) {
            ItemGroup sameGroup = null;
            if (group.key != null) {
                for (ItemGroup s : groups) {
                    if (s.key != null && s.key.equals(group.key)) {
                        sameGroup = s;
                        break;
                    }
                }
            }
            if (sameGroup == null) {
                groups.add(group);
            } else {
                sameGroup.items.addAll(group.items);
            }
            if (rebuild) {
                rebuildItems();
            }
        }

        void rebuildItems() {
            items.clear();
            for (ItemGroup group : groups) {
                if (!groupDisabled && group.key != null) {
                    items.add(new GroupData(group.key, group.iconResId));
                }
                items.addAll(group.items);
            }
        }

        void clear() {
            groups.clear();
            items.clear();
        }
    }
}
