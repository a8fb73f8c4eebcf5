package com.sylavio.model.result;

import com.sylavio.model.entity.CommentReplyItem;
import com.sylavio.model.entity.CommentResource;

import java.io.Serializable;
import java.util.List;

/**
 * A comment with its replies; after sending a reply, reply holds the new one.
 */
public class CommentReplyResult implements Serializable {
    private CommentResource comment;
    private CommentReplyItem reply;
    private List<CommentReplyItem> replyList;

    public CommentResource getComment() {
        return comment;
    }

    public CommentReplyItem getReply() {
        return reply;
    }

    public List<CommentReplyItem> getReplyList() {
        return replyList;
    }
}
