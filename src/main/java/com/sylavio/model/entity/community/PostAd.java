package com.sylavio.model.entity.community;

import java.io.Serializable;

/**
 * An ad shown as a row among posts.
 */
public class PostAd extends Post implements Serializable {
    public int adCode;
    public String imgUrl;
    public String linkUrl;
}
