/*
 * Shows a paged list of forums, two to a row, under a horizontal strip of vfans forums, and opens
 * a forum when one is tapped. Pull-to-refresh resets paging and reloads both lists, and reaching
 * the end of the list fetches the next page of 20 while hasMore is set. The loadData override from
 * the lazy-load base decides when a refresh starts. Each list lives in a field that its adapter
 * reads directly, so every network callback replaces or appends to the list and then notifies that
 * adapter. Callbacks check isAdded, so results that arrive after the fragment is detached are
 * ignored.
 */
package com.dallevex.sylavio.activity.community;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dallevex.sylavio.MyApplication;
import com.dallevex.sylavio.R;
import com.dallevex.sylavio.activity.MainActivity;
import com.dallevex.sylavio.activity.base.LazyLoadFragment;
import com.sylavio.app.api.ApiHolder;
import com.sylavio.app.helper.AdFeedLoader;
import com.sylavio.app.util.ImageLoader;
import com.sylavio.app.widget.pulltorefresh.PullToRefreshBase;
import com.sylavio.app.widget.pulltorefresh.PullToRefreshListView;
import com.sylavio.core.api.ApiCallback2;
import com.sylavio.model.entity.community.Forum;
import com.sylavio.model.entity.community.ForumList;
import com.sylavio.util.AnalyticsUtil;
import com.sylavio.util.DensityUtil;
import com.sylavio.util.NetToolUtil;
import com.sylavio.util.ToastUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class AddCommunityFragment extends LazyLoadFragment implements PullToRefreshBase.OnRefreshListener, PullToRefreshListView.OnLoadMoreListener {
    /**
     * Set when a forum request is sent; loadData compares against it to allow an automatic refresh
     * at most once every five minutes.
     */
    private long lastRefreshTime;
    private LinearLayout connectView;
    private TextView connectDesc;
    private PullToRefreshListView refreshListView;
    private PullToRefreshListView.MyListView listView;
    private View headerView;
    View vfansLayout;
    LayoutInflater inflater;
    private RecyclerView vfansRecyclerView;
    private ArrayList<Forum> forums = new ArrayList<>();
    private ArrayList<Forum> vfansForums = new ArrayList<>();
    private ForumPlateAdapter plateAdapter;
    private ForumRecyclerAdapter vfansAdapter;
    private MainActivity activity;
    /**
     * True only when the last page came back with exactly 20 items; onRefresh sets it to true
     * before reloading.
     */
    private boolean hasMore;
    /**
     * 1-based page to request next; it advances only when a response has items and is reset to 1
     * by onRefresh.
     */
    private int page = 1;
    /**
     * Screens narrower than 720 px get the compact row layout in ForumPlateAdapter.getView.
     */
    private boolean smallScreen;
    private long userId;
    private int footerMargin = 85;
    private RelativeLayout footerView;//广告容器

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.add_community_layout, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Reads the width in raw pixels, not dp, so the threshold depends on the device's pixel
        // count.
        smallScreen = getResources().getDisplayMetrics().widthPixels < 720;
        activity = (MainActivity) getActivity();
        inflater = LayoutInflater.from(activity);
        userId = ((MyApplication) getActivity().getApplicationContext()).getLoginUserId();
        // Runs after onCreateView has returned, so getView() is non-null inside initViews.
        initViews();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * With refresh false, starts a refresh 100 ms later. With refresh true, refreshes only when
     * the list is empty or the last request was at least five minutes ago. For example, a call
     * four minutes after loading does nothing. Returns true on every path.
     */
    @Override
    public boolean loadData(boolean refresh) {
        if (!refresh) {
            // The Handler is tied to the calling thread's looper, and runOnUiThread makes sure
            // startRefreshing itself runs on the main thread.
            new android.os.Handler().postDelayed(new Runnable() {
                public void run() {
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            refreshListView.startRefreshing();
                        }
                    });
                }
            }, 100);
        } else if (forums.size() == 0) {
            refreshListView.startRefreshing();
        } else if (System.currentTimeMillis() >= lastRefreshTime + 5 * 60 * 1000) {
            refreshListView.startRefreshing();
        }
        return true;
    }

    private void initViews() {
        connectView = (LinearLayout) getView().findViewById(R.id.connet_view);
        connectDesc = (TextView) getView().findViewById(R.id.connnet_desc);
        // The retry button calls loadForums directly, so it requests the current page without
        // resetting it.
        getView().findViewById(R.id.reflash).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                loadForums();
            }
        });

        headerView = inflater.inflate(R.layout.inflate_add_communitiy_header_view, null);

        vfansLayout = headerView.findViewById(R.id.vfans_layout);
        ImageView moreIv = (ImageView) headerView.findViewById(R.id.more_iv);
        vfansRecyclerView = (RecyclerView) headerView.findViewById(R.id.vfans_recyclerview);
        moreIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Scrolls the strip by the screen width minus 28 dp, moving about one screen of
                // items per tap.
                vfansRecyclerView.smoothScrollBy(DensityUtil.getScreenWidth(activity) - DensityUtil.dpToPx(activity, 28), 0);
            }
        });

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        vfansRecyclerView.setLayoutManager(layoutManager);
        int spacing = DensityUtil.dpToPx(getActivity(), 8);
        vfansRecyclerView.addItemDecoration(new SpaceItemDecoration(spacing));
        vfansAdapter = new ForumRecyclerAdapter();
        vfansRecyclerView.setAdapter(vfansAdapter);

        refreshListView = (PullToRefreshListView) getView().findViewById(R.id.ptr_listview);
        listView = refreshListView.getrefreshableView();
        // The header and footer are added before setAdapter, which older ListView versions
        // require.
        listView.addHeaderView(headerView);
        initFooter();
        plateAdapter = new ForumPlateAdapter();
        listView.setAdapter(plateAdapter);
        refreshListView.setOnRefreshListener(this);
        listView.setOnLoadMoreListener(this);
    }

    private void initFooter() {
        footerView = new RelativeLayout(activity);
        listView.addFooterView(footerView);
        // The feed ad is loaded into the empty footer container added just above.
        new AdFeedLoader().loadAd(this,activity,footerMargin,footerView,67,10,0,10,10,10.0f);
    }

    /**
     * Silently does nothing when offline, since onRefresh has already shown the offline toast on
     * that path.
     */
    private void loadVfans() {
        if (!NetToolUtil.isNetworkAvailable(activity)) {
            return;
        }
        ApiHolder.getCommunityApi().getVFansList(1, 50, 2, new ApiCallback2() {
            @Override
            public void onApiSuccess(Object response) {
                onVfansLoaded((ForumList) response);
            }

            @Override
            public boolean isCanceled() {
                return !isAdded();
            }

            @Override
            public void onApiFailure(int errorCode, String errorMsg) {
                if (isAdded()) {
                    // On failure the whole strip and its title are hidden, not just left empty.
                    vfansLayout.setVisibility(View.GONE);
                    getView().findViewById(R.id.vfans_title).setVisibility(View.GONE);
                }
            }

            public void onVfansLoaded(ForumList list) {
                if (isAdded()) {
                    // Clearing first makes each refresh replace the strip's contents instead of
                    // appending to them. A null or empty result hides the title and the strip.
                    vfansForums.clear();
                    if (list != null && list.items != null && list.items.size() > 0) {
                        vfansForums.addAll(list.items);
                        getView().findViewById(R.id.vfans_title).setVisibility(View.VISIBLE);
                        vfansLayout.setVisibility(View.VISIBLE);
                    } else {
                        getView().findViewById(R.id.vfans_title).setVisibility(View.GONE);
                        vfansLayout.setVisibility(View.GONE);
                    }
                    vfansAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    /**
     * When offline, shows the connection panel and retry button and returns without ending the
     * refresh or load-more indicators. When online, hides the panel and requests the current page
     * with a page size of 20.
     */
    private void loadForums() {
        if (!NetToolUtil.isNetworkAvailable(activity)) {
            showNoNetToast();
            connectView.setVisibility(View.VISIBLE);
            getView().findViewById(R.id.reflash).setVisibility(View.VISIBLE);
            if (connectDesc != null) {
                String tipsStr = activity.getResources().getString(R.string.no_wifi_map);
                connectDesc.setText(tipsStr);
            }
            return;
        } else {
            connectView.setVisibility(View.GONE);
        }
        // The time is taken when the request is sent, not when it succeeds, so a failed request
        // still delays the next automatic refresh in loadData.
        lastRefreshTime = System.currentTimeMillis();
        ApiHolder.getCommunityApi().getForumList(page, 20, new ApiCallback2() {
            @Override
            public void onApiSuccess(Object response) {
                onForumsLoaded((ForumList) response);
            }

            @Override
            public boolean isCanceled() {
                return !isAdded();
            }

            @Override
            public void onApiFailure(int errorCode, String errorMsg) {
                // Failure only stops both spinners; the list, page and hasMore keep their values.
                if (isAdded()) {
                    refreshListView.onRefreshComplete();
                    listView.onLoadMoreComplete();
                }
            }

            public void onForumsLoaded(ForumList list) {
                if (isAdded()) {
                    // A full page of 20 means there may be more. For example, 13 items or a null
                    // list sets hasMore to false.
                    hasMore = list != null && list.items != null && list.items.size() == 20;
                    // On page 1 the old list is cleared only when the response arrives, so the old
                    // rows stay visible while loading.
                    if (page == 1) {
                        forums.clear();
                    }
                    if (list != null && list.items != null && list.items.size() > 0) {
                        // An empty page leaves page unchanged, so the same page would be requested
                        // again.
                        page++;
                        forums.addAll(list.items);
                    }
                    plateAdapter.notifyDataSetChanged();
                    // Both indicators are stopped because the same callback serves pull-to-refresh
                    // and load-more requests.
                    refreshListView.onRefreshComplete();
                    listView.onLoadMoreComplete();
                }
            }
        });
    }


    @Override
    public void onLoadMore() {
        if (NetToolUtil.isNetworkAvailable(activity)) {
            if (hasMore) {
                loadForums();
            } else {
                listView.onLoadMoreComplete();
            }
        } else {
            listView.onLoadMoreComplete();
            ToastUtil.showToastResId(activity.getApplicationContext(),
                    R.string.connect_net);
        }
    }


    @Override
    public void onRefresh() {
        if (NetToolUtil.isNetworkAvailable(activity)) {
            page = 1;
            hasMore = true;
            loadForums();
            loadVfans();
        } else {
            refreshListView.onRefreshComplete();
            ToastUtil.showToastResId(activity.getApplicationContext(),
                    R.string.connect_net);
        }
    }

    /**
     * Null is ignored, which happens when the empty right cell of an odd-sized list is tapped.
     * After the forum screen starts, the forum's updated time and daily count are stored in
     * ForumRecordStore, the same store that bind queries for the badge count.
     */
    private void openForum(Forum forum) {
        if (forum != null) {
            Intent intent = new Intent(activity, ForumActivity.class);
            intent.putExtra("forum", forum);
            startActivity(intent);
            ForumRecordStore.getInstance().updateRecord(forum.id, forum.updatedTime, forum.dailyTieCounts);
            AnalyticsUtil.logEvent(activity, "add_community/" + forum.name, "");
        }
    }

    class ForumPlateAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // Two forums per row, rounded up. For example, 5 forums give (5 + 1) / 2 = 3 rows.
            return forums == null ? 0 : (forums.size() + 1) / 2;
        }

        @Override

        public Object getItem(int position) {
            return getForumPair(position);
        }

        /**
         * Row n holds indexes 2n and 2n + 1. For example, with 5 forums row 2 gets index 4 on the
         * left and null on the right, because index 5 is out of range.
         */
        public Forum[] getForumPair(int position) {
            Forum[] pair = new Forum[2];
            if (forums != null && forums.size() > 0) {
                int firstPos = 2 * position;
                int secondPos = 2 * position + 1;
                if (firstPos >= 0 && firstPos < forums.size()) {
                    pair[0] = forums.get(firstPos);
                }
                if (secondPos >= 0 && secondPos < forums.size()) {
                    pair[1] = forums.get(secondPos);
                }
            }
            return pair;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            PlateRowHolder holder;
            if (convertView == null) {
                holder = new PlateRowHolder();
                // New rows get two cell holders that are stored in the tag. Recycled rows reuse
                // them and skip the findViewById lookups.
                convertView = inflater.inflate(smallScreen ? R.layout.item_community_post_plate_sm: R.layout.item_community_post_plate, null);
                holder.leftItem = new PlateViewHolder(convertView.findViewById(R.id.plate_item1));
                holder.rightItem = new PlateViewHolder(convertView.findViewById(R.id.plate_item2));
                convertView.setTag(holder);
            } else {
                holder = (PlateRowHolder) convertView.getTag();
            }
            Forum[] pair = getForumPair(position);
            // Both cells are bound every time because a recycled row still shows its previous
            // forums.
            holder.leftItem.bind(pair[0]);
            holder.rightItem.bind(pair[1]);
            return convertView;
        }

        class PlateRowHolder {
            PlateViewHolder leftItem;
            PlateViewHolder rightItem;
        }

        class PlateViewHolder {
            View itemView;
            ImageView icon;
            TextView nameView, countView, totalCountView;
            /**
             * Updated on each bind so the click listener, created once per cell, always opens the
             * forum the cell currently shows.
             */
            Forum forum;

            PlateViewHolder(View itemView) {
                this.itemView = itemView;
                icon = (ImageView) itemView.findViewById(R.id.plate_icon);
                nameView = (TextView) itemView.findViewById(R.id.plate_content);
                countView = (TextView) itemView.findViewById(R.id.number);
                totalCountView = (TextView) itemView.findViewById(R.id.post_total_count);

                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openForum(forum);
                        // The badge is hidden right away on tap instead of waiting for the row to
                        // be bound again.
                        countView.setVisibility(View.GONE);
                    }
                });
            }

            private void bind(Forum forum) {
                this.forum = forum;
                if (forum == null) {
                    // INVISIBLE, unlike GONE, keeps the cell's space in the row layout.
                    itemView.setVisibility(View.INVISIBLE);
                } else {
                    itemView.setVisibility(View.VISIBLE);
                    nameView.setText(forum.name);
                    // Icon URLs that do not start with http are given a fixed image-host prefix.
                    // Both branches load a 45 dp square image with 5 dp rounded corners.
                    if(forum.iconUrl == null || !forum.iconUrl.startsWith("http")) {
                        ImageLoader.loadRounded(activity, "http://images.forum.example" + forum.iconUrl, icon, DensityUtil.dpToPx(activity, 45), DensityUtil.dpToPx(activity, 45), DensityUtil.dpToPx(activity, 5));
                    }else{
                        ImageLoader.loadRounded(activity, forum.iconUrl, icon, DensityUtil.dpToPx(activity, 45), DensityUtil.dpToPx(activity, 45), DensityUtil.dpToPx(activity, 5));
                    }
                    totalCountView.setText(String.format("%d个帖子", forum.tieCounts));
                    int count = ForumRecordStore.getInstance().getPendingCount(forum.id, System.currentTimeMillis(), forum.dailyTieCounts);
                    // The badge is capped at "99+". For example, a count of 150 shows "99+", 7
                    // shows "7", and 0 hides the badge.
                    countView.setText(count > 99 ? "99+" : "" + count);
                    countView.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
                }
            }
        }

    }

    /**
     * Holder for one cell of the horizontal strip. Its click handler looks up the forum in
     * vfansForums by the holder's current position and opens VFansActivity with that forum's id.
     */
    private class ForumViewHolder extends RecyclerView.ViewHolder {
        TextView name;
        ImageView icon;

        public ForumViewHolder(View itemView) {
            super(itemView);
            if (itemView != null) {
                icon = (ImageView) itemView.findViewById(R.id.icon);
                name = (TextView) itemView.findViewById(R.id.name);
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Forum f = vfansForums.get(getPosition());
                        Intent intent = new Intent(activity, VFansActivity.class);
                        intent.putExtra("groupId", f.id);
                        startActivity(intent);

                        Map<String, String> params = new HashMap<>();
                        // Logs the click with the name and id together, for example "name(12)".
                        params.put("forum", String.format("%s(%d)", f.name, f.id));
                        AnalyticsUtil.logEventWithParams(getActivity(), "mshe_vfan_click", params);

                    }
                });
            }
        }
    }

    /**
     * Adapter that reads vfansForums directly, so it reflects the list only after loadVfans calls
     * notifyDataSetChanged.
     */
    class ForumRecyclerAdapter extends RecyclerView.Adapter {

        public ForumRecyclerAdapter() {

        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindForum((ForumViewHolder) holder, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return inflateHolder(parent, viewType);
        }


        public ForumViewHolder inflateHolder(ViewGroup parent, int viewType) {
            // Inflating with the parent and false gives the item RecyclerView layout params
            // without attaching it, since RecyclerView attaches it itself.
            View v = LayoutInflater.from(getActivity()).inflate(R.layout.item_community_v_fans, parent, false);
            return new ForumViewHolder(v);
        }

        public void bindForum(ForumViewHolder holder, int pos) {
            Forum forum = vfansForums.get(pos);
            if (forum != null) {
                // Uses the same host-prefix rule as the plate cells but with no rounding, resized
                // to 45 dp square.
                if(forum.iconUrl == null || !forum.iconUrl.startsWith("http")) {
                    ImageLoader.loadResized(activity, "http://images.forum.example" + forum.iconUrl, holder.icon, DensityUtil.dpToPx(activity, 45), DensityUtil.dpToPx(activity, 45));
                }else{
                    ImageLoader.loadResized(activity, forum.iconUrl, holder.icon, DensityUtil.dpToPx(activity, 45), DensityUtil.dpToPx(activity, 45));
                }
                // Names longer than four characters are cut to their first four. For example,
                // "ABCDEFG" is shown as "ABCD".
                holder.name.setText(forum.name.length() > 4 ? forum.name.substring(0, 4) : forum.name);
            }
        }

        @Override
        public int getItemCount() {
            return vfansForums == null ? 0 : vfansForums.size();
        }
    }
}
