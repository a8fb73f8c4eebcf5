/*
 * Serializable wrapper for a list of FavoritePost entries, each pairing a favorite record with its
 * Post.
 */
package com.sylavio.model.entity.community;

import com.sylavio.model.entity.FavoritePost;

import java.io.Serializable;
import java.util.List;

/**
 * 描述：收藏帖子列表
 */
public class FavoritePostList implements Serializable{
    public List<FavoritePost> items;
}
