package com.yy.android.udbopensdk.entity;

/**
 * Stand-in for the YY udb sign-in SDK's saved-account entry (the YY sign-in service is not rebuilt).
 */
public class AccountData {
    public String accountName;
}
