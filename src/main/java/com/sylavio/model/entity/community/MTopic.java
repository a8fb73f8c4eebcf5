package com.sylavio.model.entity.community;

import com.sylavio.model.entity.loginentity.UserInfo;

import java.io.Serializable;

/**
 * A topic ("#title#") that posts can be tagged with.
 */
public class MTopic implements Serializable {
    public long id;
    public long tiebaId;
    public String title;
    public String introduction;
    public String coverImage;
    public String authorName;
    public int pv;
    public int comment;
    public int total;
    public UserInfo userSimple;
}
