package com.sylavio.model.entity;

import java.io.Serializable;

/**
 * checkComment 1 means the comment can still be replied to.
 */
public class CommentCheckEntity implements Serializable {
    public int checkComment;
}
