/*
 * Wraps one UserInfo, held as userSimple behind plain accessors and stored and returned by
 * reference.
 */
package com.sylavio.model.entity.loginentity;

import java.io.Serializable;

public class UserSimple implements Serializable {

    private static final long serialVersionUID = 5817756705137606182L;

    public UserInfo getUserSimple() {
        return userSimple;
    }

    public void setUserSimple(UserInfo userSimple) {
        this.userSimple = userSimple;
    }

    private UserInfo userSimple;
}
