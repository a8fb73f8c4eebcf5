package com.sina.weibo.sdk.api;

/**
 * Stand-in for the Weibo SDK's text object (Weibo share is not rebuilt).
 */
public class TextObject {
    public String text;
}
