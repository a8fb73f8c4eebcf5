package com.sylavio.model.entity.community;

import com.sylavio.model.entity.ImageUrl;
import com.sylavio.model.entity.loginentity.UserInfo;

import java.io.Serializable;
import java.util.List;

/**
 * A reply (floor) under a post. beComment and beUser are the reply and user it answers.
 */
public class PostReply implements Serializable {
    public long commentId;
    public long tieId;
    public String content;
    public String parsedContent;
    public long publishTime;
    public int floorCount;
    public int status;
    public int forbid;
    public List<ImageUrl> imageList;
    public UserInfo user;
    public UserInfo beUser;
    public PostReply beComment;
    public int index;
}
