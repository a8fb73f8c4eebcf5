/*
 * Shows a pull-to-refresh expandable list of headline articles, fetched 20 per page, below two
 * header views: a banner with ads and up to four tab shortcuts, and a two-column grid of
 * recommended videos. Loading waits until the fragment is both created and visible.
 * onActivityCreated builds the headers and requests the tabs; then setUserVisibleHint or onResume
 * calls showData, which runs loadData once to attach the adapter, load banner ads and request the
 * first list page and the video recommendations. Paging state lives in pageNum and isHasNext,
 * which onRefresh resets and onApiSuccess advances. Each server callback is dropped through
 * isCanceled once the fragment is no longer added, and with no network the list is swapped for a
 * reconnect layout whose button repeats every request.
 */
package com.dallevex.sylavio.activity.headlines;

import android.app.Activity;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dallevex.sylavio.R;
import com.dallevex.sylavio.activity.base.BaseFragment;
import com.dallevex.sylavio.activity.common.AdBannerController;
import com.dallevex.sylavio.activity.headlines.adapter.HeadlineStrategyAdapter;
import com.dallevex.sylavio.activity.video.VideoDetailActivity;
import com.sylavio.app.api.ApiHolder;
import com.sylavio.app.util.GameUtils;
import com.sylavio.app.util.ImageLoader;
import com.sylavio.app.widget.pulltorefresh.PullToRefreshBase;
import com.sylavio.app.widget.pulltorefresh.PullToRefreshExpandableListView;
import com.sylavio.core.api.ApiCallback2;
import com.sylavio.model.entity.headline.HeadLineStrategyRecommendResult;
import com.sylavio.model.entity.headline.HeadlineItemsListEntity;
import com.sylavio.model.entity.headline.HeadlineRecommendItem;
import com.sylavio.model.entity.headline.HeadlineTabsItem;
import com.sylavio.util.AnalyticsUtil;
import com.sylavio.util.DensityUtil;
import com.sylavio.util.NetToolUtil;
import com.sylavio.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 攻略fragment
 */

