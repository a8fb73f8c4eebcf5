/*
 * Pairs a UserMiniInfo with the next grade number, the score tied to it and its icon.
 */
package com.sylavio.model.entity.loginentity;

import java.io.Serializable;

public class UserGradeDetailResult implements Serializable {
    private static final long serialVersionUID = -7970926529826512896L;

    public UserMiniInfo user;
    public int nextGrade;
    public long nextGradeScore;
    public String nextGradeIcon;
}
