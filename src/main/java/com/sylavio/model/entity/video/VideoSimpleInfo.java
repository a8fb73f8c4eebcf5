package com.sylavio.model.entity.video;

import com.sylavio.model.item.ListItem;

import java.io.Serializable;

/**
 * A video (or video article) as listed: title, cover, times and view count.
 */
public class VideoSimpleInfo implements ListItem, Serializable {
    public long id;
    public String title;
    public String introduction;
    public String coverImage;
    public String authorName;
    public long contributeUserId;
    public int typeId;
    public int videoFlag;
    public long commentCounts;
    public long publishTime;
    public long createTime;
    public long updateTime;
    public VideoPvInfo statPv;
}
