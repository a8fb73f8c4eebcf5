package com.sylavio.model.entity;

import java.io.Serializable;

/**
 * QQ user info reply; ret is 0 on success.
 */
public class QQInfoRespone implements Serializable {
    private int ret;
    private String nickname;

    public int getRet() {
        return ret;
    }

    public String getNickname() {
        return nickname;
    }
}
