/*
 * Shows the detail page of one video in a scroll view that holds three child fragments (video
 * info, grouped episodes and related videos) plus a closable ad block. The host
 * VideoDetailActivity may already hold the loaded VideoDetail when this page is created, in which
 * case onActivityCreated binds it at once; otherwise the host is expected to call bindDetail
 * later. bindDetail pushes each part of the detail into the matching child fragment, picks which
 * gathered group to show, and then re-lays out the scroll view so the reader's scroll position
 * survives the content change.
 */
package com.dallevex.sylavio.activity.video;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ScrollView;

import com.dallevex.sylavio.R;
import com.dallevex.sylavio.activity.base.BaseFragment;
import com.sylavio.model.entity.video.GatherGroupedVideo;
import com.sylavio.model.entity.video.VideoDetail;
import com.sylavio.model.entity.video.VideoSimpleInfo;

public class VideoDetailFragment extends BaseFragment {

    /**
     * The group last picked by bindDetail; it keeps its old value when a detail arrives with no
     * gathered groups, and onActivityCreated copies it into the host's gatherGroup.
     */
    GatherGroupedVideo groupedVideo;

    ScrollView scrollView;

    View adContainer;
    ImageView adImage;

    /**
     * Both ids travel in the arguments bundle so they are restored with the fragment; a preferred
     * group id of -1 means no preference, matching the default in getPreferredGroupId.
     */
    public static VideoDetailFragment newInstance(long currentVideoId, long preferredGroupedVideosId) {
        VideoDetailFragment fragment = new VideoDetailFragment();
        Bundle bundle = new Bundle();
        bundle.putLong("EXTRA_VIDEO_ID", currentVideoId);
        bundle.putLong("EXTRA_PREFERRED_GROUPED_VIDEOS_ID", preferredGroupedVideosId);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The root view is the ScrollView itself, so bindDetail can read and restore its scroll
        // offset directly.
        scrollView = (ScrollView) inflater.inflate(R.layout.video_detail_container, container, false);
        adContainer = scrollView.findViewById(R.id.ad_container);
        adImage = (ImageView) scrollView.findViewById(R.id.ad_image);
        scrollView.findViewById(R.id.ad_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                adContainer.setVisibility(View.GONE);
            }
        });
        return scrollView;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Child fragments are looked up by container id, so any of them may be absent and each
        // lookup is null-checked before use.
        GroupedVideosFragment f1 = getGroupedVideosFragment();
        if (f1 != null)
            f1.setCurrentVideoId(getVideoId());
        // The detail may have come before the pager built this page (the one of the video shown
        // before is not this page's).
        VideoDetailActivity activity = (VideoDetailActivity) getActivity();
        if (activity.videoDetail != null && activity.videoDetail.article.id == getVideoId()) {
            bindDetail(activity.videoDetail);
            activity.gatherGroup = groupedVideo;
        }
    }

    private long getVideoId() {
        return getArguments().getLong("EXTRA_VIDEO_ID", 0);
    }

    public VideoInfoFragment getVideoInfoFragment() {
        return (VideoInfoFragment) getChildFragmentManager().findFragmentById(R.id.video_info_fragment);
    }

    private long getPreferredGroupId() {
        return getArguments().getLong("EXTRA_PREFERRED_GROUPED_VIDEOS_ID", -1);
    }

    private GroupedVideosFragment getGroupedVideosFragment() {
        return (GroupedVideosFragment) getChildFragmentManager().findFragmentById(R.id.video_collection_fragment);
    }

    private RelateVideosFragment getRelateVideosFragment() {
        return (RelateVideosFragment) getChildFragmentManager().findFragmentById(R.id.video_recommend_fragment);
    }

    /**
     * Only the info section follows a newly selected video here; the grouped and related lists are
     * left as they are.
     */
    public void onVideoSelected(VideoSimpleInfo info) {
        VideoInfoFragment f = getVideoInfoFragment();
        if (f != null) f.bindVideo(info);
    }

    public void bindDetail(VideoDetail detail) {
        // Calls that come after the fragment is removed are dropped, since the child fragment
        // manager and views would not be usable.
        if (!isAdded()) return;

        // The offset is read before the children rebind, because their new content can change the
        // scroll range.
        int scrollY = scrollView.getScrollY();

        VideoInfoFragment f1 = getVideoInfoFragment();
        if (f1 != null) {
            f1.bindVideo(detail.article);
            f1.setVideoSourceInfo(detail.videoInfo);
            f1.bindUser(detail.userSimple);
        }


        // 专辑分集视频 & 推荐视频
        GroupedVideosFragment f2 = getGroupedVideosFragment();
        if (f2 != null) {
            GatherGroupedVideo groupedVideos = null;
            if (detail.gatherGroupVideos != null && !detail.gatherGroupVideos.isEmpty()) {
                // With preferred id 7 and groups [3, 7], the loop picks the second group; with
                // preferred id 9 or -1, nothing matches and the first group (3) is used.
                long prefferedId = getPreferredGroupId();

                if (prefferedId != -1) {
                    for (GatherGroupedVideo g : detail.gatherGroupVideos) {
                        if (g.group.id == prefferedId) {
                            groupedVideos = g;
                            break;
                        }
                    }
                }

                if (groupedVideos == null)
                    groupedVideos = detail.gatherGroupVideos.get(0);

                groupedVideo = groupedVideos;
            }

            f2.showGatherGroup(groupedVideos, detail.page);
            f2.showSelectedVideos(detail.selectGroup, detail.selectGroupVideos);
            f2.showIndexVideos(detail.indexGroupVideos);


            // When there are no selected, index or gathered videos the grouped section is empty,
            // so the ad's top margin is dropped to 0 and it sits directly below the info section.
            if (detail.selectGroupVideos == null || detail.selectGroupVideos.isEmpty()) {
                if (detail.indexGroupVideos == null || detail.indexGroupVideos.isEmpty()) {
                    if (groupedVideos == null || groupedVideos.items == null || groupedVideos.items.isEmpty()) {
                        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) adContainer.getLayoutParams();
                        params.topMargin = 0;
                        adContainer.setLayoutParams(params);
                    }
                }
            }
        }

        RelateVideosFragment f3 = getRelateVideosFragment();
        // The related fragment is also checked with isAdded, so a fragment found by id but no
        // longer attached is skipped.
        if (f3 != null && f3.isAdded()) {
            f3.onVideoSelected(detail.article);
            f3.showVideos(detail.relaVideos);
        }

        int width = scrollView.getWidth(),
                height = scrollView.getHeight();

        // Measuring and laying out at the current size before setScrollY makes the ScrollView
        // clamp the restored offset against the new content height instead of the old one.
        scrollView.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        int left = scrollView.getLeft(), right = scrollView.getRight();
        int top = scrollView.getTop(), bottom = scrollView.getBottom();
        scrollView.layout(left, top, right, bottom);
        scrollView.setScrollY(scrollY);
    }

}
