package com.umeng.message;

/**
 * Stand-in for the Umeng push SDK's result callback (the push service is not rebuilt).
 */
public interface IUmengCallback {
    void onSuccess();

    void onFailure(String s, String s1);
}
