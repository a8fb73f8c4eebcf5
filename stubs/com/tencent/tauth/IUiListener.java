package com.tencent.tauth;

/**
 * Stand-in for the QQ connect SDK's result listener (QQ sign-in and share are not rebuilt).
 */
public interface IUiListener {
    void onComplete(Object response);

    void onError(UiError error);

    void onCancel();
}
