/*
 * Offers two article lists: items behind accessors, and the public dataItems, which is read
 * directly alongside dataCount. Nothing here keeps dataCount equal to the size of either list.
 */
package com.sylavio.model.entity.headline;

import java.io.Serializable;
import java.util.List;

public class HeadlineItemsListEntity implements Serializable {
    private List<HeadlineEntity> items;
    public int dataCount;
    public List<HeadlineEntity> dataItems;

    public List<HeadlineEntity> getItems() {
        return items;
    }

    public void setItems(List<HeadlineEntity> items) {
        this.items = items;
    }
}
