package com.sylavio.model.entity.community;

import java.io.Serializable;

/**
 * Result of adding a post comment: the new comment's id.
 */
public class CommentId implements Serializable {
    public long tieCmtId;
}
