package com.sylavio.model.entity;

import java.io.Serializable;

/**
 * Share info that a web page hands to the app.
 */
public class WebEntity implements Serializable {
    private String title;
    private String descn;
    private String shareUrl;
    private String imageUrl;

    public String getTitle() {
        return title;
    }

    public String getDescn() {
        return descn;
    }

    public String getShareUrl() {
        return shareUrl;
    }

    public String getImageUrl() {
        return imageUrl;
    }
}
