package com.yy.android.udbopensdk.entity;

import com.yy.android.udbopensdk.callback.IUdbResult;

/**
 * Stand-in for the YY udb sign-in SDK's password-login reply (the YY sign-in service is not
 * rebuilt). resCode 0 is success, 1 asks for a picture code, 3 is a wrong account or password.
 */
public class LoginAck2 implements IUdbResult {
    public int resCode;
    public String reason;
    public long yyuid;
    public LoginDataAck loginData;
    public byte[] picData;
    public String picId;

    public String getResCodeInfo() {
        return reason;
    }

    @Override
    public String toString() {
        return "LoginAck2{resCode=" + resCode + ", reason=" + reason + "}";
    }

    public static class LoginDataAck {
        public long yyid;
        public String passport;
        public String accessToken;
    }
}
