package com.yy.android.udbopensdk.callback;

/**
 * Stand-in for the YY udb sign-in SDK's result listener (the YY sign-in service is not rebuilt).
 * Results are delivered on the main thread.
 */
public interface OnResultListener {
    void onResult(IUdbResult result);

    void onFail(String reason);
}
