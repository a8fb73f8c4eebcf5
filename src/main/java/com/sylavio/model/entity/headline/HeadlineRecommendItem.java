/*
 * One recommended entry with public fields: object id and type, title, creation time, image and
 * link URLs, and the commentCount, lightCount and pv counters. It has a fixed serialVersionUID.
 */
package com.sylavio.model.entity.headline;

import java.io.Serializable;

public class HeadlineRecommendItem implements Serializable{
    private static final long serialVersionUID = 7156568191210428199L;

    public long objectId;

    public int objectType;

    public String title;

    public long createTime;

    public String imageUrl;

    public long commentCount;

    public String linkUrl;

    public long lightCount;

    public long pv;

}
