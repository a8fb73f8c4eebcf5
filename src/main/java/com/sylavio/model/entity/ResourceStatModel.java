package com.sylavio.model.entity;

import java.io.Serializable;

/**
 * View or download counts of an item: in all, and this week.
 */
public class ResourceStatModel implements Serializable {
    private Integer totalCount;
    private int weekCount;

    public Integer getTotalCount() {
        return totalCount;
    }

    public int getWeekCount() {
        return weekCount;
    }
}
