package com.sylavio.model.entity;

import java.io.Serializable;

/**
 * Follow counts of a user and the time of their latest new follower.
 */
public class UserRelaCount implements Serializable {
    public int fansCount;
    public int followsCount;
    public long lastAttendedTime;
}
