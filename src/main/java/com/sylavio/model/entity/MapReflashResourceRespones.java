/*
 * Reply holding every time group of resources, each a MapReflashResource with its own key.
 */
package com.sylavio.model.entity;

import java.io.Serializable;
import java.util.List;

public class MapReflashResourceRespones implements Serializable {
    private List<MapReflashResource> allData;

    public List<MapReflashResource> getAllData() {
        return allData;
    }
}
