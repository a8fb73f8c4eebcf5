package com.sylavio.model.entity;

import java.io.Serializable;
import java.util.List;

/**
 * Review state of the asked resources, one DataItem per resource id.
 */
public class ReviewStatusResult implements Serializable {
    public List<DataItem> dataItems;

    public static class DataItem implements Serializable {
        public Long id;
        public Integer verify;
    }
}
