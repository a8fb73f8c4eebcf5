package com.sylavio.model.entity.loginentity;

import com.sylavio.model.entity.cloud.BaseRespone;

/**
 * Bare login/profile envelope {code, msg, result}; result.userSimple is the user.
 */
public class LoginRespone extends BaseRespone {
    private UserSimple result;

    public UserSimple getResult() {
        return result;
    }
}
