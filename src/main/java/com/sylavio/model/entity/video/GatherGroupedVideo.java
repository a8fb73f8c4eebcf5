package com.sylavio.model.entity.video;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A video group with (a page of) its videos.
 */
public class GatherGroupedVideo implements Serializable {
    public VideoGroupInfo group;
    public ArrayList<VideoGroupItemInfo> items;
}
