/*
 * Shows a two-column grid of video collections that loads from the video API one page at a time
 * and appends each page when the user scrolls to the last item. onCreate sets up the grid, its
 * spacing and a scroll listener, then asks for the first page. loadVideos uses isLoading and
 * isEnded so that only one request runs at a time and none runs after the list has ended. The
 * adapter and view holder read the shared collections list directly. Tapping an item opens a video
 * or article detail screen.
 */
package com.dallevex.sylavio.activity.video;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dallevex.sylavio.R;
import com.dallevex.sylavio.activity.base.BaseActionBarActivity;
import com.dallevex.sylavio.activity.headlines.HeadlineHandler;
import com.sylavio.app.api.ApiHolder;
import com.sylavio.app.util.CommonUtils;
import com.sylavio.app.util.GameUtils;
import com.sylavio.app.util.ImageLoader;
import com.sylavio.core.api.ApiCallback2;
import com.sylavio.model.entity.video.VideoGroupInfo;
import com.sylavio.model.entity.video.VideoSimpleInfo;
import com.sylavio.model.result.VideoApiResultWrapper;
import com.sylavio.util.AnalyticsUtil;
import com.sylavio.util.DensityUtil;

import java.util.ArrayList;

public class VideoCollectionListActivity extends BaseActionBarActivity {

    RecyclerView recyclerView;

    CollectionAdapter adapter;

    Context context;

    /**
     * The adapter reads this list, and its size also sets which page is requested next.
     */
    final ArrayList<VideoGroupInfo> collections = new ArrayList<>();

    /**
     * Set before each request and cleared in both callbacks, so repeated scroll events during a
     * request don't start a second one.
     */
    boolean isLoading = false;

