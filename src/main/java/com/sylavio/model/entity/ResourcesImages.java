/*
 * Small and big URL of one resource image, both read-only; listed in
 * ResourceDetailEntity.resourcesImages.
 */
package com.sylavio.model.entity;

import java.io.Serializable;

public class ResourcesImages implements Serializable {
    private String smallImageUrl;
    private String bigImageUrl;

    public String getSmallImageUrl() {
        return smallImageUrl;
    }

    public String getBigImageUrl() {
        return bigImageUrl;
    }
}
