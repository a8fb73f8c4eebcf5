package com.sina.weibo.sdk.api.share;

/**
 * Stand-in for the Weibo SDK's request base (Weibo share is not rebuilt).
 */
public abstract class BaseRequest {
    public String transaction;
}
