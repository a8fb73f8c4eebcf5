/*
 * Gathers video, source, uploader and group data in one serializable object. The nested Page class
 * holds an index, a size and a count for paging.
 */
package com.sylavio.model.entity.video;

import com.sylavio.model.entity.loginentity.UserInfo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Everything the video page shows: the video, its source, uploader, groups and related videos.
 */
public class VideoDetail implements Serializable {
    public VideoSimpleInfo article;
    public VideoSourceInfo videoInfo;
    public UserInfo userSimple;
    public List<GatherGroupedVideo> gatherGroupVideos;
    public VideoGroupInfo selectGroup;
    public ArrayList<VideoGroupItemInfo> selectGroupVideos;
    public ArrayList<VideoGroupItemInfo> indexGroupVideos;
    public ArrayList<VideoSimpleInfo> relaVideos;
    public Page page;

    /**
     * The paging values are plain ints, so each one reads zero when it was never set.
     */
    public static class Page implements Serializable {
        public int pageIndex;
        public int pageSize;
        public int pageCount;
    }
}
