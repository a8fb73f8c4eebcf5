package com.sylavio.model.entity;

import java.io.Serializable;

/**
 * What the share sheet shares: title, text, target link (tagUrl) and an image URL or file path.
 */
public class ShareEntity implements Serializable {
    private String title;
    private String content;
    private String tagUrl;
    private String imgUrl;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getTagUrl() {
        return tagUrl;
    }

    public void setTagUrl(String tagUrl) {
        this.tagUrl = tagUrl;
    }

    public String getImgUrl() {
        return imgUrl;
    }

    public void setImgUrl(String imgUrl) {
        this.imgUrl = imgUrl;
    }
}
