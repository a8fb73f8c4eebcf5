/*
 * A bare list of UserInfo records, without relation data or paging.
 */
package com.sylavio.model.entity;

import com.sylavio.model.entity.loginentity.UserInfo;

import java.io.Serializable;
import java.util.List;

public class UserInfoItems implements Serializable {
    public List<UserInfo> items;
}
