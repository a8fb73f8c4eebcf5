/*
 * Adds gender, birthday, account and medal fields to the UserMiniInfo summary. The id, name,
 * avatar, signature and auth getters read fields inherited from UserMiniInfo.
 */
package com.sylavio.model.entity.loginentity;

import java.util.List;

/**
 * A user's profile: the UserMiniInfo summary plus gender, birthday, medals and bound accounts.
 */
public class UserInfo extends UserMiniInfo {
    private int sex;
    private long birthday;
    private String yy;
    private String qq;
    private String qqId;
    public long miniId;
    public String miniName;
    public List<Medal> medals;

    public long getUserId() {
        return userId;
    }

    public String getNickName() {
        return nickName;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public String getSignature() {
        return signature;
    }

    /**
     * Returns true only for a positive userAuthStatus, so zero and negative values both count as
     * not authed.
     */
    public boolean isAuthed() {
        return userAuthStatus > 0;
    }

    /**
     * Returns authTypeName, which is not the status that isAuthed checks.
     */
    public String getUserAuth() {
        return authTypeName;
    }

    public int getSex() {
        return sex;
    }

    public long getBirthday() {
        return birthday;
    }

    public String getYy() {
        return yy;
    }

    public String getQq() {
        return qq;
    }

    public String getQqId() {
        return qqId;
    }
}
