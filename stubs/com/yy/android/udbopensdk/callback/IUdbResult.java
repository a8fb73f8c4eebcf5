package com.yy.android.udbopensdk.callback;

/**
 * Stand-in for the YY udb sign-in SDK's result marker type (the YY sign-in service is not rebuilt).
 */
public interface IUdbResult {
}
