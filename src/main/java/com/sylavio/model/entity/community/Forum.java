/*
 * Public-field forum record filled straight from a reply. The counters are primitive ints and
 * default to 0 when absent, while typeId and member are boxed Integers that stay null.
 */
package com.sylavio.model.entity.community;

import com.sylavio.model.entity.loginentity.UserInfo;

import java.io.Serializable;
import java.util.List;

/**
 * A forum (tieba) or, with a typeId other than 1, a fan group.
 */
public class Forum implements Serializable {
    public long id;
    public String name;
    public String iconUrl;
    public String brief;
    /**
     * Boxed, so a missing typeId is null, which is neither 1 nor any other type value.
     */
    public Integer typeId;
    public int tieCounts;
    public int replyCounts;
    public int dailyTieCounts;
    public long updatedTime;
    public List<PostType> tieTypes;
    public List<RoleUserList> apiTiebaRoleUserList;
    public String tiebaManagerRule;
    public String borderImage;
    public String memberName;
    public String subjectName;
    public int memberCounts;
    public Integer member;

    /**
     * Wraps one list of UserInfo; apiTiebaRoleUserList holds one wrapper per role list.
     */
    public static class RoleUserList implements Serializable {
        public List<UserInfo> userList;
    }
}
