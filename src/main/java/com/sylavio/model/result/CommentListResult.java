/*
 * A read-only holder for one comment page. Hot and common comments come as separate lists, so a
 * caller that shows both must combine them.
 */
package com.sylavio.model.result;

import com.sylavio.model.entity.CommentRateItem;
import com.sylavio.model.entity.CommentResource;

import java.io.Serializable;
import java.util.List;

/**
 * One page of comments: hot comments, common comments and the rating summary.
 */
public class CommentListResult implements Serializable {
    /**
     * Neither list is initialized here, so callers must handle null.
     */
    private List<CommentResource> topCommentList;
    private List<CommentResource> commonCommentList;
    private CommentRateItem rate;

    public List<CommentResource> getTopCommentList() {
        return topCommentList;
    }

    public List<CommentResource> getCommonCommentList() {
        return commonCommentList;
    }

    public CommentRateItem getRate() {
        return rate;
    }
}
