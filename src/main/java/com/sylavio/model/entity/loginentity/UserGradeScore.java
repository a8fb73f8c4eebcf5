/*
 * Holds one user's grade, icon, score and userId; here grade is a long, while
 * UserMiniInfo.GradeScore uses an int.
 */
package com.sylavio.model.entity.loginentity;

import java.io.Serializable;

public class UserGradeScore implements Serializable {
    private static final long serialVersionUID = -3503894547925962240L;

    public long grade;
    public String icon;
    public long score;
    public long userId;
}
