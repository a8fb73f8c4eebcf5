/*
 * Shows a paged, pull-to-refresh list whose rows come from a subclass's fetchPage, grouping items
 * under optional header rows and letting rows be picked one or many at a time. loadPage records
 * the requested page and checks the network, then calls fetchPage. The reply comes back through
 * LoadCallback to onPageLoaded, which drops stale replies, fills ItemStore and notifies the
 * adapter. The adapter reads ItemStore's flattened list, and pickedItems is shared between the
 * adapter's bind step and the row pick listener. Two lazily inflated state views, one for offline
 * and one for an empty list, sit beside the list in its parent.
 */
package com.dallevex.sylavio.activity.list;

import android.app.Activity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.dallevex.sylavio.R;
import com.dallevex.sylavio.activity.list.data.GroupData;
import com.dallevex.sylavio.activity.list.recyclerView.RecyclerItemView;
import com.sylavio.app.widget.recyclerview.PullToRefreshRecyclerView;
import com.sylavio.model.item.ListItem;
import com.sylavio.util.NetToolUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Subclasses supply fetchPage and may override getItemType and the state view hooks; every other
 * step of loading and binding is driven from here.
 */
public abstract class PagedListController {

    private Activity activity;
    /**
     * While true, onPageLoaded drops every reply, so no view or store is touched.
     */
    private boolean detached;
    private PullToRefreshRecyclerView recyclerContainer;
    private RecyclerView.Adapter adapter;
    private ItemStore itemStore;
    private boolean singlePick;
    private boolean picking;
    private List<ListItem> pickedItems;
    /**
     * Parallel to stateLayoutIds: slot 0 is the offline view with a retry button and slot 1 is the
     * empty-result view. A slot stays null until it is first shown.
     */
    private View[] stateViews;
    private int[] stateLayoutIds;
    /**
     * Last page that loaded successfully; load-more asks for currentPage + 1.
     */
    private int currentPage;
    /**
     * Latest page asked for; onPageLoaded accepts only a reply carrying this page number.
     */
    private int requestedPage;
    /**
     * Set from the last successful reply; once true, load-more only stops the spinner.
     */
    private boolean noMoreData;

