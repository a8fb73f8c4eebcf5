package com.sylavio.model.entity.cloud;

import java.io.Serializable;

/**
 * A reply envelope without result: {code, msg}; code 200 means success.
 */
public class BaseRespone implements Serializable {
    private int code;
    private String msg;

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }
}
