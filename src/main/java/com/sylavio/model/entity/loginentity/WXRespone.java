/*
 * Holds access and refresh tokens, openid, unionid, scope and expiry alongside profile fields such
 * as nickname, sex and location, with field names kept in snake_case.
 */
package com.sylavio.model.entity.loginentity;

import java.io.Serializable;

public class WXRespone implements Serializable {
    public String country;
    public String unionid;
    public String access_token;
    public String openid;
    public String province;
    public int sex;
    public String scope;
    public int expires_in;
    public String city;
    public String headimgurl;
    public String refresh_token;
    public String nickname;
}
