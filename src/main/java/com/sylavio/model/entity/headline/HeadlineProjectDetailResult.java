/*
 * Combines one HeadlineProjectEntity, held as the group header articleGroup, with the list of
 * HeadlineProjectDetailItems, each of which wraps one article. Both are plain fields set and read
 * through accessors, and nothing checks that the articles belong to that group.
 */
package com.sylavio.model.entity.headline;

import java.io.Serializable;
import java.util.List;

public class HeadlineProjectDetailResult implements Serializable {
    private static final long serialVersionUID = -626310014776753805L;
    private List<HeadlineProjectDetailItems> articleGroupItems;
    private HeadlineProjectEntity articleGroup;

    public List<HeadlineProjectDetailItems> getArticleGroupItems() {
        return articleGroupItems;
    }

    public void setArticleGroupItems(List<HeadlineProjectDetailItems> articleGroupItems) {
        this.articleGroupItems = articleGroupItems;
    }

    public HeadlineProjectEntity getArticleGroup() {
        return articleGroup;
    }

    public void setArticleGroup(HeadlineProjectEntity articleGroup) {
        this.articleGroup = articleGroup;
    }
}
