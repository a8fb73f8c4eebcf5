/*
 * Holds one comment: the quoted-comment fields are public and written directly, while the rest sit
 * behind getters. Only lightCounts, currentLike and listType have setters, so these are the values
 * a holder can change after the object is built.
 */
package com.sylavio.model.entity;

import com.sylavio.model.entity.loginentity.UserInfo;

import java.io.Serializable;
import java.util.List;

/**
 * One comment. beCmtId, beUserId, beUser and beComment describe the quoted comment and are 0 or
 * null when there is none. listType is set on the client for header rows. replyList holds the
 * comment's first replies.
 */
public class CommentResource implements Serializable {
    public long beCmtId;
    public long beUserId;
    public UserInfo beUser;
    public BeComment beComment;

    /**
     * Both ids are boxed Long values, so either can be null, and unboxing one without a check
     * throws NullPointerException.
     */
    private Long commentId;
    private Long objectId;
    private String content;
    private long createTime;
    /**
     * Boxed counts that may be null, and setLightCounts stores null as given.
     */
    private Integer lightCounts;
    private Integer floorCount;
    private boolean currentLike;
    private int listType;
    private UserInfo userSimple;
    /**
     * The getter returns this same list rather than a copy, so a caller's edits show up here, and
     * the value may be null.
     */
    private List<CommentReplyItem> replyList;

    public Long getCommentId() {
        return commentId;
    }

    public Long getObjectId() {
        return objectId;
    }

    public String getContent() {
        return content;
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

    public boolean getCurrentLike() {
        return currentLike;
    }

    public void setCurrentLike(boolean currentLike) {
        this.currentLike = currentLike;
    }

    public int getListType() {
        return listType;
    }

    public void setListType(int listType) {
        this.listType = listType;
    }

    public UserInfo getUserSimple() {
        return userSimple;
    }

    public List<CommentReplyItem> getReplyList() {
        return replyList;
    }

    /**
     * Holds just the quoted comment's text and creation time as public fields with no accessors.
     */
    public static class BeComment implements Serializable {
        public String content;
        public long createTime;
    }
}
