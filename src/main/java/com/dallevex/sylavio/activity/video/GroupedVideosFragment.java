/*
 * Shows three strips for the video group that contains the current video: a horizontally paged
 * "gather" list, a six-column grid of selected videos ordered by orderNum, and a horizontal index
 * list. The host pushes data in through showGatherGroup, showSelectedVideos and showIndexVideos
 * after onCreateView has built the views and adapters. Each show call hides its container when it
 * gets no items and scrolls to the entry whose article id equals currentVideoId. The gather list
 * holds a window of consecutive pages and grows at either end through loadPage as the user
 * scrolls. gatherGeneration makes late replies for an earlier group be ignored, and taps and
 * appended pages go to the activity through GroupedVideosListener.
 */
package com.dallevex.sylavio.activity.video;

import android.app.Activity;
import android.graphics.Color;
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
import android.widget.ImageView;
import android.widget.TextView;

import com.dallevex.sylavio.R;
import com.dallevex.sylavio.activity.base.BaseFragment;
import com.sylavio.app.api.ApiHolder;
import com.sylavio.app.util.ImageLoader;
import com.sylavio.core.api.ApiCallback2;
import com.sylavio.model.entity.video.GatherGroupedVideo;
import com.sylavio.model.entity.video.VideoDetail;
import com.sylavio.model.entity.video.VideoGroupInfo;
import com.sylavio.model.entity.video.VideoGroupItemInfo;
import com.sylavio.model.entity.video.VideoSimpleInfo;
import com.sylavio.model.result.VideoApiResultWrapper;
import com.sylavio.util.AnalyticsUtil;
import com.sylavio.util.DensityUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class GroupedVideosFragment extends BaseFragment {

    View gatherContainer;
    View selectContainer;
    View indexContainer;

    RecyclerView gatherList;
    RecyclerView selectedGrid;
    RecyclerView indexList;
    TextView gatherTitle;
    TextView selectTitle;

    GatherVideoAdapter gatherAdapter;
    SelectedVideoAdapter selectedAdapter;
    IndexVideoAdapter indexAdapter;
    VideoGroupInfo groupInfo;
    /**
     * Final so GatherVideoAdapter always reads the same list; it is cleared and refilled in place
     * and holds the pages startPageIndex through endPageIndex in order.
     */
    final ArrayList<VideoGroupItemInfo> gatherVideos = new ArrayList<>();
    /**
     * Kept by reference to the caller's list, which showSelectedVideos sorts in place.
     */
    ArrayList<VideoGroupItemInfo> selectedVideos;
    ArrayList<VideoGroupItemInfo> indexVideos;
    /**
     * Compared with article.id to highlight items and choose the scroll target; 0 until
     * setCurrentVideoId is called.
     */
    long currentVideoId = 0;
    /**
     * Lets only one loadPage request run at a time; the request's callbacks clear it, and
     * showGatherGroup resets it.
     */
    boolean loadingMore = false;
    /**
     * Inclusive range of loaded page indexes; pages are numbered from 1, and pageSize is the item
     * count asked for per request.
     */
    private int pageSize, startPageIndex, endPageIndex;
    /**
     * Only ever set while pageInfo is null, when the page count is unknown and a short page, an
     * empty page or a failure marks the end.
     */
    private boolean noMoreData = false;
    private VideoDetail.Page pageInfo;
    /**
     * Incremented by every showGatherGroup call; loadPage captures it so that replies for an
     * earlier group are dropped.
     */
    private int gatherGeneration;
    /**
     * Cell width of the selected grid, computed in initSelectedGrid and used by showSelectedVideos
     * to size the grid.
     */
    int itemWidth;

    /**
     * Only stores the id; no list is rebound, so highlights change on the next show call or bind.
     */
    public void setCurrentVideoId(long videoId) {
        currentVideoId = videoId;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The listener is set only when the activity implements the interface; otherwise every
        // notification below is dropped.
        if (activity instanceof GroupedVideosListener) listener = (GroupedVideosListener) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    GroupedVideosListener listener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_video_collection, container, false);
        gatherContainer = view.findViewById(R.id.gather_group_videos_container);
        selectContainer = view.findViewById(R.id.select_group_videos_container);
        indexContainer = view.findViewById(R.id.index_group_videos_container);

        gatherList = (RecyclerView) view.findViewById(R.id.list_gather_group_videos);
        selectedGrid = (RecyclerView) view.findViewById(R.id.grid_selected_group_videos);
        indexList = (RecyclerView) view.findViewById(R.id.list_index_group_videos);
        gatherTitle = (TextView) view.findViewById(R.id.txt_gather_grouped_videos_title);
        selectTitle = (TextView) view.findViewById(R.id.txt_select_group_videos_title);

        view.findViewById(R.id.txt_view_more_videos).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onMoreClicked();
            }
        });

        // Adapters are created here, so the show methods and loadPage can run only after
        // onCreateView.
        initGatherList();
        initSelectedGrid();
        initIndexList();
        // Every container stays hidden until a show call supplies items.
        gatherContainer.setVisibility(View.GONE);
        selectContainer.setVisibility(View.GONE);
        indexContainer.setVisibility(View.GONE);

        return view;
    }

    public void showGatherGroup(GatherGroupedVideo videos, VideoDetail.Page pageInfo) {

        // Views and adapters may not exist yet, or may be gone, when the fragment is not added.
        if (!isAdded()) return;

        groupInfo = null;
        loadingMore = false;
        noMoreData = false;
        // A loadPage reply still in flight compares its captured generation with this one and
        // returns without touching the new list.
        gatherGeneration++;
        gatherVideos.clear();

        // An empty or incomplete payload hides the strip and leaves groupInfo null.
        if (videos == null || videos.group == null || videos.items == null || videos.items.isEmpty()) {
            gatherContainer.setVisibility(View.GONE);
        } else {
            gatherContainer.setVisibility(View.VISIBLE);
            groupInfo = videos.group;
            // With server paging the window starts at the given page; for example pageIndex 3
            // leaves pages 1 and 2 to load before it.
            if (pageInfo != null) {
                this.pageInfo = pageInfo;
                pageSize = pageInfo.pageSize;
                startPageIndex = endPageIndex = pageInfo.pageIndex;
            } else {
                this.pageInfo = null;
                // Without paging info, the delivered batch counts as page 1 and its size becomes
                // the page size, so 20 items mean later requests ask for 20.
                pageSize = videos.items.size();
                startPageIndex = endPageIndex = 1;
            }
            gatherVideos.addAll(videos.items);
            // Title is the group name followed by the group's total videoCounts, not the number
            // loaded so far.
            gatherTitle.setText(String.format("%s（共%d个）", groupInfo.name, groupInfo.videoCounts));
        }
        gatherAdapter.notifyDataSetChanged();

        int position = -1;
        for (int i = 0; i < gatherVideos.size(); i++) {
            VideoGroupItemInfo videoInfo = gatherVideos.get(i);
            if (videoInfo != null && videoInfo.article != null && videoInfo.article.id == currentVideoId) {
                position = i;
                break;
            }
        }
        if (position != -1) {
            gatherList.scrollToPosition(position);
        }

        // If the current video is among the first two items, or not found, and earlier pages
        // exist, the previous page is fetched at once so the user can scroll back; for example,
        // start page 3 with the current video at index 0 loads page 2 at the front.
        if (position < 2 && startPageIndex > 1) {
            loadPage(true);
        }
    }
    
    /**
     * Sorts in place by ascending orderNum; Collections.sort is stable, so items with equal
     * orderNum keep their order.
     */
    private static void sortByOrder(ArrayList<VideoGroupItemInfo> videos) {
        Collections.sort(videos, new Comparator<VideoGroupItemInfo>() {
            @Override
            public int compare(VideoGroupItemInfo lhs, VideoGroupItemInfo rhs) {
                if (lhs.orderNum < rhs.orderNum) return -1;
                if (lhs.orderNum > rhs.orderNum) return 1;
                return 0;
            }
        });
    }

    public void showSelectedVideos(VideoGroupInfo groupInfo, ArrayList<VideoGroupItemInfo> videos) {

        if (!isAdded()) return;

        // The caller's list is kept and reordered by sortByOrder.
        selectedVideos = videos;

        if (selectedVideos == null || selectedVideos.isEmpty()) {
            selectContainer.setVisibility(View.GONE);
        } else {
            sortByOrder(selectedVideos);
            selectContainer.setVisibility(View.VISIBLE);
            // rows of six cells, each row as tall as a cell plus its vertical spacing
            int gridHeight = (videos.size() + 5) / 6 *
                    (int)(itemWidth / 1.72f + DensityUtil.dpToPx(getActivity(), 5) * 2);
            // The grid gets an explicit height that fits every row, for example 13 videos give (13
            // + 5) / 6 = 3 rows, each itemWidth / 1.72 plus 10dp tall, the 5dp top and bottom
            // offsets from initSelectedGrid.
            ViewGroup.LayoutParams params = selectedGrid.getLayoutParams();
            params.height = gridHeight;
            selectedGrid.setLayoutParams(params);
            // Falls back to a fixed label when no group is given.
            if (groupInfo != null) {
                selectTitle.setText(groupInfo.name);
            } else {
                selectTitle.setText(R.string.label_selected_group_videos);
            }
        }

        selectedAdapter.notifyDataSetChanged();
    }

    public void showIndexVideos(ArrayList<VideoGroupItemInfo> videos) {

        if (!isAdded()) return;

        indexVideos = videos;

        if (indexVideos == null || indexVideos.isEmpty()) {
            indexContainer.setVisibility(View.GONE);
        } else {
            indexContainer.setVisibility(View.VISIBLE);
        }
        indexAdapter.notifyDataSetChanged();

        // A null list skips the scroll; an empty one loops zero times.
        if (indexVideos != null) {
            int position = -1;
            for (int i = 0; i < indexVideos.size(); i++) {
                VideoGroupItemInfo videoInfo = indexVideos.get(i);
                if (videoInfo != null && videoInfo.article != null && videoInfo.article.id == currentVideoId) {
                    position = i;
                    break;
                }
            }
            if (position != -1) {
                indexList.scrollToPosition(position);
            }
        }
    }

    /**
     * Forwards a selected-grid or index-list tap to the activity.
     */
    void notifyVideoSelected(VideoSimpleInfo video) {
        if (listener != null) listener.onVideoSelected(video);
    }

    /**
     * Forwards a gather-list tap together with the id of the group being shown.
     */
    void notifyGatherVideoSelected(VideoSimpleInfo video, long groupId) {
        if (listener != null) listener.onGatherVideoSelected(video, groupId);
    }

    void initGatherList() {
        gatherList.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
        gatherList.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                // Offsets are 10dp top and bottom and 5dp on each side, except that the first item
                // has no left offset.
                int pos = parent.getChildAdapterPosition(view);
                if (pos == 0) {
                    outRect.set(DensityUtil.dpToPx(getActivity(), 0), DensityUtil.dpToPx(getActivity(), 10),
                            DensityUtil.dpToPx(getActivity(), 5), DensityUtil.dpToPx(getActivity(), 10));
                } else if (pos == gatherVideos.size() - 1) {
                    //去掉右侧间隔
                    outRect.set(DensityUtil.dpToPx(getActivity(), 5), DensityUtil.dpToPx(getActivity(), 10),
                            DensityUtil.dpToPx(getActivity(),0), DensityUtil.dpToPx(getActivity(), 10));
                } else {
                    outRect.set(DensityUtil.dpToPx(getActivity(), 5), DensityUtil.dpToPx(getActivity(), 10),
                            DensityUtil.dpToPx(getActivity(),5), DensityUtil.dpToPx(getActivity(), 10));
                }
            }
        });
        gatherAdapter = new GatherVideoAdapter();
        gatherList.setAdapter(gatherAdapter);
        // Paging is driven by scrolling: reaching either end of the loaded window asks for the
        // neighbouring page.
        gatherList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                LinearLayoutManager lm = (LinearLayoutManager) gatherList.getLayoutManager();
                // The last item being visible loads the next page when the page count is unknown
                // or endPageIndex is below pageCount; otherwise the first item being visible loads
                // the previous page if startPageIndex is above 1. Each scroll event tries one
                // direction at most.
                if (lm.findLastVisibleItemPosition() >= gatherVideos.size() - 1) {
                    if (pageInfo == null || (pageInfo != null && endPageIndex < pageInfo.pageCount)) {
                        loadPage(false);
                    }
                } else if (lm.findFirstVisibleItemPosition() == 0 && startPageIndex > 1) {
                    loadPage(true);
                }
            }
        });
    }

    // loads the page before the first loaded one, or the page after the last loaded one
    void loadPage(final boolean previousPage) {
        // Stops only in the unknown-page-count case; with pageInfo set noMoreData stays false, so
        // pageCount in the scroll listener bounds forward loading instead.
        if (noMoreData && pageInfo == null) return;

        // A second scroll event during a request returns here instead of moving the window edge
        // again.
        if (loadingMore) return;
        loadingMore = true;

        // The window edge moves before the request is sent, and a failed request moves it back.
        int pageIndex = previousPage ? --startPageIndex : ++endPageIndex;
        // Captured so the callbacks can tell whether showGatherGroup has replaced the group since
        // the request was sent.
        final int generation = gatherGeneration;
        ApiHolder.getVideoApi().getGroupItems(groupInfo.id, pageIndex,
                pageSize, 0L, new ApiCallback2<VideoApiResultWrapper<ArrayList<VideoGroupItemInfo>>>
                        () {

                    @Override
                    public void onApiSuccess(final VideoApiResultWrapper<ArrayList<VideoGroupItemInfo>> reply) {
                        onVideosLoaded(reply);
                    }

                    // Reports the request as canceled once the fragment is no longer added.
                    @Override
                    public boolean isCanceled() {
                        return !isAdded();
                    }

                    public void onVideosLoaded(VideoApiResultWrapper<ArrayList<VideoGroupItemInfo>> reply) {
                        // showGatherGroup has already reset loadingMore for the new group, so
                        // returning here leaves no request marked as running.
                        if (!isAdded() || generation != gatherGeneration) return;

                        loadingMore = false;
                        if (reply.items != null && !reply.items.isEmpty()) {
                            int oldCount = gatherVideos.size();
                            // When the page count is unknown, a short page is taken as the last;
                            // for example pageSize 20 and a reply of 7 items end loading.
                            if (pageInfo == null && reply.items.size() < pageSize) {
                                noMoreData = true;
                            }
                            // Earlier pages go in at index 0 and later pages at the end, so the
                            // list stays in page order; range inserts rather than a full refresh
                            // keep the visible items where they are.
                            if (previousPage) {
                                gatherVideos.addAll(0, reply.items);
                                gatherAdapter.notifyItemRangeInserted(0, reply.items.size());
                            } else {
                                gatherVideos.addAll(reply.items);

                                // Only pages appended after the window are reported to the
                                // activity; pages inserted before it are not.
                                if (listener != null) {
                                    listener.onVideosAppended(reply.items);
                                }
                                gatherAdapter.notifyItemRangeInserted(oldCount, reply.items.size());
                            }
                        } else {
                            // An empty reply ends loading only when the page count is unknown.
                            if (pageInfo == null) {
                                noMoreData = true;
                            }
                        }
                    }

                    @Override
                    public void onApiFailure(int errCode, String message) {
                        if (!isAdded() || generation != gatherGeneration) return;

                        loadingMore = false;
                        // Undoes the edge move made before the request, so the same page is asked
                        // for again next time.
                        if (previousPage) startPageIndex++; else endPageIndex--;
                        if (pageInfo == null) {
                            noMoreData = true;
                        }
                    }
                });
    }

    /**
     * Screen width minus 14dp padding on each side and 3dp on both sides of each of six cells,
     * divided by 6; for example 1080px with 14dp as 42px and 3dp as 9px gives (1080 - 84 - 108) /
     * 6 = 148px.
     */
    void initSelectedGrid() {
        itemWidth = (DensityUtil.getScreenWidth(getActivity()) - DensityUtil.dpToPx(getActivity(),
                14) * 2 - DensityUtil.dpToPx(getActivity(), 3) * 2 * 6) / 6;

        // Six columns, matching the six cells assumed by itemWidth and by the row count in
        // showSelectedVideos.
        selectedGrid.setLayoutManager(new GridLayoutManager(getActivity(), 6));
        selectedGrid.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                // The 5dp top and bottom offsets are the spacing that the grid height formula in
                // showSelectedVideos adds to each row.
                outRect.set(DensityUtil.dpToPx(getActivity(), 3), DensityUtil.dpToPx(getActivity(), 5),
                        DensityUtil.dpToPx(getActivity(),3), DensityUtil.dpToPx(getActivity(), 5));
            }
        });
        selectedAdapter = new SelectedVideoAdapter();
        selectedGrid.setAdapter(selectedAdapter);
    }

    void initIndexList() {
        indexList.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
        // Every item gets 3dp on each side and 5dp top and bottom.
        indexList.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                outRect.set(DensityUtil.dpToPx(getActivity(), 3), DensityUtil.dpToPx(getActivity(), 5),
                        DensityUtil.dpToPx(getActivity(),3), DensityUtil.dpToPx(getActivity(), 5));
            }
        });
        indexAdapter = new IndexVideoAdapter();
        indexList.setAdapter(indexAdapter);
    }

    /**
     * When the window starts at page 1 the listener gets endPageIndex so it can continue after the
     * loaded pages; otherwise the loaded items do not begin at the first page and -1 is passed.
     * The list passed is gatherVideos itself.
     */
    void onMoreClicked() {
        if (listener != null) {
            if (startPageIndex <= 1) {
                listener.onMoreVideosRequested(groupInfo, pageSize, gatherVideos, endPageIndex);
            } else {
                listener.onMoreVideosRequested(groupInfo, pageSize, gatherVideos, -1);
            }
        }
    }

    /**
     * Reads gatherVideos directly, so every change to it must be followed by a notify call on this
     * adapter.
     */
    class GatherVideoAdapter extends RecyclerView.Adapter {
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindGatherHolder((GatherVideoHolder) holder, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createGatherHolder(parent, viewType);
        }

        public GatherVideoHolder createGatherHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            return new GatherVideoHolder(inflater.inflate(R.layout.item_list_gather_group_video,
                    parent, false));
        }

        public void bindGatherHolder(GatherVideoHolder holder, int position) {
            VideoGroupItemInfo videoInfo = gatherVideos.get(position);
            VideoSimpleInfo video = videoInfo.article;
            if (videoInfo != null && video != null) {
                // A non-empty alias name is shown in place of the video title.
                holder.titleText.setText(!TextUtils.isEmpty(videoInfo.aliasName) ? videoInfo.aliasName : video.title);
                if (!TextUtils.isEmpty(video.coverImage)) {
                    ImageLoader.loadImage(getActivity(), video.coverImage, holder.coverImage, true);
                } else {
                    // Items without a cover get a transparent drawable, so a recycled view does
                    // not keep the previous item's image.
                    holder.coverImage.setImageDrawable(new ColorDrawable(Color.TRANSPARENT));
                }
                // The selected state and the current-video flag both come from currentVideoId at
                // bind time.
                holder.itemView.setSelected(video.id == currentVideoId);
                holder.currentFlag.setVisibility(video.id == currentVideoId ? View.VISIBLE :
                        View.INVISIBLE);
            }
        }

        @Override
        public int getItemCount() {
            return gatherVideos != null ? gatherVideos.size() : 0;
        }
    }

    class GatherVideoHolder extends RecyclerView.ViewHolder {
        ImageView coverImage;
        TextView titleText;
        View currentFlag;

        public GatherVideoHolder(View itemView) {
            super(itemView);
            coverImage = (ImageView) itemView.findViewById(R.id.img_video_cover);
            titleText = (TextView) itemView.findViewById(R.id.txt_video_title);
            currentFlag = itemView.findViewById(R.id.img_current_video_flag);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The item is looked up by its adapter position at click time, so items
                    // inserted before it by a previous-page load are counted.
                    VideoGroupItemInfo videoInfo = gatherVideos.get(getAdapterPosition());
                    if (videoInfo != null && videoInfo.article != null) {
                        AnalyticsUtil.logEvent(getActivity(), "click_gather_grouped_videos_item", "");
                        notifyGatherVideoSelected(videoInfo.article, groupInfo.id);
                    }
                }
            });
        }
    }

    /**
     * Each cell shows only the item's orderNum and is marked selected when it is the current
     * video.
     */
    class SelectedVideoAdapter extends RecyclerView.Adapter {
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindSelectedHolder((SelectedVideoHolder) holder, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createSelectedHolder(parent, viewType);
        }

        public SelectedVideoHolder createSelectedHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            return new SelectedVideoHolder(inflater.inflate(R.layout.item_grid_selected_group_video, parent, false));
        }

        public void bindSelectedHolder(SelectedVideoHolder holder, int position) {
            VideoGroupItemInfo videoInfo = selectedVideos.get(position);
            if (videoInfo != null && videoInfo.article != null) {
                holder.indexText.setText(String.valueOf(videoInfo.orderNum));
                holder.itemView.setSelected(videoInfo.article.id == currentVideoId);
            }
        }

        @Override
        public int getItemCount() {
            return selectedVideos != null ? selectedVideos.size() : 0;
        }
    }

    class SelectedVideoHolder extends RecyclerView.ViewHolder {
        TextView indexText;

        public SelectedVideoHolder(View itemView) {
            super(itemView);
            indexText = (TextView) itemView.findViewById(R.id.txt_index);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Indexes the sorted list, so the position matches the orderNum shown in the
                    // cell.
                    VideoGroupItemInfo videoInfo = selectedVideos
                            .get(getAdapterPosition());
                    if (videoInfo != null && videoInfo.article != null) {
                        AnalyticsUtil.logEvent(getActivity(), "click_select_grouped_videos_item", "");
                        notifyVideoSelected(videoInfo.article);
                    }
                }
            });
        }
    }

    /**
     * Same binding as the gather list, over indexVideos.
     */
    class IndexVideoAdapter extends RecyclerView.Adapter {
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindIndexHolder((IndexVideoHolder) holder, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createIndexHolder(parent, viewType);
        }

        public IndexVideoHolder createIndexHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            return new IndexVideoHolder(inflater.inflate(R.layout.item_list_index_group_video,
                    parent, false));
        }

        public void bindIndexHolder(IndexVideoHolder holder, int position) {
            VideoGroupItemInfo videoInfo = indexVideos.get(position);
            VideoSimpleInfo video = videoInfo.article;
            if (videoInfo != null && video != null) {
                holder.titleText.setText(!TextUtils.isEmpty(videoInfo.aliasName) ? videoInfo.aliasName : video.title);
                if (!TextUtils.isEmpty(video.coverImage)) {
                    ImageLoader.loadImage(getActivity(), video.coverImage, holder.coverImage, true);
                } else {
                    holder.coverImage.setImageDrawable(new ColorDrawable(Color.TRANSPARENT));
                }
                holder.currentFlag.setVisibility(video.id == currentVideoId ? View.VISIBLE :
                        View.INVISIBLE);
                holder.itemView.setSelected(video.id == currentVideoId);
            }
        }

        @Override
        public int getItemCount() {
            return indexVideos != null ? indexVideos.size() : 0;
        }
    }

    class IndexVideoHolder extends RecyclerView.ViewHolder {
        ImageView coverImage;
        TextView titleText;
        View currentFlag;

        public IndexVideoHolder(View itemView) {
            super(itemView);
            coverImage = (ImageView) itemView.findViewById(R.id.img_video_cover);
            titleText = (TextView) itemView.findViewById(R.id.txt_video_title);
            currentFlag = itemView.findViewById(R.id.img_current_video_flag);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A tap is reported through onVideoSelected, without a group id, unlike the
                    // gather list.
                    VideoGroupItemInfo videoInfo = indexVideos.get(getAdapterPosition());
                    if (videoInfo != null && videoInfo.article != null) {
                        AnalyticsUtil.logEvent(getActivity(), "click_index_grouped_videos_item", "");
                        notifyVideoSelected(videoInfo.article);
                    }
                }
            });
        }
    }

    /**
     * Implemented by the hosting activity to receive taps, appended pages and requests for the
     * full group.
     */
    public interface GroupedVideosListener {
        void onGatherVideoSelected(VideoSimpleInfo video, long groupId);
        void onVideoSelected(VideoSimpleInfo video);
        void onVideosAppended(ArrayList<VideoGroupItemInfo> videos);
        /**
         * pageIndex is the last loaded page when the loaded items start at page 1, and -1
         * otherwise.
         */
        void onMoreVideosRequested(VideoGroupInfo groupInfo, int pageSize,
                                   ArrayList<VideoGroupItemInfo> videos, int pageIndex);
    }
}
