/*
 * Carries a status code, a message and a count; the only constructor sets code and msg and leaves
 * count at 0 until it is assigned.
 */
package com.sylavio.model.entity.loginentity;

import java.io.Serializable;

public class UserWorkCountRespone implements Serializable {
    public int count;
    public int code;
    public String msg;
    public  UserWorkCountRespone(int statusCode, String message){
        this.code = statusCode;
        this.msg=message;
    }
}