    protected PagedListController(Activity activity, PullToRefreshRecyclerView recyclerView) {
        this.activity = activity;
        this.recyclerContainer = recyclerView;
        // A layout manager the caller already set is kept; a vertical list is used only when none
        // is set.
        if(recyclerView.getLayoutManager() == null) {
            recyclerView.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false));
        }
        itemStore = new ItemStore();
        pickedItems = new ArrayList<ListItem>();
        stateViews = new View[2];
        // The order of these ids fixes the slot numbers that updateStateView and onPageLoaded use
        // (0 offline, 1 empty).
        stateLayoutIds = new int[]{R.layout.connect_layout, R.layout.cannot_find_result_layout};
        // Runs last because the adapter and listeners it installs read itemStore, pickedItems and
        // the state arrays.
        setupListeners();
    }

    public PagedListController self() {
        return this;
    }

    /**
     * With pulling true, the reload is handed to the container's startRefresh. With false, page 1
     * is loaded directly without going through the container.
     */
    public PagedListController refresh(boolean pulling) {
        if(pulling) {
            recyclerContainer.startRefresh();
        } else {
            loadPage(1);
        }
        return this;
    }

    /**
     * 设置是否显示组标题
     */
    public PagedListController setHeadersHidden(boolean hidden) {
        // ItemStore rebuilds only when the flag actually changes, but the adapter is redrawn on
        // every call.
        itemStore.setHeadersHidden(hidden);
        adapter.notifyDataSetChanged();
        return this;
    }

    private void setupListeners() {
        recyclerContainer.setOnRefreshListener(new PullToRefreshRecyclerView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadPage(1);
            }
        });
        recyclerContainer.setOnLoadMoreListener(new PullToRefreshRecyclerView.OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                // After a reply reports no more data, load-more makes no further request until a
                // page 1 load resets noMoreData.
                if (noMoreData) {
                    recyclerContainer.finishLoadMore();
                    Toast.makeText(activity, "无更多数据了", Toast.LENGTH_SHORT).show();
                } else {
                    // For example, with page 3 loaded this asks for page 4; currentPage stays 3
                    // until page 4 arrives successfully.
                    loadPage(currentPage + 1);
                }
            }
        });
        final RecyclerItemView.OnPickedListener pickedListener = new RecyclerItemView.OnPickedListener() {
            @Override
            public void onPicked(RecyclerItemView itemView, boolean picked) {
                ListItem item = itemView.getBoundData();
                // In single pick mode, picking replaces the whole list with this item. Unpicking
                // falls through to the else branch and removes it.
                if (singlePick && picked) {
                    pickedItems.clear();
                    pickedItems.add(item);
                } else {
                    if (picked)
                        pickedItems.add(item);
                    else pickedItems.remove(item);
                }
            }
        };
        // Passed to rows only in single pick mode, so one pick can redraw every row and each
        // rebinds its picked state from pickedItems.
        final RecyclerItemView.OnNotifyDataSetChangedListener notifyListener = new RecyclerItemView.OnNotifyDataSetChangedListener() {
            @Override
            public void notifyDataSetChanged() {
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        };
        adapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public int getItemCount() {
                return itemStore.getCount();
            }

            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return RecyclerItemView.fromViewType(activity, viewType);
            }

            // Header rows always get VIEW_TYPE_GROUP; every other item's type comes from the
            // overridable getItemType.
            @Override
            public int getItemViewType(int position) {
                ListItem item = itemStore.getItem(position);
                if (item instanceof GroupData)
                    return RecyclerItemView.VIEW_TYPE_GROUP;
                return PagedListController.this.getItemType(item);
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                RecyclerItemView itemView = (RecyclerItemView) holder;
                ListItem item = itemStore.getItem(position);
                assert itemView != null;
                // Holders are reused for other positions, so each bind resets the listener and
                // pick state before bindData. Passing false for runImmediate leaves bindData's
                // doUpdate as the one redraw.
                itemView.setOnPickedListener(pickedListener);
                if (singlePick)
                    itemView.setSinglePicking(singlePick, false, notifyListener);
                itemView.setPicking(picking, false);
                // Picked state comes from pickedItems rather than the holder, so a recycled holder
                // does not carry another item's check.
                itemView.setPicked(pickedItems.contains(item), false);
                itemView.bindData(item);
            }
        };
        recyclerContainer.setAdapter(adapter);
    }

    private void setStateVisible(boolean visible) {
        for (int index = 0; index < stateLayoutIds.length; ++index) {
            updateStateView(index, visible);
        }
    }

    /**
     * The view is inflated only on its first show, into the list's parent. If inflation throws,
     * the slot stays null and is tried again on the next show. Slot 0 also gets its retry button
     * wired to restart the refresh. Each call with a non-null view sets its visibility and then
     * fires the matching hook.
     */
    private void updateStateView(int index, boolean visible) {
        View stateView = stateViews[index];
        if (stateView == null && visible) {
            int layoutId = stateLayoutIds[index];
            // Only layout ids above zero are inflated.
            if (layoutId > 0) {
                try {
                    ViewGroup p = (ViewGroup) recyclerContainer.getParent();
                    stateView = activity.getLayoutInflater().inflate(layoutId, p, false);
                    p.addView(stateView);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (index == 0 && stateView != null) {
                View btnRetry = stateView.findViewById(R.id.btn_connect);
                if (btnRetry != null) {
                    btnRetry.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            recyclerContainer.startRefresh();
                        }
                    });
                }
            }
            // The result is stored even when null, so a later show retries inflation.
            stateViews[index] = stateView;
        }
        if (stateView != null && visible) {
            stateView.setVisibility(View.VISIBLE);
            onStateViewShown(index, stateView);
        }
        if (stateView != null && !visible) {
            stateView.setVisibility(View.GONE);
            onStateViewHidden(index, stateView);
        }
    }

    /**
     * Empty by default; subclasses override it to react whenever a state view becomes visible.
     */
    public void onStateViewShown(int index, View view) {
    }

    /**
     * Empty by default; called each time an existing state view is hidden.
     */
    public void onStateViewHidden(int index, View view) {
    }

    /**
     * requestedPage is set before fetching so onPageLoaded can drop replies for pages that are no
     * longer the latest. currentPage moves only when a page loads successfully. When offline,
     * nothing is fetched.
     */
    private void loadPage(int page) {
        // Set before the network check, so even an offline attempt makes any reply to an earlier
        // request stale.
        requestedPage = page;
        // When offline, the spinners stop and the offline view shows, while currentPage and the
        // items already shown stay as they are.
        if(!NetToolUtil.isNetworkAvailable(activity)) {
            recyclerContainer.finishRefresh();
            recyclerContainer.finishLoadMore();
            updateStateView(0, true);
        } else {
            // Both state views are hidden before the request, so a stale empty or offline view is
            // not left over a loading list.
            setStateVisible(false);
            fetchPage(page, new LoadCallback() {
                @Override
                public void onLoaded(boolean success, boolean noMore, int page, List<ItemGroup> groups) {
                    onPageLoaded(success, noMore, page, groups);
                }
            });
        }
    }

    private void onPageLoaded(boolean success, boolean noMore, int page, List<ItemGroup> groups) {
        // Replies for any page other than the last requested, or that arrive once detached is set
        // or the activity is finishing, are dropped.
        if (detached || activity.isFinishing() || page != requestedPage)
            return;
        recyclerContainer.finishRefresh();
        recyclerContainer.finishLoadMore();
        // Only a successful page 1 wipes the groups and the picks; a failed reload keeps the old
        // rows.
        if (success && page == 1) {
            itemStore.clear();
            pickedItems.clear();
        }
        if (success) {
            noMoreData = noMore;
            currentPage = page;
            itemStore.addPage(groups);
            adapter.notifyDataSetChanged();
        } else {
            Toast.makeText(activity, "网络请求异常", Toast.LENGTH_SHORT).show();
        }
        // The empty view follows the store after every accepted reply. For example, a failed first
        // load with nothing stored shows it, and any stored row hides it.
        updateStateView(1, itemStore.getCount() == 0);
    }

    /**
     * page must echo the number fetchPage was given, otherwise onPageLoaded treats the reply as
     * stale and ignores it.
     */
    public interface LoadCallback {
        public void onLoaded(boolean success, boolean noMore, int page, List<ItemGroup> groups);
    }

    /**
     * Each call must end by calling callback.onLoaded, or the refresh and load-more spinners are
     * never stopped.
     */
    public abstract void fetchPage(int page, LoadCallback callback);

    /**
     * Default view type for non-header items; it indexes RecyclerItemView's layout and class
     * tables.
     */
    public int getItemType(ListItem item) {
        return RecyclerItemView.VIEW_TYPE_CLASSIFIED;
    }

    /**
     * A null title means the group never merges with another and gets no header. iconResId is
     * only handed to the header item.
     */
    public static class ItemGroup {
        public String title;
        public List<ListItem> items;
        public int iconResId;
    }

    /**
     * Holds the merged groups and, in items, the flattened rows (headers plus items) that the
     * adapter indexes by position.
     */
    private static class ItemStore {
        boolean headersHidden = false;
        List<ItemGroup> groups = new ArrayList<ItemGroup>();
        List<ListItem> items = new ArrayList<ListItem>();

        int getCount() {
            return items.size();
        }

        ListItem getItem(int index) {
            return items.get(index);
        }

        void setHeadersHidden(boolean hidden) {
            if (headersHidden != hidden) {
                headersHidden = hidden;
                rebuild();
            }
        }

        /**
         * A null or empty page changes nothing. Otherwise every group is merged, then rows are
         * rebuilt once for the whole page.
         */
        void addPage(List<ItemGroup> list) {
            if (list != null && list.size() > 0) {
                for (ItemGroup g : list) {
                    mergeGroup(g, false);
                }
                rebuild();
            }
        }

        /**
         * An incoming group with a non-null title that matches an earlier group is appended into
         * that first match, so its icon is lost. Otherwise the caller's group object itself
         * is stored, and later pages append into its items list.
         */
        private void mergeGroup(ItemGroup group, boolean forceRebuild) {
            ItemGroup localGroup = null;
            if (group.title != null) {
                for (ItemGroup g : groups) {
                    if (g.title != null && g.title.equals(group.title)) {
                        localGroup = g;
                        break;
                    }
                }
            }
            if (localGroup == null) {
                groups.add(group);
            } else {
                localGroup.items.addAll(group.items);
            }
            if (forceRebuild)
                rebuild();
        }

        /**
         * Flattens the groups in order. For example, group "x" with two items followed by an
         * untitled group with one item gives header x, x1, x2, y1 (4 rows), or 3 rows with headers
         * hidden.
         */
        void rebuild() {
            items.clear();
            for (ItemGroup group : groups) {
                if (!headersHidden && group.title != null) {
                    items.add(new GroupData(group.title, group.iconResId));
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
