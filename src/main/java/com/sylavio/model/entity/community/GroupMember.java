package com.sylavio.model.entity.community;

import com.sylavio.model.entity.loginentity.UserInfo;

import java.io.Serializable;
import java.util.List;

/**
 * Members of a fan group, split into masters, managers and active members.
 */
public class GroupMember implements Serializable {
    public List<UserInfo> master;
    public List<UserInfo> manager;
    public List<UserInfo> activity;
}
