/*
 * Plain holder for one uploaded image's title, URLs and pixel size. The title and big-image URL
 * have only getters, while imageUrl, imageWidth and imageHeight also have setters, so those three
 * are the only fields that can be changed after the object is filled.
 */
package com.sylavio.model.entity;

import java.io.Serializable;

/**
 * An uploaded image as sent with a post: title, urls and pixel size.
 */
public class ContributeImageItem implements Serializable {
    private String imageTitle;
    private String imageUrl;
    private String bigImageUrl;
    private int imageWidth;
    private int imageHeight;

    public String getImageTitle() {
        return imageTitle;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getBigImageUrl() {
        return bigImageUrl;
    }

    public int getImageWidth() {
        return imageWidth;
    }

    public void setImageWidth(int imageWidth) {
        this.imageWidth = imageWidth;
    }

    public int getImageHeight() {
        return imageHeight;
    }

    public void setImageHeight(int imageHeight) {
        this.imageHeight = imageHeight;
    }
}
