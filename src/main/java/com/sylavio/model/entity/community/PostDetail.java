package com.sylavio.model.entity.community;

import java.io.Serializable;
import java.util.List;

/**
 * A post with one page of its replies.
 */
public class PostDetail implements Serializable {
    public Post tie;
    public List<PostReply> tieComments;
    public int isStore;
}
