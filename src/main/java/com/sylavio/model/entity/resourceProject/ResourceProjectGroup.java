/*
 * One resource group usable as a ListItem, with id, texts, images, a Tags list, author fields and
 * counters. Several ids and counters are boxed Integer, so they stay null when absent and must be
 * null-checked before unboxing. Total, updated and the long times default to 0.
 */
package com.sylavio.model.entity.resourceProject;

import com.sylavio.model.item.ListItem;

import java.io.Serializable;
import java.util.List;

public class ResourceProjectGroup implements ListItem, Serializable {

    public long id;
    public String title;
    public String headerImage;
    public String groupIcon;
    public String introduction;

    public List<Tags> tags;
    public Integer typeId;

    public Integer contributeUserId;

    public String authorName;
    public String authorIcon;

    public Integer totalLikedCount;

    public Integer totalPvCount;

    public String backgroundColor;

    public Integer liked;

    public int total;
    public int updated;
    public long createTime;
    public long updateTime;
    public long publishTime;
    public String coverImage;
}
