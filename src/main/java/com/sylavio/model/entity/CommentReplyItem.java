/*
 * Carries one reply's data in private fields read through getters. lightCounts is the only field
 * with a setter, so it is the only value a holder can change once the object is filled.
 */
package com.sylavio.model.entity;

import com.sylavio.model.entity.loginentity.UserInfo;

import java.io.Serializable;

/**
 * One reply to a comment. beUser is the user replied to, null for a reply to the comment itself.
 */
public class CommentReplyItem implements Serializable {
    private long replyId;
    private long commentId;
    private String replyContent;
    private long createTime;
    /**
     * Both counts are boxed Integer values and may be null, so callers must check before unboxing.
     * setLightCounts also accepts null.
     */
    private Integer lightCounts;
    private Integer floorCount;
    private UserInfo userSimple;
    private UserInfo beUser;

    public long getReplyId() {
        return replyId;
    }

    public long getCommentId() {
        return commentId;
    }

    public String getReplyContent() {
        return replyContent;
    }

    public long getCreateTime() {
        return createTime;
    }

    public Integer getLightCounts() {
        return lightCounts;
    }

    public void setLightCounts(Integer lightCounts) {
        this.lightCounts = lightCounts;
    }

    public Integer getFloorCount() {
        return floorCount;
    }

    public UserInfo getUserSimple() {
        return userSimple;
    }

    public UserInfo getBeUser() {
        return beUser;
    }
}
