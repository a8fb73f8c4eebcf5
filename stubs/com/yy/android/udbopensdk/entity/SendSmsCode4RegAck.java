package com.yy.android.udbopensdk.entity;

import com.yy.android.udbopensdk.callback.IUdbResult;

/**
 * Stand-in for the YY udb sign-in SDK's "SMS code sent" reply (the YY sign-in service is not
 * rebuilt). resCode 0 is sent, 14 means the phone number already has an account.
 */
public class SendSmsCode4RegAck implements IUdbResult {
    public int resCode;
    public String reason;
}
