/*
 * A serializable reply that wraps one ReplyLight, which names the reply by its boxed commentId and
 * replyId.
 */
package com.sylavio.model.result;

import java.io.Serializable;

/**
 * Reply to liking a comment reply.
 */
public class CommentReplyLikeResult implements Serializable {
    private ReplyLight replyLight;

    public ReplyLight getReplyLight() {
        return replyLight;
    }

    public static class ReplyLight implements Serializable {
        private Long commentId;
        /**
         * replyId is an Integer, while commentId is a Long.
         */
        private Integer replyId;

        public Long getCommentId() {
            return commentId;
        }

        public Integer getReplyId() {
            return replyId;
        }
    }
}
