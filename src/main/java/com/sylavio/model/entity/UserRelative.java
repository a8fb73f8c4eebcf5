package com.sylavio.model.entity;

import java.io.Serializable;

/**
 * Relation between the current user and another user; each flag is 1 when set, 0 otherwise.
 * attend: I follow them; attended: they follow me.
 */
public class UserRelative implements Serializable {
    public int attend;
    public int attended;
    public int black;
    public int friend;
}
