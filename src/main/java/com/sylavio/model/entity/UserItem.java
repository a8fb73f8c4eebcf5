package com.sylavio.model.entity;

import com.sylavio.model.entity.loginentity.UserInfo;

import java.io.Serializable;

/**
 * A user in a list, with the current user's relation to them.
 */
public class UserItem implements Serializable {
    public UserInfo user;
    public UserRelative userRela;
}
