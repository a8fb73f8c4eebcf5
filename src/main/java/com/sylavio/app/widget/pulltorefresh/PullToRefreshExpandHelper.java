/*
 * Drives a PullToRefreshListView whose rows are groups of entities shown under optional title
 * headers. Refresh and load-more events are checked for network access, and load-more also for the
 * hasMore flag, before they reach the ExpandCallback. The caller then hands loaded groups to
 * setData to replace the list or to appendData to extend it. GroupStore merges groups by title and
 * flattens them into rows of FakeEntity headers and children, which the internal adapter inflates
 * and binds through the callback.
 */
package com.sylavio.app.widget.pulltorefresh;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.dallevex.sylavio.R;
import com.sylavio.model.entity.ListEntity;
import com.sylavio.util.NetToolUtil;
import com.sylavio.util.ToastUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Helper class for expandable PullToRefreshListView
 */
public class PullToRefreshExpandHelper {

    private Activity activity;

    private PullToRefreshListView listView;

    private BaseAdapter adapter;

    private GroupStore store;

    /**
     * Starts true and turns false when setData or appendData gets null or an empty list. After
     * that, load-more only shows a toast until setData receives groups again.
     */
    private boolean hasMore = true;

    private ExpandCallback callback;

    public PullToRefreshExpandHelper(Activity activity, PullToRefreshListView listView,
            ExpandCallback callback) {
        this.activity = activity;
        this.listView = listView;
        this.callback = callback;
        this.store = new GroupStore();
        setupListeners();
    }

    public PullToRefreshExpandHelper startRefreshing() {
        this.listView.startRefreshing();
        return this;
    }

    /**
     * 初始化对于本listView的各种事件监听
     */
    private void setupListeners() {

        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {

            @Override
            public void onRefresh() {
                // When offline, the callback is skipped and both indicators are ended at once so
                // they do not keep spinning, then the connect_net toast is shown.
                if (NetToolUtil.isNetworkAvailable(activity)) {
                    callback.onRefresh();
                } else {
                    listView.onRefreshComplete();
                    listView.getrefreshableView().onLoadMoreComplete();
                    ToastUtil.showSingleToastResId(activity.getApplicationContext(), R.string.connect_net);
                }
            }
        });
        PullToRefreshListView.MyListView list = listView.getrefreshableView();
        list.setOnLoadMoreListener(new PullToRefreshListView.OnLoadMoreListener() {

            @Override
            public void onLoadMore() {
                if (NetToolUtil.isNetworkAvailable(activity)) {
                    if (hasMore) {
                        callback.onLoadMore();
                    } else {
                        ToastUtil.showSingleToast(activity.getApplicationContext(), "没有更多了");
                        listView.onRefreshComplete();
                        listView.getrefreshableView().onLoadMoreComplete();
                    }
                } else {
                    listView.onRefreshComplete();
                    listView.getrefreshableView().onLoadMoreComplete();
                    ToastUtil.showSingleToastResId(activity.getApplicationContext(), R.string.connect_net);
                }
            }
        });

        adapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return PullToRefreshExpandHelper.this.store.size();
            }

            @Override
            public Object getItem(int position) {
                return PullToRefreshExpandHelper.this.store.getItem(position);
            }

            @Override
            public long getItemId(int position) {
                return 0;
            }

            @Override
            public int getViewTypeCount() {
                return PullToRefreshExpandHelper.this.store.headerHidden ? 1 : 2;
            }

            // FakeEntity header rows are type 0 and every other row is type 1. getView picks the
            // layout and holder by this type, so recycled views are reused only for rows of the
            // same kind.
            @Override
            public int getItemViewType(int position) {
                ListEntity item = PullToRefreshExpandHelper.this.store.getItem(position);
                return item instanceof FakeEntity ? 0 : 1;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                ListEntity item = PullToRefreshExpandHelper.this.store.getItem(position);
                ViewHolder holder = null;
                // New views are inflated from the callback's layout for the row type and keep
                // their holder as the view tag. Recycled views reuse that holder, and bindView
                // runs in both cases.
                if (convertView == null) {
                    int type = getItemViewType(position);
                    int layoutId = 0;
                    if (type == 0) {
                        layoutId = callback.getGroupLayoutId();
                    } else {
                        layoutId = callback.getChildLayoutId();
                    }
                    convertView = activity.getLayoutInflater().inflate(layoutId, null);
                    if (type == 0) {
                        holder = callback.createGroupHolder(convertView);
                    } else {
                        holder = callback.createChildHolder(convertView);
                    }
                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolder) convertView.getTag();
                }

                callback.bindView(convertView, holder, item);
                return convertView;
            }
        };

        list.setAdapter(adapter);
    }

    /**
     * Replaces the displayed groups.
     */
    public void setData(List<Group> groups) {
        // A non-empty result turns load-more back on. A null or empty one turns it off and leaves
        // the list empty.
        if (groups != null && groups.size() >= 1) {
            this.hasMore = true;
        } else {
            this.hasMore = false;
        }

        // Clearing first drops the groups of earlier loads, so merging by title starts over.
        this.store.clear();
        if (groups != null) {
            this.store.addGroups(groups);
        }

        listView.onRefreshComplete();
        listView.getrefreshableView().onLoadMoreComplete();
        adapter.notifyDataSetChanged();
    }

    /**
     * 停止刷新
     */
    public void onRefreshComplete() {
        listView.onRefreshComplete();
        listView.getrefreshableView().onLoadMoreComplete();
    }

    /**
     * 更多数据
     */
    public void appendData(List<Group> groups) {
        // A null or empty batch marks the end: hasMore turns false and a toast is shown. A
        // non-empty batch is merged into the existing groups and redisplayed.
        if (groups == null || groups.size() < 1) {
            this.hasMore = false;
        }
        listView.onRefreshComplete();
        listView.getrefreshableView().onLoadMoreComplete();
        if (groups != null && groups.size() >= 1) {
            this.store.addGroups(groups);
            adapter.notifyDataSetChanged();
        } else {
            ToastUtil.showSingleToast(activity.getApplicationContext(), "没有更多了");
        }
    }

    /**
     * Keeps groups in arrival order and items, the flat row list the adapter reads. items is only
     * current after rebuildItems, which addGroups calls once per batch.
     */
    private static class GroupStore {

        boolean headerHidden = false;

        List<Group> groups;

        List<ListEntity> items;

        GroupStore() {
            this.groups = new ArrayList<Group>();
            this.items = new ArrayList<ListEntity>();
        }

        int size() {
            return this.items.size();
        }

        ListEntity getItem(int position) {
            return this.items.get(position);
        }

        /**
         * Adds each group without rebuilding, then rebuilds once, so a batch of n groups is
         * flattened once instead of n times.
         */
        void addGroups(List<Group> groupList) {
            for (Group group : groupList) {
                addGroup(group, false);
            }
            rebuildItems();
        }

        // childPosition: 0 middle, 1 first, 2 last, 3 only child
        private void addGroup(Group group, boolean rebuild) {
            // Null groups and groups without children are skipped, even when they have a title. A
            // group whose title equals an existing group's title is merged into it, while null
            // titles never match. The childPosition values of the passed children are changed in
            // place.
            if (group == null || group.children == null || group.children.size() < 1) {
                return;
            }
            Group old = null;
            if (group.groupTitle != null) {
                for (Group g : this.groups) {
                    if (g.groupTitle != null && g.groupTitle.equals(group.groupTitle)) {
                        old = g;
                        break;
                    }
                }
            }
            if (old == null) {
                if (group.children.size() == 1) {
                    group.children.get(0).childPosition = 3;
                } else {
                    group.children.get(0).childPosition = 1;
                    group.children.get(group.children.size() - 1).childPosition = 2;
                }
                this.groups.add(group);
            } else {
                // The old last child stops being last, with 2 becoming 0 and 3 becoming 1, and the
                // new last child becomes 2. For example, old group A with only child c (3) merged
                // with A [x, y] makes c 1 and y 2, and the rows read c, x, y.
                ListEntity lastChild = old.children.get(old.children.size() - 1);
                if (lastChild.childPosition == 2) {
                    lastChild.childPosition = 0;
                } else if (lastChild.childPosition == 3) {
                    lastChild.childPosition = 1;
                }
                group.children.get(group.children.size() - 1).childPosition = 2;
                old.children.addAll(group.children);
            }
            if (rebuild) {
                rebuildItems();
            }
        }

        /**
         * Puts a FakeEntity header before each titled group unless headerHidden, then the group's
         * children. Groups A [a1, a2] and untitled [b1] give the rows header A, a1, a2, b1.
         */
        void rebuildItems() {
            this.items.clear();
            for (Group g : this.groups) {
                if (this.headerHidden == false && g.groupTitle != null) {
                    items.add(new FakeEntity(g.groupTitle, g.groupDrawable));
                }
                items.addAll(g.children);
            }
        }

        void clear() {
            this.groups.clear();
            this.items.clear();
        }
    }

    /**
     * groupTitle both labels the header and is the key for merging, and groupDrawable is copied
     * into the header row.
     */
    public static class Group {

        public List<ListEntity> children;

        public String groupTitle;

        public int groupDrawable;
    }

    public static class FakeEntity extends ListEntity {

        public String groupTitle;

        public int groupDrawable;

        FakeEntity(String groupTitle, int groupDrawable) {
            this.groupTitle = groupTitle;
            this.groupDrawable = groupDrawable;
        }
    }

    public interface ViewHolder {
    }

    /**
     * Supplies layouts, holders and binding for both row kinds and runs the loads. A load must end
     * with setData, appendData or onRefreshComplete, since outside the offline and no-more
     * branches only these stop the indicators.
     */
    public interface ExpandCallback {

        /**
         * get group header layout resource id
         */
        public int getGroupLayoutId();

        /**
         * get child item layout resource id
         */
        public int getChildLayoutId();

        /**
         * get the holder of the group header
         */
        public ViewHolder createGroupHolder(View rootView);

        /**
         * get the holder of the child item
         */
        public ViewHolder createChildHolder(View convertView);

        /**
         * bind the data to ui
         */
        public void bindView(View convertView, ViewHolder holder, ListEntity data);

        /**
         * 刷新最新
         */
        public void onRefresh();

        /**
         * 加载更多
         */
        public void onLoadMore();
    }
}
