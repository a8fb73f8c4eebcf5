/*
 * A serializable holder for the single CommentResource returned after submitting, read through
 * getComment only.
 */
package com.sylavio.model.result;

import com.sylavio.model.entity.CommentResource;

import java.io.Serializable;

/**
 * Reply to a submitted comment.
 */
public class CommentSubmitResult implements Serializable {
    private CommentResource comment;

    public CommentResource getComment() {
        return comment;
    }
}
