/*
 * A serializable ListItem for one published work. Only title is private, and it is read through
 * getTitle; the other fields are public.
 */
package com.sylavio.model.entity.personalworkspace;

import com.sylavio.model.item.ListItem;

import java.io.Serializable;

/**
 * One work (resource) a user has published.
 */
public class PersonalBaseWork implements ListItem, Serializable {
    public long objectId;
    private String title;
    public String imageUrl;
    public long createTime;
    public int dlCount;
    public float score;

    public String getTitle() {
        return title;
    }
}
