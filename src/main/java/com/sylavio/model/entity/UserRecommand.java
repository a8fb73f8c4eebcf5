/*
 * Wraps a single public list of UserItem entries, which is null until assigned.
 */
package com.sylavio.model.entity;

import java.io.Serializable;
import java.util.List;

public class UserRecommand implements Serializable {
    public List<UserItem> recommendList;
}
