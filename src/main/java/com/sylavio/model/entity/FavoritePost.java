/*
 * Pairs a favorite record, held as a FavoriteArticalResult.UserStore, with the Post it refers to.
 * FavoritePostList carries a list of these. Both halves are set and read through plain accessors
 * with no checks, so either may be null.
 */
package com.sylavio.model.entity;

import com.sylavio.model.entity.community.Post;
import com.sylavio.model.result.FavoriteArticalResult;

import java.io.Serializable;

/**
 * 描述：我的收藏
 */
public class FavoritePost implements Serializable{
    private FavoriteArticalResult.UserStore userStore;  //收藏记录信息

    public FavoriteArticalResult.UserStore getUserStore() {
        return userStore;
    }

    public void setUserStore(FavoriteArticalResult.UserStore userStore) {
        this.userStore = userStore;
    }

    public Post getStoreObject() {
        return storeObject;
    }

    public void setStoreObject(Post storeObject) {
        this.storeObject = storeObject;
    }

    private Post storeObject;  //收藏帖子信息
}
