package com.sylavio.model.entity;

import java.io.Serializable;

/**
 * One image of a post or reply. width and height are in pixels; the client overwrites them with
 * the display size and then sets scaled.
 */
public class ImageUrl implements Serializable {
    public Integer tieImageId;
    public String imageUrl;
    public String smallImageUrl;
    public String bigImageUrl;
    public int width;
    public int height;
    public boolean scaled;
}
