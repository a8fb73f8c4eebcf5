/*
 * Shows the video headline tab as a pull-to-refresh vertical list built by HeadlineAdapter2: a
 * banner row first, then a global recommendation grid, one grid per classified video type, and an
 * optional footer ad row. loadHeadlines checks the network and fetches the headline result, one
 * request at a time, guarded by the loading flag. It stores the result in headlineResult and asks
 * the adapter to redraw; without a network it swaps the list for a retry page. Each grid row wraps
 * a two-column VideoGridSection whose height is set by hand from its row count. Taps on grid
 * items, more buttons, ads and banner pages go through openVideo, openNewestVideos, onAdClick and
 * the banner callback.
 */
package com.dallevex.sylavio.activity.video;

import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dallevex.sylavio.R;
import com.dallevex.sylavio.activity.adapter.BannerAdapter;
import com.dallevex.sylavio.activity.base.BaseFragment;
import com.dallevex.sylavio.activity.common.DepthPageTransformer;
import com.dallevex.sylavio.activity.headlines.HeadlineHandler;
import com.dallevex.sylavio.activity.mycontribute.ContributeUtil;
import com.sylavio.app.api.ApiHolder;
import com.sylavio.app.util.CommonUtils;
import com.sylavio.app.util.GameUtils;
import com.sylavio.app.util.ImageLoader;
import com.sylavio.app.widget.AutoScrollViewPager;
import com.sylavio.app.widget.pulltorefresh.PullToRefreshBase;
import com.sylavio.app.widget.pulltorefresh.PullToRefreshRecyclerView;
import com.sylavio.core.api.ApiCallback2;
import com.sylavio.model.entity.AdInfo;
import com.sylavio.model.entity.video.VideoSimpleInfo;
import com.sylavio.model.result.AdResult;
import com.sylavio.model.result.VideoApiResultWrapper;
import com.sylavio.model.result.VideoHeadlineListResult;
import com.sylavio.util.AnalyticsUtil;
import com.sylavio.util.DensityUtil;
import com.sylavio.util.Executable;
import com.sylavio.util.NetToolUtil;

import java.util.ArrayList;
import java.util.List;

public class VideoHeadlineFragment extends BaseFragment implements PullToRefreshBase.OnRefreshListener {

    PullToRefreshRecyclerView refreshLayout;
    PullToRefreshRecyclerView.MyRecyclerView recyclerView;
    // RecyclerView adapter
    HeadlineAdapter2 adapter;
    // 首页视频数据
    VideoHeadlineListResult headlineResult;
    // 底部广告位数据
    List<AdInfo> adList = new ArrayList<AdInfo>();
    /**
     * When non-null, an extra row is appended at the end of the list and built by AdViewHolder;
     * HeadlineAdapter2 reads this field every time it counts or types rows.
     */
    AdInfo footerAd;
    /**
     * Read by GlobalViewHolder.bind to decide whether the ad strip under the global grid is shown,
     * and read again by that strip's click listener.
     */
    AdInfo globalAd;
    // 是否正在加载视频数据
    boolean loading = false;
    /**
     * Set in onActivityCreated; loadHeadlines checks the network again itself instead of reading
     * this field.
     */
    boolean hasNetwork = false;

    // 没有网络提示页
    View emptyView;
    TextView errorText;
    Button retryButton;

