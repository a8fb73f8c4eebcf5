package com.yy.android.udbopensdk.entity;

import com.yy.android.udbopensdk.callback.IUdbResult;

/**
 * Stand-in for the YY udb sign-in SDK's phone-registration reply (the YY sign-in service is not
 * rebuilt). resCode 0 is registered, 11 a wrong SMS code.
 */
public class Register4PhoneAck implements IUdbResult {
    public int resCode;
    public String reason;
    public long yyid;
    public long yyuid;
    public String passport;
}
