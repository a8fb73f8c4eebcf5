package com.yy.android.udbopensdk.entity;

import com.yy.android.udbopensdk.callback.IUdbResult;

/**
 * Stand-in for the YY udb sign-in SDK's picture-code reply (the YY sign-in service is not rebuilt).
 */
public class GetPicCodeAck implements IUdbResult {
    public byte[] imgByte;
    public String strInternalId;
}
