/*
 * Holds a user's profile data in fields that are read directly: ids, avatar, nickname, icons, auth
 * details, signature and an embedded GradeScore.
 */
package com.sylavio.model.entity.loginentity;

import java.io.Serializable;

public class UserMiniInfo implements Serializable {
    private static final long serialVersionUID = 4342449443834569251L;

    /**
     * selbezoId and userId are separate ids; neither is derived from the other.
     */
    public long selbezoId;
    public long userId;
    public String avatarUrl;
    public String nickName;
    public String vipIconUrl;
    public String permItemCodeStr;
    public String authTypeName;
    public String authTypeImgUrl;
    public int userAuthStatus;
    public GradeScore gradeScore;
    public String signature;

    /**
     * Being a non-static inner class, each GradeScore is bound to an enclosing UserMiniInfo, and
     * serializing one also serializes that outer object.
     */
    public class GradeScore implements Serializable {
        private static final long serialVersionUID = -6346819680152638922L;

        public long userId;
        public int grade;
        public long score;
        public String icon;

    }
}
