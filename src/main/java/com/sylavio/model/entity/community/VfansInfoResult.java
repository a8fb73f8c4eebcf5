package com.sylavio.model.entity.community;

import com.sylavio.model.entity.loginentity.UserInfo;

import java.io.Serializable;

/**
 * A fan group with its most active user and whether the current user may edit it.
 */
public class VfansInfoResult implements Serializable {
    public Forum tieba;
    public UserInfo actUser;
    public boolean isEditable;
}
