/*
 * Read-only record of one favorited resource, with getters only. The id is a boxed Long that may
 * be null, while ratingScore is a primitive float that stays 0 when the reply omits it.
 */
package com.sylavio.model.entity;

import com.sylavio.model.item.ListItem;

import java.io.Serializable;

/**
 * A favorited resource.
 */
public class FavoriteResources implements ListItem, Serializable {
    private Long id;
    private String title;
    private String coverImage;
    private String briefDesc;
    private float ratingScore;
    private McType mcType;

    public Long getId() {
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

    public float getRatingScore() {
        return ratingScore;
    }

    public McType getMcType() {
        return mcType;
    }
}
