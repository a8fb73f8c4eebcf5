/*
 * Typed envelope whose ApiResponse result is the nested Result, a pair of the comment list and a
 * Page; its only constructor passes code and msg to ApiResponse.
 */
package com.sylavio.model.entity;

import com.sylavio.netapi.response.ApiResponse;

import java.io.Serializable;
import java.util.List;

/**
 * The usual envelope; here the paging info sits inside result.
 */
public class MyCommentResponse extends ApiResponse<MyCommentResponse.Result> {

    public MyCommentResponse(int code, String msg) {
        super(code, msg);
    }

    /**
     * Holds this reply's own Page next to the comments, so paging comes from result.getPage rather
     * than from the envelope.
     */
    public static class Result implements Serializable {
        private List<MyComment> comments;
        private Page page;

        public List<MyComment> getComments() {
            return comments;
        }

        public Page getPage() {
            return page;
        }
    }
}
