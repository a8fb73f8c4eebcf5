/*
 * One page of users, each a UserItem with relation, plus Page info.
 */
package com.sylavio.model.entity;

import java.io.Serializable;
import java.util.List;

public class UserResult implements Serializable {
    public List<UserItem> items;
    public Page page;
}
