package com.sina.weibo.sdk.api.share;

/**
 * Stand-in for the Weibo SDK's response (Weibo share is not rebuilt): errCode 0 OK, 1 cancelled,
 * 2 failed.
 */
public class BaseResponse {
    public int errCode;
    public String errMsg;
    public String transaction;
}
