/*
 * Bundles a list of HeadlineEntity items, which may include HeadlineAdEntity subclasses, with a
 * separate topItems list of McResourceRecommendItems. Both lists are stored and returned by
 * reference through plain accessors.
 */
package com.sylavio.model.entity.headline;

import com.sylavio.model.entity.McResourceRecommendItems;

import java.io.Serializable;
import java.util.List;

public class HeadlineBoxEntity implements Serializable {
    private List<McResourceRecommendItems> topItems;

    public List<McResourceRecommendItems> getTopItems() {
        return topItems;
    }

    public void setTopItems(List<McResourceRecommendItems> topItems) {
        this.topItems = topItems;
    }

    private static final long serialVersionUID = 7149300767850370938L;

    public List<HeadlineEntity> getEntityList() {
        return entityList;
    }

    public void setEntityList(List<HeadlineEntity> entityList) {
        this.entityList = entityList;
    }

    private List<HeadlineEntity> entityList;
}
