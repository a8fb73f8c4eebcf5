package com.sylavio.model.result;

import com.sylavio.model.entity.ArticalSubTypeItemsEntity;
import com.sylavio.model.entity.video.VideoSimpleInfo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The video home page: the global recommendations and one list per video type.
 */
public class VideoHeadlineListResult implements Serializable {
    public ArrayList<VideoSimpleInfo> global;
    public List<ClassifiedVideos> types;

    public static class ClassifiedVideos implements Serializable {
        public ArticalSubTypeItemsEntity videoType;
        public ArrayList<VideoSimpleInfo> items;
    }
}
