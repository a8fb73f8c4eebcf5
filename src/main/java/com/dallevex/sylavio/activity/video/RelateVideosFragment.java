/*
 * Shows a list of related videos with its height set to fit every row, and reports a tapped video
 * to the hosting activity when that activity implements RelateVideosListener. showVideos needs the
 * list and adapter built in onCreateView, so it must be called after the view exists.
 */
package com.dallevex.sylavio.activity.video;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.dallevex.sylavio.R;
import com.dallevex.sylavio.activity.base.BaseFragment;
import com.sylavio.model.entity.video.VideoSimpleInfo;
import com.sylavio.util.AnalyticsUtil;
import com.sylavio.util.DensityUtil;

import java.util.ArrayList;

public class RelateVideosFragment extends BaseFragment {
    LinearLayout tagContainer;
    ListView recommendList;
    VideoListAdapter adapter;
    ArrayList<VideoSimpleInfo> videos;
    /**
     * Set only when the activity implements RelateVideosListener, and cleared on detach.
     */
    RelateVideosListener listener;

    public interface RelateVideosListener {
        void onVideoSelected(VideoSimpleInfo video);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof RelateVideosListener) {
            listener = (RelateVideosListener) activity;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    public void showVideos(ArrayList<VideoSimpleInfo> videos) {
        if (!isAdded()) return;

        this.videos = videos;
        // The list is sized to hold every row at 87dp, so it never scrolls on its own; for example
        // 5 videos give 435dp, and a null list gives a height of 0.
        int height = (this.videos != null ? this.videos.size() : 0) * DensityUtil.dpToPx(getActivity(), 87);
        ViewGroup.LayoutParams params = recommendList.getLayoutParams();
        params.height = height;
        recommendList.setLayoutParams(params);
        adapter.setVideoList(this.videos);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_video_recommend, container, false);
        tagContainer = (LinearLayout) view.findViewById(R.id.video_tag_container);
        recommendList = (ListView) view.findViewById(R.id.list_recommend_videos);

        adapter = new VideoListAdapter();
        recommendList.setAdapter(adapter);
        recommendList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                AnalyticsUtil.logEvent(getActivity(), "click_relate_videos_item", "");
                // The position indexes the list last passed to showVideos.
                if (listener != null) listener.onVideoSelected(videos.get(position));
            }
        });

        return view;
    }

    public void onVideoSelected(VideoSimpleInfo videoInfo) {
        if (!isAdded()) return;
    }
}
