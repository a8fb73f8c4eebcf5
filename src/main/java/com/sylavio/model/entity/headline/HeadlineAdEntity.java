/*
 * Adds ad placement fields to HeadlineEntity, so an ad can sit in any list typed as
 * HeadlineEntity.
 */
package com.sylavio.model.entity.headline;

import java.io.Serializable;

public class HeadlineAdEntity extends HeadlineEntity implements Serializable {
    public int showType;
    public int adCode;
    public int position;
    public String brief;
    public String imgUrl;
    public String linkUrl;
}
