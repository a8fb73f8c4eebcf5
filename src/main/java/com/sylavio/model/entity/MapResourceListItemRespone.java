/*
 * Reply holding one flat list of BaseResources, without the time grouping
 * MapReflashResourceRespones uses.
 */
package com.sylavio.model.entity;

import com.sylavio.model.persistence.BaseResources;

import java.io.Serializable;
import java.util.List;

public class MapResourceListItemRespone implements Serializable {
    private List<BaseResources> dataItems;

    public List<BaseResources> getDataItems() {
        return dataItems;
    }
}
