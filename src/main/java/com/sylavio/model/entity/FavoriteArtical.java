/*
 * Read-only record of one favorited article; with private fields and getters only, values stay as
 * the parser wrote them. videoFlag is a boxed Integer, so it can be null as well as zero, and
 * statPv carries its view counts as a ResourceStatModel.
 */
package com.sylavio.model.entity;

import com.sylavio.model.item.ListItem;

import java.io.Serializable;

/**
 * A favorited article. A nonzero videoFlag marks a video.
 */
public class FavoriteArtical implements ListItem, Serializable {
    private Integer id;
    private String title;
    private String coverImage;
    private String briefDesc;
    private int commentCount;
    private Integer videoFlag;
    private ResourceStatModel statPv;

    public Integer getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getCoverImage() {
        return coverImage;
    }

    public String getBriefDesc() {
        return briefDesc;
    }

    public int getCommentCount() {
        return commentCount;
    }

    public Integer getVideoFlag() {
        return videoFlag;
    }

    public ResourceStatModel getStatPv() {
        return statPv;
    }
}
