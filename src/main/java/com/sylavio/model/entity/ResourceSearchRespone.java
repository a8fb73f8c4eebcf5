/*
 * Nests the search hits one level down: the matches are read through mc and then getDataItems,
 * each match being a full ResourceDetailEntity.
 */
package com.sylavio.model.entity;

import java.io.Serializable;
import java.util.List;

/**
 * Resource search reply; mc holds the matching resources.
 */
public class ResourceSearchRespone implements Serializable {
    public McResources mc;

    /**
     * Read-only wrapper whose single list is reachable only through getDataItems.
     */
    public static class McResources implements Serializable {
        private List<ResourceDetailEntity> dataItems;

        public List<ResourceDetailEntity> getDataItems() {
            return dataItems;
        }
    }
}
