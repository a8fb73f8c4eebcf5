/*
 * Shows one video group as a list that grows page by page while the user scrolls, with a title
 * giving the group's video count and a close button. The host activity, if it implements Listener,
 * receives both the picked video and the close request. Items handed in through the arguments
 * count as pages already loaded, so loading continues from the page after them. The ListView's
 * adapter and the fragment share the same items list, and each new page is appended to it before
 * the adapter is told to refresh.
 */
package com.dallevex.sylavio.activity.video;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.dallevex.sylavio.R;
import com.dallevex.sylavio.activity.base.BaseFragment;
import com.sylavio.app.api.ApiHolder;
import com.sylavio.core.api.ApiCallback2;
import com.sylavio.model.entity.video.VideoGroupInfo;
import com.sylavio.model.entity.video.VideoGroupItemInfo;
import com.sylavio.model.entity.video.VideoSimpleInfo;
import com.sylavio.model.result.VideoApiResultWrapper;

import java.util.ArrayList;

public class VideoGroupFragment extends BaseFragment {

    VideoGroupInfo groupInfo;
    ArrayList<VideoGroupItemInfo> items = new ArrayList<VideoGroupItemInfo>();
    ListView listView;
    TextView titleView;
    long currentVideoId;
    Listener listener;

    /**
     * pageIndex is always the next page to request, and pageSize also decides when a short page
     * ends the list.
     */
    int pageIndex = 1, pageSize;
    boolean loading = false, finished = false;

    public static VideoGroupFragment newInstance(long currentVideoId, VideoGroupInfo groupInfo,
                                                 ArrayList<VideoGroupItemInfo> infos, int pageSize, int pageIndex) {
        VideoGroupFragment fragment = new VideoGroupFragment();
        Bundle bundle = new Bundle();
        bundle.putLong("EXTRA_CURRENT_VIDEO_ID", currentVideoId);
        bundle.putSerializable("EXTRA_VIDEO_GROUP_INFO", groupInfo);
        bundle.putSerializable("EXTRA_VIDEO_GROUP_ITEMS", infos);
        bundle.putInt("EXTRA_PAGE_SIZE", pageSize);
        bundle.putInt("EXTRA_PAGE_INDEX", pageIndex);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        groupInfo = (VideoGroupInfo) bundle.getSerializable("EXTRA_VIDEO_GROUP_INFO");
        ArrayList<VideoGroupItemInfo> infos = (ArrayList<VideoGroupItemInfo>) bundle.getSerializable("EXTRA_VIDEO_GROUP_ITEMS");
        pageSize = bundle.getInt("EXTRA_PAGE_SIZE", 1);
        currentVideoId = bundle.getLong("EXTRA_CURRENT_VIDEO_ID", 0);
        // Passing page index 2 with its items shows those items and makes the next request page 3;
        // an index of 0 or below, or no index, starts at page 1 and ignores any items passed in.
        pageIndex = bundle.getInt("EXTRA_PAGE_INDEX", -1);
        if (pageIndex > 0) {
            pageIndex++;
            if (infos != null)
                items.addAll(infos);
        } else pageIndex = 1;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof Listener)
            listener = (Listener) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_more_group_videos, container, false);
        listView = (ListView) view.findViewById(R.id.list_group_videos);
        listView.setAdapter(new VideoGroupAdapter(currentVideoId, items));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions map straight into items because the adapter was built on this same
                // list.
                onVideoSelected(items.get(position).article);
            }
        });
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // With 20 items, 10 of them visible from position 9 gives 19 >= 19 and a load;
                // with no items the bound is -1, so the first scroll callback starts the initial
                // load.
                if (firstVisibleItem + visibleItemCount >= items.size() - 1) {
                    loadNextPage();
                }
            }
        });
        titleView = (TextView) view.findViewById(R.id.txt_title);
        // A missing group shows a count of 0 in the title.
        titleView.setText(String.format(getString(R.string.label_gather_group_videos_format),
                groupInfo != null ? groupInfo.videoCounts : 0));
        view.findViewById(R.id.img_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null)
                    listener.onCloseRequested(VideoGroupFragment.this);
            }
        });
        return view;
    }

    void onVideoSelected(VideoSimpleInfo info) {
        if(listener != null) {
            // The group id is sent with the video so the host knows which group the choice came
            // from.
            listener.onGatherVideoSelected(info, groupInfo.id);
        }
    }



    /**
     * finished and loading allow at most one request in flight and none after the last page.
     * pageIndex advances when a page arrives, so after a failure the next call asks for the same
     * page again.
     */
    void loadNextPage() {
        if(finished) return;
        if(loading) return;
        loading = true;
        // The page size is captured when the request is sent, so the short-page check below
        // compares against what was asked for.
        final int requestedPageSize = pageSize;
        ApiHolder.getVideoApi().getGroupItems(groupInfo.id, pageIndex,pageSize, 0L, new ApiCallback2() {
            @Override
            public void onApiSuccess(Object o) {
                onPageLoaded((VideoApiResultWrapper<ArrayList<VideoGroupItemInfo>>) o);
            }

            @Override
            public boolean isCanceled() {
                return !isAdded();
            }

            void onPageLoaded(VideoApiResultWrapper<ArrayList<VideoGroupItemInfo>> apiResult) {
                loading = false;
                pageIndex++;

                // An empty or missing page marks the end and adds nothing.
                if (apiResult.items == null || apiResult.items.isEmpty()) {
                    finished = true;
                    return;
                }

                // With pageSize 20 and 12 items returned, those 12 are still appended, but no
                // further request is made.
                if(apiResult.items.size() < requestedPageSize) {
                    finished = true;
                }

                items.addAll(apiResult.items);

                ((VideoGroupAdapter) listView.getAdapter()).setVideoList(items);
            }

            @Override
            public void onApiFailure(int i, String s) {
                // The page index is left unchanged here, so the next scroll asks for the same page
                // again.
                loading = false;
            }
        });
    }

    public interface Listener {
        void onGatherVideoSelected(VideoSimpleInfo info, long groupId);

        void onCloseRequested(VideoGroupFragment fragment);
    }
}
