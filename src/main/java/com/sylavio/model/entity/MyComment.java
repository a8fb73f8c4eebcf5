/*
 * Read-only record of a comment by the current user, filled by parsing, since it has no setters
 * and no constructor. commentId, objectId and createTime are longs; lightCounts,
 * commentSubjectType and oSubType are ints that stay 0 when absent, while oTitle, content and
 * replyList stay null.
 */
package com.sylavio.model.entity;

import java.io.Serializable;
import java.util.List;

/**
 * A comment written by the current user. oTitle and oSubType describe the commented object;
 * replyList holds the comment's first replies.
 */
public class MyComment implements Serializable {
    private long commentId;
    private int commentSubjectType;
    private String content;
    private long createTime;
    private int lightCounts;
    private long objectId;
    /**
     * The field name starts with a lowercase o followed by a capital, so its getter is spelled
     * getoSubType rather than getOSubType; oTitle follows the same pattern.
     */
    private int oSubType;
    private String oTitle;
    private List<CommentReplyItem> replyList;

    public long getCommentId() {
        return commentId;
    }

    public int getCommentSubjectType() {
        return commentSubjectType;
    }

    public String getContent() {
        return content;
    }

    public long getCreateTime() {
        return createTime;
    }

    public int getLightCounts() {
        return lightCounts;
    }

    public long getObjectId() {
        return objectId;
    }

    public int getoSubType() {
        return oSubType;
    }

    public String getoTitle() {
        return oTitle;
    }

    public List<CommentReplyItem> getReplyList() {
        return replyList;
    }
}
