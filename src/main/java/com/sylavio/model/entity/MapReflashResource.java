package com.sylavio.model.entity;

import com.sylavio.model.persistence.BaseResources;

import java.io.Serializable;
import java.util.List;

/**
 * The resources of one time group; timestamp is the group key shown as its title.
 */
public class MapReflashResource implements Serializable {
    private String timestamp;
    private List<BaseResources> dataItems;

    public String getTimestamp() {
        return timestamp;
    }

    public List<BaseResources> getDataItems() {
        return dataItems;
    }
}
