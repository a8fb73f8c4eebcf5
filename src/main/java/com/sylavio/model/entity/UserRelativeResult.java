/*
 * Relation reply where UserRelative sits one level deeper, inside userRelaWrap.userRela.
 */
package com.sylavio.model.entity;

import java.io.Serializable;

public class UserRelativeResult implements Serializable {
    public UserRelaWrap userRelaWrap;

    public static class UserRelaWrap implements Serializable {
        public UserRelative userRela;
    }
}
