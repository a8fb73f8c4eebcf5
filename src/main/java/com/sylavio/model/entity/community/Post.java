/*
 * Post record usable as a ListItem. Its public fields hold the text in three forms (content,
 * blankContent, parsedContent), status flags, timestamps and counters. It also refers to its
 * PostType, author UserInfo, topics, Forum and images. FavoritePost holds one of these per
 * favorite. The class has no logic, and every field is read and written directly.
 */
package com.sylavio.model.entity.community;

import com.sylavio.model.item.ListItem;
import com.sylavio.model.entity.ImageUrl;
import com.sylavio.model.entity.loginentity.UserInfo;

import java.io.Serializable;
import java.util.List;

public class Post implements ListItem, Serializable{
    public long id;
    public String title;
    public String content;
    public String blankContent;
    public String parsedContent;
    public int forbid;//禁言
    public int status;
    public int lockStatus;//帖子锁定状态
    public long createTime;
    public long lastReplyTime;//最后回复时间
    public long publishTime;
    public long lastLightTime;//最后点亮时间
    public int replyCounts;
    public int pvCounts;
    public int lightCounts;
    public int downCounts;
    public int informCounts;
    public int best;
    public int hotest;
    public int topest;
    public int recommend;
    public int image;
    public int storeCounts;
    public PostType tieType;
    public UserInfo user;
    public List<MTopic> topics;
    public Forum tieba;
    public List<ImageUrl> imageList;
    public int referenceResourceFlag;
}
