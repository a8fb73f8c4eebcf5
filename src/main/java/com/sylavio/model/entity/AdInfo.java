package com.sylavio.model.entity;

import java.io.Serializable;

/**
 * One ad as the ad endpoints return it. orgUrl is the click target of banners; linkUrl is the one
 * the recommend grid opens.
 */
public class AdInfo implements Serializable {
    public String title;
    public String brief;
    public int position;
    public int showType;

    private int id;
    private String name;
    private String imgUrl;
    private String orgUrl;
    private String linkUrl;
    private int typeId;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getImgUrl() {
        return imgUrl;
    }

    public String getOrgUrl() {
        return orgUrl;
    }

    public String getLinkUrl() {
        return linkUrl;
    }

    public int getTypeId() {
        return typeId;
    }

    public void setTypeId(int typeId) {
        this.typeId = typeId;
    }
}