public class HeadlinesStrategyFragment extends BaseFragment implements View.OnClickListener, PullToRefreshBase.OnRefreshListener
        , PullToRefreshBase.OnLoadMoreListener, ApiCallback2<HeadlineItemsListEntity> {
    private PullToRefreshExpandableListView listView;
    private PullToRefreshExpandableListView.MyExpandableListView mMyListView;
    /**
     * Cleared by a short page or any list failure, after which load-more only shows the "no more
     * data" toast; onRefresh and the reconnect button set it back to true.
     */
    private boolean isHasNext = true;
    /**
     * Page to request next; it goes up by one after each successful page, so a value of 2 inside
     * onApiSuccess means page 1 has just arrived.
     */
    private int pageNum = 1;
    private HeadlineStrategyAdapter mAdapter;
    private Activity mContext;
    private String url;
    private int baseType;
    // 头部 Banner
    private View mTopBannerContainerView;
    private AdBannerController mTopBannerController;

    // 视频攻略推荐
    private View mVideoRecommendContainerView;
    private VideoGrid mVideoGrid;

    private LinearLayout connectLayout;
    private TextView connnetDescText;

    /**
     * Guard that lets showData schedule loadData only once per onActivityCreated, even though both
     * setUserVisibleHint and onResume call it.
     */
    private boolean hasLoadData = false;
    private int mAdCode = 70;

    /**
     * Passes an empty arguments bundle, so url and baseType only get values from saved state.
     */
    public static HeadlinesStrategyFragment newInstance() {

        Bundle args = new Bundle();
        HeadlinesStrategyFragment fragment = new HeadlinesStrategyFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.headlines_list_fragment_strategy, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        hasLoadData = false;
        showLoading();
        mContext = getActivity();
        listView = (PullToRefreshExpandableListView) getView().findViewById(R.id.map_list);
        mMyListView = listView.getrefreshableView();
        // Returning true consumes every group click, so the default expand and collapse never run
        // and the groups that expandAllGroup opens stay open.
        mMyListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView expandableListView, View view, int i, long l) {
                return true;
            }
        });

        connectLayout = (LinearLayout) getView().findViewById(R.id.connect);
        connnetDescText = (TextView) getView().findViewById(R.id.connnet_desc);
        // On re-creation, url is only taken from the bundle if it is still empty, baseType falls
        // back to -1 when absent, and paging starts over at page 1.
        if (savedInstanceState != null) {
            if (StringUtil.isEmpty(url)) {
                url = savedInstanceState.getString("url");
            }
            baseType = savedInstanceState.getInt("baseType", -1);
            pageNum = 1;
        }

        //添加头部 Banner
        mTopBannerContainerView = LayoutInflater.from(mContext).inflate(R.layout.top_banner_item_layout_strategy, null);
        mMyListView.addHeaderView(mTopBannerContainerView);

        //添加头部视频攻略推荐
        mVideoRecommendContainerView = LayoutInflater.from(mContext).inflate(R.layout.inflate_strategy_video_recommend_header_view, null);
        mMyListView.addHeaderView(mVideoRecommendContainerView);
        // The string is the analytics event logged when a recommended video is tapped.
        mVideoGrid = new VideoGrid((RecyclerView) mVideoRecommendContainerView.findViewById(R.id.recycler_view), "click_classified_recommend_item");

        mVideoRecommendContainerView.findViewById(R.id.btn_more).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Fragment fragment = getParentFragment();
                // Switches the parent pager to page index 1; if this fragment sits under any other
                // parent, the button does nothing.
                if (fragment != null && fragment instanceof HeadlinesFragment) {
                    ((HeadlinesFragment) fragment).setCurrentPage(1);
                }
            }
        });
        // Tabs are requested right away, unlike the list, videos and ads, which wait for showData.
        loadTabsData();
    }

    private void loadRecommendVideoData() {
        ApiHolder.getVideoApi().getHeadlineStrategy(new ApiCallback2<HeadLineStrategyRecommendResult>() {
            @Override
            public boolean isCanceled() {
                return !HeadlinesStrategyFragment.this.isAdded();
            }

            @Override
            public void onApiSuccess(HeadLineStrategyRecommendResult result) {
                // A null or empty result leaves the grid as it was; failures are ignored, so the
                // header keeps its previous videos.
                if (result != null && result.videos != null && result.videos.size() > 0)
                    mVideoGrid.bindVideosList(result.videos);
            }

            @Override
            public void onApiFailure(int code, String message) {

            }
        });
    }

    private void loadTabsData() {
        ApiHolder.getLoginApi().loadSubTabs(-1, -1, new ApiCallback2<HeadlineTabsItem>() {
            @Override
            public void onApiSuccess(HeadlineTabsItem headlineTabsItem) {
                // mTabs is assigned before initTabs so that onClick can look up the item behind
                // any slot that initTabs makes clickable.
                if (headlineTabsItem != null && headlineTabsItem.items != null && headlineTabsItem.items.size() > 0) {
                    mTabs = headlineTabsItem.items;
                    initTabs(headlineTabsItem);
                }
            }

            @Override
            public void onApiFailure(int code, String message) {

            }

            @Override
            public boolean isCanceled() {
                return !HeadlinesStrategyFragment.this.isAdded();
            }
        });
    }

    /**
     * Fills four fixed banner slots, each revealed only when a tab exists for it, from the first
     * four tab items in order; any items past the fourth are ignored. Example: three tabs fill the
     * recommend, live_play and map slots and leave pic_all hidden.
     */
    private void initTabs(HeadlineTabsItem headlineTabsItem) {

        int i = 0;
        for (HeadlineTabsItem.TabItem item : headlineTabsItem.items) {

            if (i == 0) {
                ImageLoader.loadImage(getActivity(), item.iconUrl, (ImageView) mTopBannerContainerView.findViewById(R.id.recommend_iv));
                ((TextView) mTopBannerContainerView.findViewById(R.id.new_player_recommend)).setText(item.name);
                View layout = mTopBannerContainerView.findViewById(R.id.recommend_layout);
                layout.setVisibility(View.VISIBLE);
                layout.setOnClickListener(this);
            } else if (i == 1) {
                ImageLoader.loadImage(getActivity(), item.iconUrl, (ImageView) mTopBannerContainerView.findViewById(R.id.live_play_iv));
                ((TextView) mTopBannerContainerView.findViewById(R.id.live_play)).setText(item.name);
                View layout = mTopBannerContainerView.findViewById(R.id.live_play_layout);
                layout.setVisibility(View.VISIBLE);
                layout.setOnClickListener(this);
            } else if (i == 2) {
                ImageLoader.loadImage(getActivity(), item.iconUrl, (ImageView) mTopBannerContainerView.findViewById(R.id.map_iv));
                ((TextView) mTopBannerContainerView.findViewById(R.id.map)).setText(item.name);
                View layout = mTopBannerContainerView.findViewById(R.id.map_layout);
                layout.setVisibility(View.VISIBLE);
                layout.setOnClickListener(this);
            } else if (i == 3) {
                ImageLoader.loadImage(getActivity(), item.iconUrl, (ImageView) mTopBannerContainerView.findViewById(R.id.pic_all_iv));
                ((TextView) mTopBannerContainerView.findViewById(R.id.pic_all)).setText(item.name);
                View layout = mTopBannerContainerView.findViewById(R.id.pic_all_layout);
                layout.setVisibility(View.VISIBLE);
                layout.setOnClickListener(this);
            }
            i++;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // url is only written when non-empty, while baseType is always written, even if it was
        // never set.
        if (!StringUtil.isEmpty(url)) {
            outState.putString("url", url);
        }
        outState.putInt("baseType", baseType);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Becoming visible logs a tab event every time, but showData loads data only once; it does
        // nothing before onActivityCreated has set mContext, in which case onResume starts the
        // load.
        if (isVisibleToUser) {
            AnalyticsUtil.logEvent(getContext(), "headline_strategy_tab_visible", null);
            showData();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Also refreshes the adapter on each return, so list rows are redrawn, but only while this
        // tab is the visible one.
        if (getUserVisibleHint() && isAdded()) {
            showData();
            if (mAdapter != null) {
                mAdapter.notifyDataSetChanged();
            }
        }
        // Restarts what onPause stopped, whether or not this tab is the visible one.
        if (mTopBannerController != null)
            mTopBannerController.startAutoScroll();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Auto-scroll is always stopped on pause, whether or not this tab is still the visible one;
        // onResume starts it again.
        if (mTopBannerController != null)
            mTopBannerController.stopAutoScroll();
    }

    /**
     * Builds the adapter, the load-more and refresh listeners and the banner controller only on
     * the first call, then loads banner ads and requests the first list page and the videos.
     */
    private void loadData() {
        if (isAdded()) {
            if (mAdapter == null) {
                mAdapter = new HeadlineStrategyAdapter(mContext, "");
                mMyListView.setAdapter(mAdapter);
                mMyListView.setOnLoadMoreListener(this);
                listView.setOnRefreshListener(this);
            }
            if (mTopBannerController == null) {
                mTopBannerController = new AdBannerController(mContext, mTopBannerContainerView);
            }
            mTopBannerController.loadAds(201);
            View view = getView().findViewById(R.id.btn_conect);
            // Retry for the offline layout: it allows paging again and repeats every request, but
            // keeps pageNum, so a first load that never succeeded still asks for page 1.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    isHasNext = true;
                    loadListData();
                    loadTabsData();
                    loadRecommendVideoData();
                    mTopBannerController.loadAds(201);
                }
            });
            loadListData();
            loadRecommendVideoData();
        }
    }

    private void showData() {
        // Runs the first load 100 ms later on the UI thread, and flips hasLoadData at once so a
        // second call within the delay cannot schedule another load.
        if (!hasLoadData && mContext != null) {
            hasLoadData = true;
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    mContext.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            loadData();
                        }
                    });
                }
            }, 100);
        }
    }

    /**
     * Has three outcomes: stop paging and finish the footer when isHasNext is false; hide the list
     * and show the reconnect layout when offline; otherwise request page pageNum with a page size
     * of 20, with this fragment as the callback.
     */
    public void loadListData() {
        if (!isHasNext) {
            showShortToast(R.string.no_more_data);
            mMyListView.onLoadMoreComplete();
            mMyListView.hideFooter();
            hideLoading();
            return;
        }
        if (!NetToolUtil.isNetworkAvailable(mContext)) {
            showNoNetToast();
            hideLoading();
            // Hiding the list is reversed by onApiSuccess or onApiFailure, which set it visible
            // again.
            listView.setVisibility(View.GONE);
            connectLayout.setVisibility(View.VISIBLE);
            View view = getView().findViewById(R.id.btn_conect);
            view.setVisibility(View.VISIBLE);
            if (connnetDescText != null) {
                String string = mContext.getResources().getString(R.string.no_wifi_map);
                connnetDescText.setText(string);
            }
            return;
        }
        ApiHolder.getLoginApi().loadHeadlines(pageNum, "/article/list/{deviceType}/-{attributeId}-{order}-{pageNum}-{pageSize}.html", 20, this);
    }

    @Override
    public void onLoadMore() {
        loadListData();
    }

    /**
     * Resets paging and reloads the first list page and the video header; tabs and banner ads are
     * not requested again here.
     */
    @Override
    public void onRefresh() {
        pageNum = 1;
        isHasNext = true;
        loadListData();
        loadRecommendVideoData();
    }

    /**
     * Any failure ends paging until the next refresh or retry, and closes the footer, the
     * pull-to-refresh header and the loading view, so nothing is left spinning.
     */
    @Override
    public void onApiFailure(int code, String message) {
        if (isAdded()) {
            isHasNext = false;
            mMyListView.onLoadMoreComplete();
            mMyListView.hideFooter();
            listView.setVisibility(View.VISIBLE);
            listView.onRefreshComplete();
            hideLoading();
        }
    }

    /**
     * Shared by the list request; once the fragment is detached, results are dropped rather than
     * touching released views.
     */
    @Override
    public boolean isCanceled() {
        return !isAdded();
    }

    @Override
    public void onApiSuccess(HeadlineItemsListEntity entity) {
        // The footer and loading view close on every success, while the pull-to-refresh header
        // only closes when page 1 arrives.
        if (isAdded()) {
            mMyListView.onLoadMoreComplete();
            mMyListView.hideFooter();
            hideLoading();
            if (entity != null) {
                listView.setVisibility(View.VISIBLE);
                connectLayout.setVisibility(View.GONE);
                // A full page of 20 means there may be more. 20 must stay equal to the page size
                // passed with the request.
                if (entity.getItems().size() >= 20) {
                    isHasNext = true;
                } else {
                    isHasNext = false;
                }
                // The event name includes the page just loaded, before pageNum is raised.
                AnalyticsUtil.logEvent(getContext(), "headline_strategy_page_deep/p" + pageNum, "");
                pageNum++;
                // After the increment, 2 means page 1 came back, so the adapter's data is
                // replaced; later pages are appended. Example: refresh sets pageNum to 1, the
                // reply sets it to 2 and replaces the data; the next load-more fetches page 2 and
                // appends.
                if (pageNum == 2) {
                    listView.onRefreshComplete();
                    mAdapter.setData(entity.getItems());
                } else {
                    mAdapter.addData(entity.getItems());
                }
                // Each new page can add groups, so every group is expanded again before the
                // redraw.
                expandAllGroup();
                mAdapter.notifyDataSetChanged();
            }
        }
    }

    /*
     * 默认展开所有组
     */
    private void expandAllGroup() {
        for (int i = 0; i < mAdapter.getGroupCount(); i++) {
            mMyListView.expandGroup(i);
        }
    }

    /**
     * Two-column grid of recommended videos shown inside a list header; its height is set by hand
     * from the item count and a fixed item height.
     */
    class VideoGrid {
        RecyclerView mVideosRecyclerView;
        ArrayList<HeadlineRecommendItem> mVideoInfos;
        VideoAdapter mVideoAdapter;
        int mItemHeight;
        String mEvent;

        public VideoGrid(RecyclerView mVideosRecyclerView, String event) {
            this.mVideosRecyclerView = mVideosRecyclerView;
            mEvent = event;
            this.mVideosRecyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 2));
            mVideoAdapter = new VideoAdapter();
            this.mVideosRecyclerView.setAdapter(mVideoAdapter);
            // Half of this 6 dp gap goes on each side of the middle column edge and between rows,
            // with none at the outer edges.
            final int spacing = DensityUtil.dpToPx(getActivity(), 6);
            this.mVideosRecyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
                @Override
                public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                    int itemPosition = parent.getChildAdapterPosition(view);
                    int itemCount = parent.getAdapter().getItemCount();
                    // row is the row index in the two-column grid, and rowCount is the number
                    // of rows, rounded up. Example with 5 items: position 4 is in row 2 of 3, so
                    // it gets a top half-gap and no bottom gap.
                    int row = itemPosition / 2;
                    int rowCount = (itemCount + 1) / 2;
                    int top = row == 0 ? 0 : spacing / 2;
                    int bottom = row == rowCount - 1 ? 0 : spacing / 2;
                    if (itemPosition % 2 == 0) {
                        outRect.set(0, top, spacing / 2, bottom);
                    } else {
                        outRect.set(spacing / 2, top, 0, bottom);
                    }
                }
            });
            // The sum is worked out in int pixels before division, so the column width is
            // truncated. Example: if 6 dp is 18 px on a 1080 px screen, (1080 − 36 − 18) / 2 = 513
            // px; if 73 dp is 219 px, the height is (int)(219 + 513 / 1.6 + 0.5) = (int)540.1 =
            // 540 px.
            float imageWidth = (DensityUtil.getScreenWidth(getActivity()) - DensityUtil.dpToPx(getActivity(), 6) * 2 - spacing) / 2;
            mItemHeight = (int)(DensityUtil.dpToPx(getActivity(), 73) + imageWidth / 1.6f + 0.5f);
        }

        public void bindVideosList(ArrayList<HeadlineRecommendItem> videoInfos) {
            // Adding one before halving rounds the row count up: 5 videos give 6 / 2 = 3 rows, and
            // an empty or null list gives 0 rows and a height of 5 px.
            int size = (videoInfos == null ? 0 : videoInfos.size()) + 1;
            int rows = size / 2;
            // Rows are joined by a 10 dp gap in this sum, and 5 px is added on top. Example: 3
            // rows of 540 px with 10 dp = 30 px give 1620 + 60 + 5 = 1685 px.
            int totalHeight = mItemHeight * rows + Math.max(0, rows - 1) * DensityUtil.dpToPx(getActivity(), 10) + 5;
            ViewGroup.LayoutParams layoutParams = mVideosRecyclerView.getLayoutParams();
            layoutParams.height = totalHeight;
            mVideosRecyclerView.setLayoutParams(layoutParams);
            // The list is held by reference rather than copied, and the adapter reads from it
            // directly.
            mVideoInfos = videoInfos;
            mVideoAdapter.notifyDataSetChanged();
        }

        class VideoAdapter extends RecyclerView.Adapter<VideoViewHolder> {
            @Override
            public VideoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_grid_video_headline, parent, false);
                return new VideoViewHolder(view);
            }

            @Override
            public void onBindViewHolder(VideoViewHolder holder, int position) {
                // Reads the same list that getItemCount measures, so every bound position is
                // inside it.
                holder.bindVideoInfo(mVideoInfos.get(position));
            }

            @Override
            public int getItemCount() {
                return mVideoInfos != null ? mVideoInfos.size() : 0;
            }
        }

        class VideoViewHolder extends RecyclerView.ViewHolder {
            ImageView mCoverImage;
            TextView mVideoTitle;
            TextView mVideoViewers;
            TextView mVideoComments;

            public VideoViewHolder(View itemView) {
                super(itemView);
                mCoverImage = (ImageView) itemView.findViewById(R.id.img_video_cover);
                mVideoTitle = (TextView) itemView.findViewById(R.id.txt_video_title);
                mVideoViewers = (TextView) itemView.findViewById(R.id.txt_video_viewers);
                mVideoComments = (TextView) itemView.findViewById(R.id.txt_video_comments);
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        AnalyticsUtil.logEvent(getActivity(), mEvent, "");
                        // getAdapterPosition gives the row's current position, so the tap opens
                        // the video now shown in that row.
                        VideoDetailActivity.start(getActivity(), mVideoInfos.get(getAdapterPosition()).objectId);
                    }
                });
            }

            public void bindVideoInfo(HeadlineRecommendItem videoInfo) {
                // With no image URL, the cover is set to a transparent drawable, so a reused
                // holder does not keep the previous video's picture.
                if (!TextUtils.isEmpty(videoInfo.imageUrl)) {
                    ImageLoader.loadImage(getActivity(), videoInfo.imageUrl, mCoverImage, true);
                } else {
                    mCoverImage.setImageDrawable(new ColorDrawable(0));
                }
                mVideoTitle.setText(videoInfo.title);
                // View and comment counts are cast to int before formatting.
                mVideoViewers.setText(GameUtils.formatCount((int) videoInfo.pv, "%s"));
                mVideoComments.setText(GameUtils.formatCount((int) videoInfo.commentCount, "%s"));
            }
        }
    }

    /**
     * Null until the tab request succeeds; the four banner slots only get this fragment as their
     * click listener after it is set.
     */
    private List<HeadlineTabsItem.TabItem> mTabs;

    @Override
    public void onClick(View view) {
        String name = "";
        int tabId = 0;
        // Each banner slot reads the tab at its fixed index, matching the order that initTabs used
        // to fill the slots.
        switch (view.getId()) {
            case R.id.recommend_layout:
                HeadlineTabsItem.TabItem item1 = mTabs.get(0);
                tabId = item1.id;
                name = item1.name;
                break;
            case R.id.live_play_layout:
                HeadlineTabsItem.TabItem item2 = mTabs.get(1);
                tabId = item2.id;
                name = item2.name;
                break;
            case R.id.map_layout:
                HeadlineTabsItem.TabItem item3 = mTabs.get(2);
                tabId = item3.id;
                name = item3.name;
                break;
            case R.id.pic_all_layout:
                HeadlineTabsItem.TabItem item4 = mTabs.get(3);
                tabId = item4.id;
                name = item4.name;
                break;
        }
        // A view outside the four slots would leave the name empty and tabId at 0; both are still
        // logged and passed on.
        AnalyticsUtil.logEvent(getContext(), "headline_strategy_big_icon_click/" + name, "");
        HeadlinesStrategyDetailActivity.start(getActivity(), name, tabId);
    }
}
