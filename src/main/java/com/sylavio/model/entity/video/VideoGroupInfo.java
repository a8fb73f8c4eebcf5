package com.sylavio.model.entity.video;

import java.io.Serializable;

/**
 * A video collection: name, cover, counts and its first video.
 */
public class VideoGroupInfo implements Serializable {
    public long id;
    public String name;
    public String coverImage;
    public int videoCounts;
    public long pvCounts;
    public long commentCounts;
    public VideoSimpleInfo article;
}
