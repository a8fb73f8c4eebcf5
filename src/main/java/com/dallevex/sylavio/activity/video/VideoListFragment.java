/*
 * Shows a pull-to-refresh list of videos for one sub-type given in the arguments. A ListController
 * drives the paging: each page it asks for goes to loadPage, which calls the video list API for 20
 * items and reports back through the controller's callback as a single group, or with no groups
 * when the page is empty or the request fails.
 */
package com.dallevex.sylavio.activity.video;

import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dallevex.sylavio.R;
import com.dallevex.sylavio.activity.base.BaseFragment;
import com.dallevex.sylavio.activity.list.ListController;
import com.sylavio.app.api.ApiHolder;
import com.sylavio.app.widget.pulltorefresh.PullToRefreshListView;
import com.sylavio.core.api.ApiCallback2;
import com.sylavio.model.entity.video.VideoSimpleInfo;
import com.sylavio.model.result.VideoApiResultWrapper;

import java.util.ArrayList;
import java.util.List;

public class VideoListFragment extends BaseFragment {
    /**
     * Created in onActivityCreated, because it needs both the activity and the inflated list view.
     */
    ListController pager;

    private int subType;

    public static VideoListFragment newInstance(int subType) {
        Bundle data = new Bundle();
        data.putInt("extra_sub_type", subType);
        VideoListFragment fragment = new VideoListFragment();
        fragment.setArguments(data);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.resource_list_page, null);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The sub-type is read before the controller is built, because loadPage sends it with
        // every request.
        subType = getArguments().getInt("extra_sub_type");
        PullToRefreshListView listView = (PullToRefreshListView) getView().findViewById(R.id.list);
        assert listView != null;
        listView.getrefreshableView().setBackgroundColor(Color.parseColor("#ffffff"));
        // loadData is routed to loadPage with the same page number and callback, so the
        // controller's page numbers reach the API unchanged.
        pager = new ListController(getActivity(), listView) {

            @Override
            public void loadData(int page, LoadCallback callback) {
                loadPage(page, callback);
            }
        }.onCreate().withGroupDisabled(true).refresh(true);
    }

    private void loadPage(final int page, final ListController.LoadCallback callback) {
        // Every page requests 20 items of this fragment's sub-type.
        ApiHolder.getVideoApi().getVideoList(subType, page, 20, 0L, new ApiCallback2() {
            @Override
            public void onApiSuccess(Object o) {
                onItemsLoaded((VideoApiResultWrapper<ArrayList<VideoSimpleInfo>>) o);
            }

            @Override
            public boolean isCanceled() {
                return !isAdded();
            }

            void onItemsLoaded(VideoApiResultWrapper<ArrayList<VideoSimpleInfo>> apiResult) {
                // A missing or empty result is reported with the first flag true, the second flag
                // true and no groups, while a non-empty page is wrapped into one group with the
                // second flag false.
                if (apiResult == null || apiResult.items == null || apiResult.items.size() <= 0) {
                    callback.onLoaded(true, true, page, null);
                } else {
                    List<ListController.ItemGroup> groups = new ArrayList<ListController.ItemGroup>();
                    ListController.ItemGroup group = new ListController.ItemGroup();
                    group.items = new ArrayList<>();
                    group.items.addAll(apiResult.items);
                    groups.add(group);
                    callback.onLoaded(true, false, page, groups);
                }
            }

            @Override
            public void onApiFailure(int i, String s) {
                // A failure is reported with the first flag false and no groups, under the page
                // number that was asked for.
                callback.onLoaded(false, true, page, null);
            }
        });
    }
}
