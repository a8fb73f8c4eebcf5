package com.sylavio.model.entity.caricature;

import java.io.Serializable;

/**
 * One page image; imageUrl is a path on the image host.
 */
public class CaricatureImage implements Serializable {
    public String imageUrl;
}
