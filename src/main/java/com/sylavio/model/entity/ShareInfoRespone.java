package com.sylavio.model.entity;

import java.io.Serializable;

/**
 * Sent by a web page: its share info, and videoInfo when the page has a video (only checked for
 * presence).
 */
public class ShareInfoRespone implements Serializable {
    private WebEntity shareInfo;
    private Object videoInfo;

    public WebEntity getShareInfo() {
        return shareInfo;
    }

    public Object getVideoInfo() {
        return videoInfo;
    }
}
