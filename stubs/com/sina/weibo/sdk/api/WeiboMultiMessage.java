package com.sina.weibo.sdk.api;

/**
 * Stand-in for the Weibo SDK's message (Weibo share is not rebuilt).
 */
public class WeiboMultiMessage {
    public TextObject textObject;
    public ImageObject imageObject;
}
