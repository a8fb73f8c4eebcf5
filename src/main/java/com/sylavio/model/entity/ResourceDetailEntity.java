package com.sylavio.model.entity;

import com.sylavio.model.entity.headline.HeadlineMarksItem;
import com.sylavio.model.entity.loginentity.UserInfo;
import com.sylavio.model.persistence.BaseResources;
import com.sylavio.model.persistence.MiniWorldEntity;

import java.util.List;

/**
 * A resource as the resource detail and list replies give it: the BaseResources fields plus
 * attributes, label, map data, author, rating, images and download stats.
 */
public class ResourceDetailEntity extends BaseResources {
    public List<HeadlineMarksItem> attrs;
    public Definitions markLabel;
    public MiniWorldEntity miniWorld;
    public UserInfo userSimple;
    private float ratingScore;
    private List<ResourcesImages> resourcesImages;
    private ResourceStatModel statDl;

    public float getRatingScore() {
        return ratingScore;
    }

    public List<ResourcesImages> getResourcesImages() {
        return resourcesImages;
    }

    public ResourceStatModel getStatDl() {
        return statDl;
    }
}
