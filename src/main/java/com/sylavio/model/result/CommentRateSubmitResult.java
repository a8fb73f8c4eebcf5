package com.sylavio.model.result;

import com.sylavio.model.entity.CommentRateItem;
import com.sylavio.model.entity.CommentResource;

import java.io.Serializable;

/**
 * Reply to a rating: the comment created with it and the new rating summary.
 */
public class CommentRateSubmitResult implements Serializable {
    private CommentResource comment;
    private CommentRateItem rate;

    public CommentResource getComment() {
        return comment;
    }

    public CommentRateItem getRate() {
        return rate;
    }
}