    public static VideoHeadlineFragment newInstance() {
        VideoHeadlineFragment fragment = new VideoHeadlineFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(
                R.layout.fragment_video_headlines,
                container,
                false
        );
        refreshLayout = (PullToRefreshRecyclerView)view.findViewById(R.id.video_headline_list_view);
        // The inner RecyclerView holds the adapter; the outer PullToRefreshRecyclerView supplies
        // the pull gesture and calls onRefresh.
        recyclerView = refreshLayout.getrefreshableView();
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        refreshLayout.setOnRefreshListener(this);


        emptyView = view.findViewById(R.id.connect);
        errorText = (TextView) view.findViewById(R.id.connect_desc);
        retryButton = (Button) view.findViewById(R.id.btn_connect);

        // Retry goes through the same path as the first load, so it either shows the retry page
        // again or starts a request.
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadHeadlines(false);
            }
        });


        setupRecyclerView();

        return view;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Logs the analytics event each time the tab becomes visible to the user, not only the
        // first time.
        if (isVisibleToUser) {
            AnalyticsUtil.logEvent(getContext(), "headline_video_tab_visible", null);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        hasNetwork = NetToolUtil.isNetworkAvailable(getActivity());

        setupRecyclerView();
        loadHeadlines(false);
    }

    /**
     * Loads the headline data. refresh is true only when the call comes from the pull gesture, and
     * it decides whether the pull indicator must be closed on the way out. Without a network the
     * list is hidden and the retry page shown, and the loading flag is left as it was.
     */
    void loadHeadlines(final boolean refresh) {
        if (!NetToolUtil.isNetworkAvailable(getActivity())) {

            showNoNetToast();
            hideLoading();
            if (refresh) {
                refreshLayout.onRefreshComplete();
            }
            refreshLayout.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);

            retryButton.setVisibility(View.VISIBLE);

            if (errorText != null) {
                errorText.setText(getResources().getString(R.string.no_wifi_map));
            }
            return;
        }

        // A pull while a request is already running closes the indicator at once, because no
        // second request is started; the running request's callback uses the refresh value it was
        // started with.
        if (loading && refresh) {
            refreshLayout.onRefreshComplete();
        }
        if (!loading) {
            loading = true;

            // The loading flag is cleared on both success and failure, so a later call can start a
            // new request; isCanceled reports true once the fragment is no longer added, and each
            // callback also checks isAdded before touching views.
            ApiHolder.getVideoApi().getHeadlineVideos(new ApiCallback2<VideoHeadlineListResult>() {
                @Override
                public boolean isCanceled() {
                    return !isAdded();
                }

                @Override
                public void onApiSuccess(VideoHeadlineListResult result) {
                    showHeadlines(result);
                }

                public void showHeadlines(VideoHeadlineListResult headlineResult) {
                    if (!isAdded()) {
                        return;
                    }
                    refreshLayout.setVisibility(View.VISIBLE);
                    emptyView.setVisibility(View.GONE);

                    // The whole result object is replaced, not merged, so the row count and every
                    // row's data come from this response.
                    VideoHeadlineFragment.this.headlineResult = headlineResult;
                    adapter.notifyDataSetChanged();
                    adapter.notifyItemChanged(0);

                    loading = false;
                    if (refresh) {
                        refreshLayout.onRefreshComplete();
                    }
                }

                @Override
                public void onApiFailure(int errorCode, String errorMessage) {
                    if (!isAdded()) {
                        return;
                    }
                    loading = false;
                    if (refresh) {
                        refreshLayout.onRefreshComplete();
                    }
                }
            });
        }
    }

    /**
     * Replaces only the global list inside the current result and rebinds every row; the global
     * row exists only when headlineResult is set, so calls from that row find it non-null.
     */
    void updateGlobalVideos(ArrayList<VideoSimpleInfo> videos) {
        this.headlineResult.global = videos;
        this.adapter.notifyDataSetChanged();
    }

    /**
     * Creates a fresh adapter each call, which drops every existing row holder; the adapter reads
     * the fragment's fields directly rather than holding its own copy of the data.
     */
    void setupRecyclerView() {
        adapter = new HeadlineAdapter2();
        recyclerView.setAdapter(adapter);
    }

    class HeadlineAdapter2 extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        public HeadlineAdapter2() {
            super();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            RecyclerView.ViewHolder holder;
            // View types match getItemViewType: 0 banner, 1 global grid, 2 classified grid, 3
            // footer ad; any other value also falls back to the ad row.
            switch (viewType) {

                //banner
                case 0:
                    holder = new BannerViewHolder(
                            inflater.inflate(R.layout.item_list_video_headline_header, parent, false)
                    );
                    break;
                case 1:
                    holder = new GlobalViewHolder(
                            inflater.inflate(R.layout.item_list_recommend_video_headline, parent, false)
                    );
                    break;
                case 2:
                    holder = new ClassifiedViewHolder(
                            inflater.inflate(R.layout.item_list_classified_video_headline, parent, false)
                    );
                    break;
                case 3:
                default:
                    holder = new AdViewHolder(
                            inflater.inflate(R.layout.item_list_vide_headline_footer, parent, false)
                    );
                    break;
            }
            return holder;
        }


        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Banner and ad rows load their content in their constructors, so only the grid rows
            // are bound here. A classified row at position p shows types[p - 2], because positions
            // 0 and 1 belong to the banner and the global grid.
            int viewType = getItemViewType(position);
            switch (viewType) {
                case 1:
                    ((GlobalViewHolder)holder).bind(headlineResult.global);
                    break;
                case 2:
                    ((ClassifiedViewHolder)holder).bind(headlineResult.types.get(position - 2));
                    break;
            }
        }

        @Override
        public int getItemCount() {
            // Example: with three classified types and a footer ad the count is 1 + (3 + 1) + 1 =
            // 6, giving the banner at 0, global at 1, classified at 2 to 4 and the ad at 5. Before
            // the first result arrives, only the banner and, if set, the ad are counted.
            int count = 1;//1 --banner

            if (headlineResult != null) {
                // global videos + classified
                count += (headlineResult.types.size() + 1);
            }
            if (footerAd != null) {
                count += 1;
            }
            return count;
        }

        @Override
        public int getItemViewType(int position) {
            if (position == 0) {
               return 0;
            }
            // The ad check comes before the position 1 check, so with no headline result and an ad
            // set, position 1 is the ad row rather than a global grid.
            if ((footerAd != null) && (position == (getItemCount() - 1))) {
                return 3;
            }
            if (position == 1) {
                return 1;
            }
            return 2;
        }
    }

    class GlobalViewHolder extends RecyclerView.ViewHolder {

        /**
         * Blocks repeated taps on the more button while a recent-videos request is running; it is
         * cleared on both success and failure.
         */
        boolean loadingMore = false;
        VideoGridSection videosSection;
        ImageView adImage;
        View adContainer;

        public GlobalViewHolder(View itemView) {
            super(itemView);

            videosSection = new VideoGridSection(
                    (RecyclerView)itemView.findViewById(R.id.videos_area),
                    "click_global_recommend_item"
            );
            adImage = (ImageView)itemView.findViewById(R.id.ad_image);
            adContainer = itemView.findViewById(R.id.ad_container);

            itemView.findViewById(R.id.btn_more).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!loadingMore) {
                        loadingMore = true;
                        loadGlobalVideos();
                    }
                }
            });
            itemView.findViewById(R.id.txt_type_name).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AnalyticsUtil.logEvent(getActivity(), "click_global_recommend_more", "");
                }
            });
            adImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reads globalAd at click time; a null ad is ignored by onAdClick.
                    onAdClick(globalAd);
                }
            });
        }

        /**
         * Fetches recent videos and, on success, puts them in place of the global list through
         * updateGlobalVideos, which redraws the whole list and so rebinds this holder with the new
         * videos.
         */
        void loadGlobalVideos() {
            ApiHolder.getVideoApi().getRecentVideos(new ApiCallback2<VideoApiResultWrapper<ArrayList<VideoSimpleInfo>>>() {
                @Override
                public boolean isCanceled() {
                    return !isAdded();
                }

                @Override
                public void onApiSuccess(VideoApiResultWrapper<ArrayList<VideoSimpleInfo>> result) {
                    showGlobalVideos(result);
                }

                public void showGlobalVideos(VideoApiResultWrapper<ArrayList<VideoSimpleInfo>> result) {
                    if (!isAdded()) {
                        return;
                    }
                    updateGlobalVideos(result.items);
                    loadingMore = false;
                }

                @Override
                public void onApiFailure(int errorCode, String errorMessage) {
                    if (!isAdded()) {
                        return;
                    }
                    loadingMore = false;
                }
            });
        }

        /**
         * Sizes and fills the grid, then shows the ad strip only when globalAd is set; a user stat
         * is recorded on every bind that shows the ad, so each rebind of the row records it again.
         */
        public void bind(ArrayList<VideoSimpleInfo> globalVideos) {
            videosSection.bindVideos(globalVideos);

            if (globalAd == null) {
                adContainer.setVisibility(View.GONE);
            } else {
                GameUtils.recordUserStat(getActivity(), 1, globalAd.getId(), 300, 1, null);
                adContainer.setVisibility(View.VISIBLE);
                if ((globalAd != null) && !TextUtils.isEmpty(globalAd.getImgUrl())) {
                    ImageLoader.loadImage(getActivity(), globalAd.getImgUrl(), adImage, true);
                }
            }
        }
    }


    /**
     * Wraps one nested two-column grid: the constructor sets its layout manager, adapter, spacing
     * and per-row height, and bindVideos supplies the list and resizes the grid to fit it. Grid
     * cells read the videos field at bind time and at click time.
     */
    class VideoGridSection {
        int itemHeight;
        String clickTag;
        GridAdapter gridAdapter;
        RecyclerView recyclerView;
        ArrayList<VideoSimpleInfo> videos;

        public VideoGridSection(RecyclerView recyclerView, String clickTag) {

            this.recyclerView = recyclerView;
            this.clickTag = clickTag;

            this.recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 2));
            gridAdapter = new GridAdapter();
            this.recyclerView.setAdapter(gridAdapter);

            final int spacing = DensityUtil.dpToPx(getActivity(), 6);

            this.recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
                @Override
                public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                    // Adds half the spacing on inner sides only, so columns are spacing apart with
                    // no outer gap, and rows get half spacing above and below except the first
                    // row's top and the last row's bottom. Example: 5 items give rowCount (5 + 1)
                    // / 2 = 3; item 4 is row 2, the last row, in the left column, so it gets top
                    // spacing/2, right spacing/2 and bottom 0.
                    int position = parent.getChildAdapterPosition(view);
                    int adapterItemCount = parent.getAdapter().getItemCount();
                    int row = position / 2;
                    int rowCount = (adapterItemCount + 1) / 2;

                    int paddingTop = (row == 0) ? 0 : (spacing / 2);
                    int paddingBottom = (row == (rowCount - 1)) ? 0 : (spacing / 2);

                    if (position % 2 == 0) {
                        outRect.set(0, paddingTop, spacing / 2, paddingBottom);
                    } else {
                        outRect.set(spacing / 2, paddingTop, 0, paddingBottom);
                    }
                }
            });

            // Estimated height of one grid row: half the screen width after padding and gap,
            // divided by the 1.6 width-to-height ratio of the cover, plus 73 dp for the text, with
            // 0.5 added so the int cast rounds. Example: on a 1080 px screen where 6 dp is 18 px
            // and 73 dp is 219 px, (1080 - 36 - 18) / 2 / 1.6 + 219 + 0.5 = 540.1, so 540.
            itemHeight = (int)((DensityUtil.getScreenWidth(getActivity())
                - DensityUtil.dpToPx(getActivity(), 6) * 2 // 左右padding
                - spacing // 两个item间的间距
                ) / 2
                    / 1.6f // 宽高比
                + DensityUtil.dpToPx(getActivity(), 73) + 0.5f
            ); // item 文字部分的高度

        }

        public void bindVideos(ArrayList<VideoSimpleInfo> videos) {
            int itemCount = (videos == null) ? 0 : videos.size();
            // Adding one before halving rounds the row count up: 5 videos give 6 / 2 = 3 rows, 4
            // videos give 5 / 2 = 2.
            itemCount += 1; // 行数向上取整
            int rowCount = itemCount / 2;
            // Height is rows times itemHeight, plus 10 dp between rows, plus 5 px; 3 rows give 3 *
            // itemHeight + 2 * dpToPx(10) + 5. A null or empty list gives 0 rows and a height of
            // 5.
            int actualHeight = itemHeight * rowCount + (Math.max(0, rowCount - 1)) * DensityUtil.dpToPx(getActivity(), 10) + 5;

            // The computed height is written into the grid's layout params, so the grid takes that
            // height whatever its children measure.
            ViewGroup.LayoutParams params = recyclerView.getLayoutParams();
            params.height = actualHeight;
            recyclerView.setLayoutParams(params);

            // The list is stored after the resize, and notifyDataSetChanged makes the grid adapter
            // read the new list.
            this.videos = videos;
            gridAdapter.notifyDataSetChanged();
        }

        class GridAdapter extends RecyclerView.Adapter {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return createGridHolder(parent, viewType);
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                bindGridItem((GridItemHolder) holder, position);
            }

            public GridItemHolder createGridHolder(ViewGroup parent, int viewType) {
                View view = LayoutInflater.from(parent.getContext()).inflate(
                        R.layout.item_grid_video_headline,
                        parent,
                        false
                );
                return new GridItemHolder(view);
            }

            public void bindGridItem(GridItemHolder holder, int position) {
                holder.bind(videos.get(position));
            }

            @Override
            public int getItemCount() {
                return videos != null ? videos.size() : 0;
            }
        }

        class GridItemHolder extends RecyclerView.ViewHolder {
            ImageView coverImage;
            TextView titleView;
            TextView viewersView;
            TextView commentsView;

            public GridItemHolder(View itemView) {
                super(itemView);

                coverImage = (ImageView)itemView.findViewById(R.id.img_video_cover);
                titleView = (TextView)itemView.findViewById(R.id.txt_video_title);
                viewersView = (TextView)itemView.findViewById(R.id.txt_video_viewers);
                commentsView = (TextView)itemView.findViewById(R.id.txt_video_comments);


                // The tapped video is taken from the section's current list by adapter position at
                // click time, so the click follows later rebinds of the section.
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AnalyticsUtil.logEvent(getActivity(), clickTag, "");
                        openVideo(videos.get(getAdapterPosition()));
                    }
                });
            }

            /**
             * Counts are cast to int before formatting; a missing cover is replaced by a
             * transparent drawable so a reused cell drops its old image.
             */
            public void bind(VideoSimpleInfo video) {
                if (!TextUtils.isEmpty(video.coverImage)) {
                    ImageLoader.loadImage(getActivity(), video.coverImage, coverImage, true);
                } else {
                    coverImage.setImageDrawable(new ColorDrawable(0));
                }
                titleView.setText(video.title);
                viewersView.setText(GameUtils.formatCount((int) video.statPv.totalCount, "%s"));
                commentsView.setText(GameUtils.formatCount((int)video.commentCounts, "%s"));
            }
        }
    }

    class ClassifiedViewHolder extends RecyclerView.ViewHolder {
        VideoGridSection videosSection;
        TextView typeNameView;
        /**
         * Set on each bind and read by both click listeners, which log the type's name and open
         * the newest-videos screen for its id.
         */
        VideoHeadlineListResult.ClassifiedVideos classified;

        public ClassifiedViewHolder(View itemView) {
            super(itemView);

            typeNameView = (TextView) itemView.findViewById(R.id.txt_type_name);
            videosSection = new VideoGridSection(
                    (RecyclerView)itemView.findViewById(R.id.videos_area),
                    "click_classified_recommend_item"
            );

            itemView.findViewById(R.id.btn_more).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AnalyticsUtil.logEvent(getActivity(), "click_classified_recommend_more|" + classified.videoType.getName(), "");
                    openNewestVideos(classified.videoType.getId());
                }
            });

            itemView.findViewById(R.id.txt_type_name).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AnalyticsUtil.logEvent(getActivity(), "click_classified_recommend_more|" + classified.videoType.getName(), "");
                    openNewestVideos(classified.videoType.getId());
                }
            });
        }

        public void bind(VideoHeadlineListResult.ClassifiedVideos classified) {
            this.classified = classified;
            typeNameView.setText(classified.videoType.getName());
            videosSection.bindVideos(classified.items);
        }
    }

    void openNewestVideos(int typeId) {
        NewestVideosActivity.start(getActivity(), typeId);
    }

    /**
     * Unlike the grid rows, the ad row loads its image once when created and is not rebound in
     * onBindViewHolder; the click reads footerAd at tap time.
     */
    class AdViewHolder extends RecyclerView.ViewHolder {

        public AdViewHolder(View itemView) {
            super(itemView);
            ImageView image = (ImageView)itemView.findViewById(R.id.ad_image);
            if (!TextUtils.isEmpty(footerAd.getImgUrl())) {
                ImageLoader.loadImage(getActivity(), footerAd.getImgUrl(), image, true);
            } else {
                image.setImageDrawable(new ColorDrawable(0));
            }
            image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onAdClick(footerAd);
                }
            });
        }
    }

    /**
     * Acts only for a non-null ad with a non-empty target URL: a stat is reported first, then the
     * URL is handed to CommonUtils.handleLink.
     */
    void onAdClick(AdInfo adInfo) {
        if ((adInfo != null) && !adInfo.getOrgUrl().equals("")) {
            GameUtils.reportStat(getActivity(), 2, adInfo.getId(), 300, 1);
            CommonUtils.handleLink(getActivity(), adInfo.getOrgUrl());
        }
    }

    class BannerViewHolder extends RecyclerView.ViewHolder {

        BannerAdapter bannerAdapter;
        AutoScrollViewPager bannerPager;
        LinearLayout dotContainer;

        public BannerViewHolder(View itemView) {
            super(itemView);


            bannerPager = (AutoScrollViewPager) itemView.findViewById(R.id.top_flipper);
            dotContainer = (LinearLayout) itemView.findViewById(R.id.ad_dot);

            // Each banner holder owns its own adapter and starts its own banner request in this
            // constructor; the callback passed to the adapter moves the focused dot to the index
            // it receives.
            bannerAdapter = new VideoBannerAdapter(getActivity(), "sp", bannerPager, new BannerClickCallback());

            bannerPager.setPageMargin(DensityUtil.dpToPx(getContext(), 9));
            bannerPager.setPageTransformer(true, new DepthPageTransformer());

            bannerPager.setAdapter(bannerAdapter);
            bannerPager.setInterval(4000);
            bannerPager.setCycle(true);
            bannerPager.setBorderAnimation(true);
            bannerPager.setStopScrollWhenTouch(true);
            bannerPager.setSlideBorderMode(1);
            // On success the ads go into the banner adapter and one dot per ad is built; on
            // failure the banner is left as it was.
            ApiHolder.getLoginApi().loadBanner(String.format("/ads/%d-0-1---.html", 204), new ApiCallback2<AdResult>() {
                @Override
                public boolean isCanceled() {
                    return !isAdded();
                }

                @Override
                public void onApiSuccess(AdResult result) {
                    showAds(result);
                }

                public void showAds(AdResult result) {
                    if (!isAdded()) {
                        return;
                    }

                    if (bannerAdapter != null && result!=null) {
                        bannerAdapter.setAds(result.getData());
                        // With more than one ad the pager is moved to item 1 instead of staying on
                        // item 0.
                        if (bannerPager!=null && result.getData()!=null && result.getData().size()>1) {
                            bannerPager.setCurrentItem(1);
                        }
                        buildDots(result.getData());// 设置点
                    }
                }

                @Override
                public void onApiFailure(int errorCode, String errorMessage) {
                    if (!isAdded()) {
                        return;
                    }
                }
            });

            // 附加到窗口时开始轮播，移出窗口时停止轮播
            bannerPager.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View v) {
                    bannerPager.startAutoScroll();
                }

                @Override
                public void onViewDetachedFromWindow(View v) {
                    bannerPager.stopAutoScroll();
                }
            });

        }

        /**
         * Resets every dot to the normal image, then marks the one at position as focused; a
         * position with no matching dot ends in the catch, leaving all dots normal.
         */
        void updateDots(int position) {
            try {
                if (dotContainer == null) {
                    return;
                }
                int childCount = dotContainer.getChildCount();
                if (childCount > 0) {
                    for (int i = 0; i < childCount; i++) {
                        ImageView v = (ImageView) dotContainer.getChildAt(i);
                        v.setImageResource(R.drawable.indicator_normal);
                    }
                    ((ImageView) dotContainer.getChildAt(position)).setImageResource(R.drawable.indicator_focus);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        /**
         * Replaces the dots with one ImageView per ad, the first one focused and each padded 4 dp
         * on both sides; a null or empty list keeps the existing dots.
         */
        void buildDots(List<AdInfo> ads) {
            if (dotContainer == null || ads == null || ads.size() <= 0) {
                return;
            }
            dotContainer.removeAllViews();
            ImageView iv;
            if (ads.size() > 0) {
                for (int i = 0; i < ads.size(); i++) {
                    iv = new ImageView(getActivity());
                    if (i == 0) {
                        iv.setImageResource(R.drawable.indicator_focus);
                    } else {
                        iv.setImageResource(R.drawable.indicator_normal);
                    }
                    iv.setPadding(
                            ContributeUtil.dpToPx(getActivity(), 4),
                            0,
                            ContributeUtil.dpToPx(getActivity(), 4),
                            0
                    );
                    dotContainer.addView(iv);
                }
            }
        }

            /**
             * Reads the string form of the first parameter as an integer and hands it to
             * updateDots as the index of the dot to focus.
             */
            class BannerClickCallback implements Executable {

                @Override
                public void execute(Object... params) {
                    if (params != null) {
                        Integer i = Integer.valueOf(params[0].toString());
                        if (i != null) {
                            updateDots(i);
                        }
                    }

                }
            }
        }

    /**
     * A non-zero videoFlag opens the video detail screen by id; 0 opens the article detail through
     * HeadlineHandler, with the id narrowed to int and the type id passed both as a number and
     * through CommonUtils.toCodeString.
     */
    void openVideo(VideoSimpleInfo video) {
        if (video.videoFlag != 0) {
            VideoDetailActivity.start(getActivity(), video.id);
        } else {
            HeadlineHandler.getInstance().toArticleDetail(
                    getActivity(),
                    (int)video.id,
                    video.title,
                    video.coverImage,
                    video.typeId,
                    CommonUtils.toCodeString(video.typeId)
            );
        }
    }


    @Override
    public void onRefresh() {
        loadHeadlines(true);
    }
}