    /**
     * Becomes true once a page comes back empty or with fewer than 12 items, and after that
     * loadVideos does nothing.
     */
    boolean isEnded = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_video_collection_list);

        // Cleared in onDestroy, so the API callbacks can tell the screen is gone.
        context = this;

        setActionBarTitle("合辑");

        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new GridLayoutManager(this, 2));
        recyclerView.setAdapter(adapter = new CollectionAdapter());

        final int spacing = DensityUtil.dpToPx(this, 10);

        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {

            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                // Example with spacing of 10px: position 4 gives column 0, so the item gets 0 left
                // and 5 right; position 5 gets 5 left and 0 right. Each item gets 5 top and
                // bottom, so rows end up 10px apart. The modulo matches the span count of 2.
                int position = parent.getChildAdapterPosition(view);
                int column = position % 2;
                if (column == 0) {
                    outRect.set(0, spacing / 2, spacing / 2, spacing / 2);
                } else {
                    outRect.set(spacing / 2, spacing / 2, 0, spacing / 2);
                }
            }
        });

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView rv, int dx, int dy) {

                GridLayoutManager lm = (GridLayoutManager) recyclerView.getLayoutManager();
                // This check runs on every scroll event while the last item is visible; the flags
                // in loadVideos filter out the repeats.
                if (lm.findLastVisibleItemPosition() == collections.size() - 1) {
                    loadVideos();
                }
            }
        });

        loadVideos();
    }

    void loadVideos() {

        if (!isLoading && !isEnded) {

            isLoading = true;

            // pages hold 12 items, numbered from 1
            int page = collections.size() / 12 + 1;

            ApiHolder.getVideoApi().getVideoGroups(page, 12, 0L, new ApiCallback2<VideoApiResultWrapper<ArrayList<VideoGroupInfo>>>() {

                @Override
                public void onApiSuccess(VideoApiResultWrapper<ArrayList<VideoGroupInfo>> result) {

                    // Once onDestroy has run, the result is dropped and isLoading is left
                    // unchanged.
                    if (context != null) {

                        isLoading = false;

                        if (result.items != null && !result.items.isEmpty()) {

                            // Saved before appending so the insert notice covers exactly the new
                            // rows.
                            int start = collections.size();

                            collections.addAll(result.items);

                            adapter.notifyItemRangeInserted(start, result.items.size());

                            // A page with fewer than 12 items is taken as the last one.
                            if (result.items.size() < 12) {
                                isEnded = true;
                            }
                        } else {
                            isEnded = true;
                        }
                    }
                }

                @Override
                public boolean isCanceled() {
                    // The callback counts as canceled once the activity is finishing.
                    return isFinishing();
                }

                @Override
                public void onApiFailure(int code, String msg) {
                    // Only the flag is reset, so the next scroll to the end requests the same page
                    // again.
                    if (context != null)
                        isLoading = false;
                }
            });
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        context = null;
    }

    class CollectionAdapter extends RecyclerView.Adapter<CollectionViewHolder> {

        @Override
        public CollectionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            LayoutInflater inflater = LayoutInflater.from(VideoCollectionListActivity.this);
            return new CollectionViewHolder(inflater.inflate(R.layout.item_grid_video_headline, parent, false));
        }

        @Override
        public void onBindViewHolder(CollectionViewHolder holder, int position) {
            holder.bind(collections.get(position));
        }

        @Override
        public int getItemCount() {
            return collections.size();
        }
    }

    class CollectionViewHolder extends RecyclerView.ViewHolder {

        TextView videoCountText;

        ImageView coverView;

        TextView titleText;

        TextView viewersText;

        TextView commentsText;

        public CollectionViewHolder(View itemView) {

            super(itemView);

            coverView = (ImageView) itemView.findViewById(R.id.img_video_cover);
            titleText = (TextView) itemView.findViewById(R.id.txt_video_title);
            viewersText = (TextView) itemView.findViewById(R.id.txt_video_viewers);
            commentsText = (TextView) itemView.findViewById(R.id.txt_video_comments);
            videoCountText = (TextView) itemView.findViewById(R.id.txt_video_count);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The position is read when the tap happens, not captured in bind, so it
                    // matches the holder's current row.
                    VideoGroupInfo group = collections.get(getAdapterPosition());
                    VideoSimpleInfo video = group.article;
                    // Collections with no article do nothing when tapped, and nothing is logged.
                    if (video != null) {
                        // 点击
                        AnalyticsUtil.logEvent(VideoCollectionListActivity.this,
                                "click_video_collections_item|" + collections.get(getAdapterPosition()).id,
                                "");

                        // A nonzero videoFlag opens the video screen with both video and group
                        // ids. Otherwise the item opens as an article, with its id cast to int.
                        if (video.videoFlag != 0) {
                            VideoDetailActivity.start(VideoCollectionListActivity.this, video.id, group.id);
                        } else {
                            HeadlineHandler.getInstance().toArticleDetail(VideoCollectionListActivity.this,
                                    (int) video.id, video.title, video.coverImage, video.typeId,
                                    CommonUtils.toCodeString(video.typeId));
                        }
                    }
                }
            });
        }

        void bind(VideoGroupInfo collection) {

            // With no cover URL, a transparent drawable replaces any image left over from a
            // recycled row.
            if (!TextUtils.isEmpty(collection.coverImage))
                ImageLoader.loadImage(VideoCollectionListActivity.this, collection.coverImage, coverView, true);
            else
                coverView.setImageDrawable(new ColorDrawable(0));
            titleText.setText(collection.name);
            viewersText.setText(GameUtils.formatCount((int) collection.pvCounts, "%s"));
            commentsText.setText(GameUtils.formatCount((int) collection.commentCounts, "%s"));
            videoCountText.setText(String.format("共%d集", collection.videoCounts));

            // The title colour is set in both branches because holders are reused, so a row shown
            // as already played must be reset for the next collection.
            if (PlayHistoryManager.getInstance().isRecorded(collection.id)) {
                titleText.setTextColor(getResources().getColor(R.color.headline_list_item_title_color_marked_read));
            } else {
                titleText.setTextColor(getResources().getColor(R.color.headline_list_item_title_color));
            }
        }
    }
}
